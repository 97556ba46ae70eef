/*
 * Parses the chosen icon index and stores it in the profile. It returns true only if the store
 * succeeds.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

//GET ICON STATUS BAR
class ProfileIconListener implements Preference.OnPreferenceChangeListener {
	final EditOtherFragment fragment; 
	
	ProfileIconListener(EditOtherFragment eof) {
		fragment = eof;
	}
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = false;
        
        // The parse sits outside the try, so only a failure in setIconIndex is logged as error 703
        // and rejected.
        int iconIndex = Integer.valueOf(newValue.toString());
        
        try {
        	fragment.profile.setIconIndex(iconIndex);
        	result = true;
        } catch (Exception e) { fragment.errorLogger.log("ERROR 703:"+e.getMessage()); }
        
        return result;
	}
}
