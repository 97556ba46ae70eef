/*
 * Reads the key typed on the register screen, stores it as a number and asks the trial manager to
 * check the license. It then shows success or failure.
 */
package net.allenia.phoneweaver.config;

import android.view.View;
import android.widget.EditText;

import net.allenia.store.phoneweaver.R;

class RegisterKeyClickListener implements View.OnClickListener
{
   final RegisterActivity activity;
   
   RegisterKeyClickListener( RegisterActivity ra ) {
      this.activity = ra;
   }
   
   public void onClick(View arg0) {
      String inputKey = ((EditText) activity.findViewById( R.id.register_key )).getText().toString();
      boolean keyError = true; // Assume error

      // Input that is not exactly five characters is reported as a failure without storing
      // anything; for example "12345" is stored as 12345.
      if ( inputKey.length() == 5 )
      {
         int inputSerial = Integer.parseInt(inputKey);
         
         activity.trialManager.storeKey(activity.getApplicationContext(), inputSerial);
         // The return of checkLicense is used as the error flag, so true shows the register result
         // as failed.
         keyError = activity.trialManager.checkLicense(activity.getApplicationContext(), true);
      }
      
      if (keyError) 
         activity.showRegisterResult(false);
      else
         activity.showRegisterResult(true);
   }
}
