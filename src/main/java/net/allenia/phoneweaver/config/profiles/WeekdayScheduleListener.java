/*
 * Writes one schedule's weekday flags, hour and minute into the profile from a ten-int array.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

/** Time-of-Week/schedule-of-day listener.
 */
class WeekdayScheduleListener implements Preference.OnPreferenceChangeListener {

	final EditTriggerFragment owner;

	WeekdayScheduleListener(EditTriggerFragment p) {
		owner = p;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		// Layout: values[0..6] are day flags where only 1 counts as active, values[7] is the hour,
		// values[8] the minute, and values[9] the schedule index.
		int[] values = (int[]) newValue;
		try {
			int schedule = values[9];
			for (int weekday = 0; weekday < 7; weekday++)
				owner.profile.setDayActive(weekday, schedule,
						values[weekday] == 1);
			owner.profile.setHour(schedule, values[7]);
			owner.profile.setMinute(schedule, values[8]);
		} catch (Exception ex) {
			// weekSlot is the fragment's shared field, which is not set here and is left at 4 by
			// the enable toggle's loop.
			owner.logger.log("ERROR 402-"
					+ Integer.toString(owner.weekSlot) + ":" + ex.getMessage());
			return false;
		}
		return true;
	}
}
