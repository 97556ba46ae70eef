/*
 * Puts a picked MMS state into slot 4 of the profile's radio states and relabels the list; an
 * exception is logged and the preference keeps its old value.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

class MmsChangeListener implements OnPreferenceChangeListener {

	final ProfileEditFragment fragment;

	MmsChangeListener(ProfileEditFragment parent) {
		fragment = parent;
	}

	@SuppressWarnings("boxing")
	@Override
	public boolean onPreferenceChange(Preference plist, Object newValue) {
		boolean retval = false;
		try {
			fragment.profile.setRadioState(4, Integer.valueOf(newValue.toString()));
			// Example: "2" stores 2 and shows the on string.
			fragment.mmsPref.setSummary(fragment.summaryForState(fragment.profile.getRadioState(4)));
			retval = true;
		} catch (Exception e) {
    		fragment.logger.log("ERROR 604:"+e.getMessage());
		}
		return retval;
	}
}
