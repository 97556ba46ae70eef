/*
 * Puts a picked GPS state into slot 5 of the profile's radio states and shows its label as the
 * summary; an exception is logged and the preference keeps its old value.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

class GpsChangeListener implements OnPreferenceChangeListener {

    final ProfileEditFragment fragment;

	GpsChangeListener(ProfileEditFragment parent) {
		fragment = parent;
	}

	@SuppressWarnings("boxing")
	@Override
	public boolean onPreferenceChange(Preference plist, Object newValue) {
		boolean retval = false;
		try {
			fragment.profile.setRadioState(5, Integer.valueOf(newValue.toString()));
			// The summary is read back from the profile, not from newValue.
			fragment.gpsPref.setSummary(fragment.summaryForState(fragment.profile.getRadioState(5)));
			retval = true;
		} catch (Exception e) {
    		fragment.logger.log("ERROR 602:"+e.getMessage());
		}
		return retval;
	}
	
}
