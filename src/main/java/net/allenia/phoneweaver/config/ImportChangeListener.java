package net.allenia.phoneweaver.config;

import android.preference.Preference;
import android.widget.Toast;

import java.io.File;

import net.allenia.phoneweaver.util.SystemUtils;

/**
 * Reads a backup file back as the stored profiles and places.
 */
class ImportChangeListener implements Preference.OnPreferenceChangeListener
{
   final Backup activity;

   ImportChangeListener( Backup b ) {
      this.activity = b;
   }

   public boolean onPreferenceChange(Preference arg0, Object arg1) {
      try
      {
         activity.profileStore.importFrom( new File( SystemUtils.getLogDirectory(), arg1.toString() ) );
         activity.setResult( Backup.RESULT_OK );
         return true;
      }
      catch (Exception ex)
      {
         Toast.makeText( activity, ex.getMessage(), Toast.LENGTH_SHORT ).show();
         return false;
      }
   }
}
