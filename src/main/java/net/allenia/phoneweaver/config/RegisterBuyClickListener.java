/*
 * Starts an in-app purchase of one product through the billing service held by RegisterActivity.
 * It asks the service for a buy intent and launches it with request code 100 when the response is
 * 0. A response of 7 is handed to activatePurchase, and remote or send failures are logged and
 * reported as a billing error.
 */
package net.allenia.phoneweaver.config;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;

class RegisterBuyClickListener implements View.OnClickListener
{
   final RegisterActivity activity;
   
   RegisterBuyClickListener(RegisterActivity ra) {
      this.activity = ra;
   }

   public void onClick(View arg0) {
      Bundle buyIntentBundle;
      int response;
      
      try {
         // Uses billing API version 3 with an empty developer payload for the single inapp product
         // id.
         buyIntentBundle = activity.billingService.getBuyIntent( 3, activity.getPackageName(),
                  "phoneweaver_full_version_update", "inapp", "");

         response = buyIntentBundle.getInt("RESPONSE_CODE");

         if (response == 0) {  // Success, no already buyed

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            try {
               // Request code 100 is the number the activity's result callback receives for this
               // purchase. The three zeros mean no flags mask, no flag values and no extra flags.
               activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 100,
                        new Intent(), Integer.valueOf(0).intValue(),
                        Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
            }
            catch (IntentSender.SendIntentException e) {
               activity.logger.log( "ERROR purchasing item: " + e.getMessage() );
               activity.showBillingError();
            }
         }
         else {
            // Any response code other than 0 or 7 ends the click with no message to the user.
            if (response == 7) // Already buyed
               activity.activatePurchase( 100 );
         }
      }
      catch (RemoteException e) {
         activity.logger.log( "ERROR quering Billing service: " + e.getMessage() );
         activity.showBillingError();
      }

   }

}
