/*
 * Starts WellcomeActivity when its preference is clicked. Returning false leaves the click
 * unhandled, so the preference's default handling still runs.
 */
package net.allenia.phoneweaver.config;

import android.content.Intent;
import android.preference.Preference;

class OpenWelcomeClickListener implements Preference.OnPreferenceClickListener
{
   final SettingsActivity activity;
   
   OpenWelcomeClickListener( SettingsActivity sa ) {
      this.activity = sa;
   }

    public boolean onPreferenceClick(Preference arg0) {
       Intent intent = new Intent( activity, WellcomeActivity.class );
       activity.startActivity( intent );
       return false;
    }

}
