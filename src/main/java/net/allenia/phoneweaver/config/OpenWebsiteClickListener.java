/*
 * Opens the project home page with whatever app handles a VIEW intent for that web URI. It returns
 * false so the default click handling still runs.
 */
package net.allenia.phoneweaver.config;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

class OpenWebsiteClickListener implements Preference.OnPreferenceClickListener
{
   final SettingsActivity activity;
   
   OpenWebsiteClickListener( SettingsActivity sa ) {
      this.activity = sa;
   }

    public boolean onPreferenceClick(Preference arg0) {
       Uri uri = Uri.parse("http://www.project.example/p/home.html");
       activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
       return false;
    }

}
