/*
 * Turns the profile's launch-app flag on or off from a checkbox change. Only the text "true"
 * enables it, and the change is always accepted.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

//RUN A APP IN PROFILE CHANGE MODE
class RunAppListener implements Preference.OnPreferenceChangeListener {
	final EditOtherFragment fragment; 
	
	RunAppListener(EditOtherFragment eof) {
		fragment = eof;
	}
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
    	fragment.profile.setLaunchAppEnabled(newValue.toString().equals("true"));
        return true;
	}
}
