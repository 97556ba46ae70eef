/*
 * Reacts to the alternate-data checkbox: turning it on switches MmsApnManager to mode 1, and
 * turning it off changes nothing there.
 */
package net.allenia.phoneweaver.config;

import android.preference.Preference;

import net.allenia.phoneweaver.hardware.MmsApnManager;

class HardwareChangeListener implements Preference.OnPreferenceChangeListener
{
   final SettingsActivity activity;
   
   HardwareChangeListener( SettingsActivity sa ) {
      this.activity = sa;
   }

   public boolean onPreferenceChange(Preference arg0, Object arg1) {
      boolean alternateData = (Boolean) arg1;

      if ( alternateData )
         try
         {
            MmsApnManager actualApn = new MmsApnManager( activity.getContentResolver() );
            // Mode 1 is applied only when the current state differs, which avoids writing the same
            // mode again.
            if (actualApn.getState() != 1)
               actualApn.applyMode( 1 );
         }
         catch (Exception ex)
         {
            // Returning false rejects the change, so the checkbox keeps its old value when the
            // switch throws.
            return false;
         }     
      
      return true;
   }

}
