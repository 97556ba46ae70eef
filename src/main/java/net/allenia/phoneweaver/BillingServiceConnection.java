/*
 * Connects to the in-app billing service. On connect it stores the service interface on the
 * PhoneWeaver activity and queries its owned in-app purchases, writing preference flags from the
 * result. On disconnect it sets the stored interface back to null. The purchase query runs
 * synchronously inside the connection callback, and a RemoteException is only logged, so no
 * preferences are written.
 */
package net.allenia.phoneweaver;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import net.allenia.phoneweaver.util.EditorCompat;
import net.allenia.store.phoneweaver.R;

class BillingServiceConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.weaver.billingService = IInAppBillingService.Stub.asInterface(service);
        try {
            // Uses billing API version 3, item type "inapp" and a null continuation token, so only
            // the first page of owned items is read.
            Bundle ownedItems = this.weaver.billingService.getPurchases(3, this.weaver.getPackageName(), "inapp", null);
            // A response code of 0 means success; any other code skips every preference write.
            if (ownedItems.getInt("RESPONSE_CODE") == 0) {
                ArrayList ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                SharedPreferences.Editor editor = this.weaver.prefs.edit();
                // Only an owned full version clears the registered flag.
                if (ownedSkus.contains("phoneweaver_full_version_update") || ownedSkus.contains("phoneweaver_fullversion_update")
                        || ownedSkus.contains("phoneweaver_full_version_dt_update")) {
                    editor.putBoolean(this.weaver.getString(R.string.registered), false);
                }
                // The counter is set to 10 on every successful query, whether or not a full
                // version is owned.
                editor.putInt("counter", 10);
                EditorCompat.apply(editor);
            }
        } catch (RemoteException e) {
            this.weaver.logger.log("ERROR quering Billing service: " + e.getMessage());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.weaver.billingService = null;
    }

    final PhoneWeaver weaver;

    BillingServiceConnection(PhoneWeaver weaver) {
        this.weaver = weaver;
    }
}
