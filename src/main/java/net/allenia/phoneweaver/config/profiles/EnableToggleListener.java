/*
 * Stores the timed flag and enables or disables the manual timer and the four weekly time
 * preferences to match.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

class EnableToggleListener implements Preference.OnPreferenceChangeListener {

	final EditTriggerFragment owner;

	EnableToggleListener(EditTriggerFragment p) {
		owner = p;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		boolean newval = newValue.toString().equals("true");
		owner.profile.setTimed(newval);
		owner.manualTimedTimerPref.setEnabled(newval);
		// The fragment's shared weekSlot field is the loop counter, so it is left at 4 afterwards.
		for (owner.weekSlot = 0; owner.weekSlot < 4; owner.weekSlot++)
			owner.weekTimePrefs[owner.weekSlot].setEnabled(newval);
		return true;
	}
}
