/*
 * Sets the profile's battery level from a two-int value, where the first int acts as an on/off
 * switch.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

class PercentChangeListener implements Preference.OnPreferenceChangeListener {
	final EditTriggerFragment owner;

	PercentChangeListener(EditTriggerFragment p) {
		owner = p;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		// The cast is outside the try, so a non-int[] value throws out of the listener rather than
		// being logged.
		int[] p = (int[]) newValue;
		try {
			// With p[0] at 0 the level is 100, and otherwise it is p[1].
			if (p[0] == 0)
				owner.profile.setBatteryLevel(100);
			else
				owner.profile.setBatteryLevel(p[1]);
		} catch (Exception ex) {
			owner.logger.log("ERROR 410:" + ex.getMessage());
			return false;
		}
		return true;
	}
}
