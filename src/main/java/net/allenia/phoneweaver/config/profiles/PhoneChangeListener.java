/*
 * Stores a picked state in slot 2 of the profile's radio states and refreshes the phone list's
 * summary, then updates the lists that depend on it.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

class PhoneChangeListener implements OnPreferenceChangeListener {

    final ProfileEditFragment fragment;

	PhoneChangeListener(ProfileEditFragment parent) {
		fragment = parent;
	}

	@SuppressWarnings("boxing")
	@Override
	public boolean onPreferenceChange(Preference plist, Object newValue) {
		try {
			fragment.profile.setRadioState(2, Integer.valueOf(newValue.toString()));
			fragment.phonePref.setSummary(fragment.summaryForState(fragment.profile.getRadioState(2)));
		} catch (Exception e) {
    		fragment.logger.log("ERROR 608:"+e.getMessage());
    		return false;
		}
		// Reached only after a successful store; picking "1" here greys the data, MMS, answer and
		// speaker lists.
		fragment.updateDependentPrefs();
		return true;
	}
	
}
