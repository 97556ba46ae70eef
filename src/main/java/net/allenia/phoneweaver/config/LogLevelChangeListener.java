/*
 * Handles a new location-mode choice. It updates the preference summary, shows dialog 0 for mode
 * 2, and asks a fresh ProfileManager to refresh.
 */
package net.allenia.phoneweaver.config;

import android.preference.Preference;

import net.allenia.phoneweaver.logic.ProfileManager;

class LogLevelChangeListener implements Preference.OnPreferenceChangeListener
{
   final SettingsActivity activity;
   
   LogLevelChangeListener( SettingsActivity sa ) {
      this.activity = sa;
   }

   public boolean onPreferenceChange(Preference arg0, Object arg1) {
      // The list preference delivers its value as a string, for example "2", so it is parsed
      // before use.
      int locationMode = Integer.parseInt( (String) arg1 );
      activity.locationModePref.setSummary( activity.getLocationModeSummary( locationMode ) );
      if ( locationMode == 2 )
         activity.showDialog(0);
      ProfileManager pm = new ProfileManager( activity );
      pm.refresh( true );
      
      return true;
   }

}
