/*
 * Ties the billing service's lifetime to a RegisterActivity. On connect it stores the service stub
 * in the activity and enables the purchase button; on disconnect it clears the stub and shows the
 * billing error.
 */
package net.allenia.phoneweaver.config;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

class BillingServiceConnection implements ServiceConnection {
   final RegisterActivity activity;
   
   BillingServiceConnection(RegisterActivity ra) {
      this.activity = ra;
   }

   @Override
   public void onServiceConnected(ComponentName name, IBinder service) {
      activity.billingService = IInAppBillingService.Stub.asInterface(service);
      activity.purchaseButton.setEnabled(true);
   }

   @Override
   public void onServiceDisconnected(ComponentName name) {
      activity.billingService = null;
      activity.showBillingError();
   }

}
