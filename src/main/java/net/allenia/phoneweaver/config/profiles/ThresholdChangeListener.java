/*
 * Stores the chosen headset state as a number and sets the summary from the fragment's headset
 * name for it. Unparseable input is logged and rejected.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

/** Headset connection listener.
 */

class ThresholdChangeListener implements Preference.OnPreferenceChangeListener {

	final EditTriggerFragment owner;

	ThresholdChangeListener(EditTriggerFragment p) {
		owner = p;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		try {
			owner.profile.setHeadsetState(Integer.valueOf(newValue
					.toString()));
			// The name uses the value read back from the profile.
			owner.connHeadsetPref.setSummary(owner.headsetName(owner.profile.getHeadsetState()));
		} catch (Exception ex) {
			owner.logger.log("ERROR 407:" + ex.getMessage());
			return false;
		}
		return true;
	}
}
