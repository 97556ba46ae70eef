/*
 * Sets the profile's close-on-exit flag from a checkbox change. Any value other than the text
 * "true" clears it, and the change is always accepted.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

//CLOSE APP ON PROFILE CHANGE
class CloseOnChangeListener implements Preference.OnPreferenceChangeListener {
	final EditOtherFragment fragment; 
	
	CloseOnChangeListener(EditOtherFragment eof) {
		fragment = eof;
	}
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
    	fragment.profile.setCloseOnExit(newValue.toString().equals("true"));
        return true;
	}
}
