/*
 * Maps a multi-choice selection onto the calendars of the owning fragment's profile, using a
 * parallel array of calendar codes. It then updates the calendar summary and asks the fragment to
 * refresh visibility.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

import net.allenia.store.phoneweaver.R;

class CategoryFilterListener implements Preference.OnPreferenceChangeListener {
	final EditTriggerFragment owner;
	final int[] codes;

	CategoryFilterListener(EditTriggerFragment p, int[] i) {
		owner = p;
		codes = i;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		try {
			boolean selected[] = (boolean[]) newValue;
			owner.profile.clearCalendars();
			// Entry 0 means all calendars and leaves the list empty. Otherwise entry i adds
			// codes[i], so codes must run parallel to the choices.
			if (!selected[0])
				for (int i = 1; i < selected.length; i++)
					if (selected[i])
						owner.profile.addCalendar(codes[i]);
		} catch (Exception ex) {
			owner.logger.log("ERROR 415:" + ex.getMessage());
			return false;
		}
		if (!owner.profile.hasCalendars())
			owner.calendarPref.setSummary(R.string.all);
		else
			owner.calendarPref.setSummary(R.string.specific);
		// Only reached on success.
		owner.refreshVisibility();
		return true;
	}
}
