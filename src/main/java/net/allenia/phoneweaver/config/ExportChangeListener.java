package net.allenia.phoneweaver.config;

import android.preference.Preference;
import android.widget.Toast;

import java.io.File;

import net.allenia.phoneweaver.util.SystemUtils;

/**
 * Writes the stored profiles and places to the named file in the app's folder.
 */
class ExportChangeListener implements Preference.OnPreferenceChangeListener
{
   final Backup activity;

   ExportChangeListener( Backup b ) {
      this.activity = b;
   }

   public boolean onPreferenceChange(Preference arg0, Object arg1) {
      try
      {
         activity.profileStore.exportTo( new File( SystemUtils.getLogDirectory(), arg1.toString() ) );
         activity.loadBackupFiles();
         return true;
      }
      catch (Exception ex)
      {
         Toast.makeText( activity, ex.getMessage(), Toast.LENGTH_SHORT ).show();
         return false;
      }
   }
}
