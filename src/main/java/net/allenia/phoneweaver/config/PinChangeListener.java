/*
 * Saves a newly entered PIN to the activity's settings store straight away. It then resets the
 * summary to the fixed prompt text, so the summary never shows the PIN itself.
 */
package net.allenia.phoneweaver.config;

import android.preference.Preference;

import net.allenia.store.phoneweaver.R;

class PinChangeListener implements Preference.OnPreferenceChangeListener
{
   final SettingsActivity activity;
    
   PinChangeListener( SettingsActivity sa ) {
      this.activity = sa;
   }

   public boolean onPreferenceChange(Preference arg0, Object arg1) {
      activity.settingsStore.put( "pin", arg1.toString() );
      activity.settingsStore.save();
      activity.pinPref.setSummary( activity.getString( R.string.pin_enter_summary ) );
      return true;
   }
   

}
