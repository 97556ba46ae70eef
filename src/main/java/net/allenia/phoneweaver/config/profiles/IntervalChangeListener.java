/*
 * Stores the chosen calendar state and shows its name as the summary, with bad input logged and
 * rejected.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

/** Calendar state change listener.
 */
class IntervalChangeListener implements Preference.OnPreferenceChangeListener {

	final EditTriggerFragment owner;

	IntervalChangeListener(EditTriggerFragment p) {
		owner = p;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		try {
			// Values shift down by one and 0 wraps to 2, so 1 becomes 0, 2 becomes 1, 3 becomes 2
			// and 0 becomes 2.
			int newval = Integer.valueOf(newValue.toString()) - 1;
			if (newval == -1)
				newval = 2;
			owner.profile.setCalendarState(newval);
			owner.calStatePref.setSummary(owner.calStateName(newval));
		} catch (Exception ex) {
			owner.logger.log("ERROR 411:" + ex.getMessage());
			return false;
		}
		return true;
	}
}
