package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

/** Range change listener.
 */
class RangeChangeListener implements Preference.OnPreferenceChangeListener {

	final EditTriggerFragment owner;

	RangeChangeListener(EditTriggerFragment p) {
		owner = p;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		int[] values = (int[]) newValue;
		// a range of 0/0 is bumped to 0/1
		if (values[0] == 0 && values[1] == 0)
			values[1] = 1;
		try {
			// The hours are stored before the minutes; if the minutes throw, the hours keep their new
			// value while the change is rejected.
			owner.profile.setTimerHours(values[0]);
			owner.profile.setTimerMinutes(values[1]);
		} catch (Exception ex) {
			owner.logger.log("ERROR 401:" + ex.getMessage());
			return false;
		}
		return true;
	}
}
