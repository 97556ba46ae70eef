/*
 * Dialog button handler that finishes RegisterActivity only when it was built with finish set to
 * true; otherwise the click just closes the dialog.
 */
package net.allenia.phoneweaver.config;

import android.content.DialogInterface;

class RegisterFinishClickListener implements DialogInterface.OnClickListener
{
   final RegisterActivity activity;
   final boolean finishOnClick;
   
   RegisterFinishClickListener( RegisterActivity ra, boolean finish ) {
      this.activity = ra;
      this.finishOnClick = finish;
   }

   public void onClick(DialogInterface arg0, int arg1) {
      if ( finishOnClick )
         activity.finish();
   }

}
