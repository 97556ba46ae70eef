/*
 * Keeps the ringtone preference summary in step with the chosen ringtone. It looks up the
 * ringtone's title through RingtoneManager and accepts the change only if that lookup works.
 */
package net.allenia.phoneweaver.config;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;

import net.allenia.store.phoneweaver.R;

class RingtoneChangeListener implements Preference.OnPreferenceChangeListener
{
   final SettingsActivity activity;
   
   RingtoneChangeListener( SettingsActivity sa ) {
      this.activity = sa;
   }

   public boolean onPreferenceChange(Preference arg0, Object arg1) {
      try
      {
         String ringRaw = arg1.toString();
         String ringtoneName = activity.getString( R.string.ring_silent );
         
         // An empty value means the silent choice, so the summary shows the silent label instead
         // of a looked-up title.
         if ( !ringRaw.equals( "" ) )
         {
            Uri ringtoneUri = Uri.parse( ringRaw );
            Ringtone ringtone = RingtoneManager.getRingtone( activity, ringtoneUri );
            ringtoneName = ringtone.getTitle( activity );
         }                  
         
         activity.ringtonePref.setSummary( ringtoneName );
         return true;
      }
      catch (Exception ex)
      {
         // Any failure while parsing or reading the title rejects the change, so the previous
         // ringtone and its summary stay.
         return false;      
      }
   }

}
