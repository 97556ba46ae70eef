/*
 * Stores a picked answer mode in the profile the fragment edits and refreshes that list's summary
 * from the stored value; any failure is logged and the change is rejected.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

class AnswerChangeListener implements OnPreferenceChangeListener {

    final ProfileEditFragment fragment;

	AnswerChangeListener(ProfileEditFragment parent) {
		fragment = parent;
	}

	@SuppressWarnings("boxing")
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean retval = false;
		try {
			// Text that is not a number throws here, before the profile changes.
			fragment.profile.setAnswerMode(Integer.valueOf(newValue.toString()));
			fragment.answerPref.setSummary(fragment.summaryForState(fragment.profile.getAnswerMode()));
			retval = true;
		} catch (Exception e) {
    		fragment.logger.log("ERROR 606:"+e.getMessage());
		}
		return retval;
	}
	
}
