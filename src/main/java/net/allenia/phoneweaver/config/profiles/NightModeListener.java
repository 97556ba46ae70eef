/*
 * Sets the profile's night mode from a checkbox change. Any value other than the text "true" turns
 * it off, and the change is always accepted.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

class NightModeListener implements Preference.OnPreferenceChangeListener {
	final EditOtherFragment fragment;
	
	NightModeListener(EditOtherFragment eof) {
		fragment = eof;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
    	fragment.profile.setNightMode(newValue.toString().equals("true"));
        return true;
	}
	
}
