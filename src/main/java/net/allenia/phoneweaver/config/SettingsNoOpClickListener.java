/*
 * Dialog button handler with an empty body, so its button only dismisses the dialog.
 */
package net.allenia.phoneweaver.config;

import android.content.DialogInterface;

class SettingsNoOpClickListener implements DialogInterface.OnClickListener
{
   final SettingsActivity activity;
   
   SettingsNoOpClickListener( SettingsActivity sa ) {
      this.activity = sa;
   }

   public void onClick(DialogInterface arg0, int arg1) {
      // Do nothing
   }

}
