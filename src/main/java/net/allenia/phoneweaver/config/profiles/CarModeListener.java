/*
 * Sets the profile's car mode from a checkbox change. Any value whose text is not exactly "true"
 * turns it off, and the change is always accepted.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

//CARMODE
class CarModeListener implements Preference.OnPreferenceChangeListener {
	final EditOtherFragment fragment; 
	
	CarModeListener(EditOtherFragment eof) {
		fragment = eof;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
    	fragment.profile.setCarMode(newValue.toString().equals("true"));
        return true;	
	}
	
}
