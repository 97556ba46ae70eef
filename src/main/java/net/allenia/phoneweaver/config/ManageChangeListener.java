package net.allenia.phoneweaver.config;

import android.preference.Preference;

import java.io.File;

import net.allenia.phoneweaver.util.SystemUtils;

/**
 * Deletes the ticked backup files; a tick on the first entry, "all", deletes every one.
 */
class ManageChangeListener implements Preference.OnPreferenceChangeListener
{
   final Backup activity;

   ManageChangeListener( Backup b ) {
      this.activity = b;
   }

   public boolean onPreferenceChange(Preference arg0, Object arg1) {
      boolean[] checked = (boolean[]) arg1;
      try
      {
         String path = SystemUtils.getLogDirectory();
         for ( int i = 1; i < activity.fileNames.length; i++ )
            if ( checked[0] || checked[i] )
               new File( path, activity.fileNames[i] ).delete();
      }
      catch (Exception ex)
      {
         return false;
      }
      activity.loadBackupFiles();
      return true;
   }
}
