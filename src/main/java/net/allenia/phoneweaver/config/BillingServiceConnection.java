package net.allenia.phoneweaver.config;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class BillingServiceConnection implements ServiceConnection {
   final RegisterActivity activity;
   
   BillingServiceConnection(RegisterActivity ra) {
      this.activity = ra;
   }

   @Override
   public void onServiceConnected(ComponentName name, IBinder service) {
      activity.billingService = com.android.a.a.b.a(service);
      activity.purchaseButton.setEnabled(true);
   }

   @Override
   public void onServiceDisconnected(ComponentName name) {
      activity.billingService = null;
      activity.showBillingError();
   }

}
