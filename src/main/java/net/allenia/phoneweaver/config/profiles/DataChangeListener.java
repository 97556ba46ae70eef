/*
 * Stores a picked state in slot 3 of the profile's radio states, the slot the data list shows, and
 * refreshes its summary; a failed parse is logged and the change is rejected.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

class DataChangeListener implements OnPreferenceChangeListener {

    final ProfileEditFragment fragment;

	DataChangeListener(ProfileEditFragment parent) {
		fragment = parent;
	}

	@SuppressWarnings("boxing")
	@Override
	public boolean onPreferenceChange(Preference plist, Object newValue) {
		boolean retval = false;
		try {
			// Example: "0" stores 0, shown as no_change.
			fragment.profile.setRadioState(3, Integer.valueOf(newValue.toString()));
			fragment.dataPref.setSummary(fragment.summaryForState(fragment.profile.getRadioState(3)));
			retval = true;
		} catch (Exception e) {
    		fragment.logger.log("ERROR 603:"+e.getMessage());
		}
		return retval;
	}
}
