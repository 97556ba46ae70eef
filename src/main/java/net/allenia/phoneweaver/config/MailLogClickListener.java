/*
 * Starts a chooser to send the log file as a CSV attachment, with a preset recipient and subject.
 */
package net.allenia.phoneweaver.config;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import java.io.File;

import net.allenia.store.phoneweaver.R;

class MailLogClickListener implements Preference.OnPreferenceClickListener
{
   final SettingsActivity activity;
   
   MailLogClickListener( SettingsActivity sa ) {
      this.activity = sa;
   }

   public boolean onPreferenceClick(Preference arg0) {
      Intent i = new Intent(Intent.ACTION_SEND);
      i.setType("text/csv");
      i.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
      i.putExtra(Intent.EXTRA_SUBJECT, "PhoneWeaver logs");
      // The log is attached by file URI from a fixed path on external storage.
      i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("/sdcard/PhoneWeaver/PhWeaver.log")));              
      activity.startActivity(Intent.createChooser(i, activity.getString(R.string.mail_log)));

      // Returning false leaves the click unhandled, so the preference's default click handling
      // still runs after the chooser starts.
      return false;
   }

}
