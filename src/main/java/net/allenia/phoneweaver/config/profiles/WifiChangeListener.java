package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

/**
 * Stores the chosen wifi state (radio index 0) in the profile and refreshes the summary.
 */
class WifiChangeListener implements OnPreferenceChangeListener {

    final ProfileEditFragment fragment;

	WifiChangeListener(ProfileEditFragment owner) {
		fragment = owner;
	}

	@SuppressWarnings("boxing")
	@Override
	public boolean onPreferenceChange(Preference plist, Object newValue) {
		// Returning false rejects the new value, so the list keeps its old selection when parsing
		// fails.
		boolean retval = false;
		try {
			fragment.profile.setRadioState(0, Integer.valueOf(newValue.toString()));
			fragment.wifiPref.setSummary(fragment.summaryForState(fragment.profile.getRadioState(0)));
			retval = true;
		} catch (Exception e) {
    		fragment.logger.log("ERROR 601:"+e.getMessage());
		}
		return retval;
	}
}
