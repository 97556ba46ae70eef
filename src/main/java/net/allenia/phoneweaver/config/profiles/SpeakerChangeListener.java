package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

/**
 * Stores the speakerphone state, which uses the same 0/1/2 scale as the radios.
 */
class SpeakerChangeListener implements OnPreferenceChangeListener {

    final ProfileEditFragment fragment;

	SpeakerChangeListener(ProfileEditFragment parent) {
		fragment = parent;
	}

	@SuppressWarnings("boxing")
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Stays false on a parse failure, which makes the preference keep its previous value.
		boolean retval = false;
		try {
			fragment.profile.setSpeakerMode(Integer.valueOf(newValue.toString()));
			fragment.speakerPref.setSummary(fragment.summaryForState(fragment.profile.getSpeakerMode()));
			retval = true;
		} catch (Exception e) {
    		fragment.logger.log("ERROR 607:"+e.getMessage());
		}
		return retval;
	}
	
}
