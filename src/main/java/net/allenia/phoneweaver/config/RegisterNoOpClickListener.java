/*
 * Dialog button handler that does nothing, so pressing its button only dismisses the dialog the
 * way an alert dialog button normally does.
 */
package net.allenia.phoneweaver.config;

import android.content.DialogInterface;

class RegisterNoOpClickListener implements DialogInterface.OnClickListener
{
   final RegisterActivity activity;
   
   RegisterNoOpClickListener( RegisterActivity ra ) {
      this.activity = ra;
   }

   public void onClick(DialogInterface dialog, int which)
   {
      // Do nothing
   }

}
