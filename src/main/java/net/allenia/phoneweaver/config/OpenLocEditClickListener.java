/*
 * Opens the LocEdit screen when its preference is clicked. It returns false so the click counts as
 * unhandled and the preference's default handling still runs.
 */
package net.allenia.phoneweaver.config;

import android.content.Intent;
import android.preference.Preference;

import net.allenia.phoneweaver.location.LocEdit;

class OpenLocEditClickListener implements Preference.OnPreferenceClickListener
{
   final SettingsActivity activity;
   
   OpenLocEditClickListener( SettingsActivity sa ) {
      this.activity = sa;
   }

    public boolean onPreferenceClick(Preference arg0) {
          Intent intent = new Intent( activity, LocEdit.class );
          activity.startActivity(intent);
          return false;
    }

}
