package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

/**
 * Name change listener.
 */
class TextChangeListener implements Preference.OnPreferenceChangeListener {

	final EditTriggerFragment owner;

	TextChangeListener(EditTriggerFragment p) {
		owner = p;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {

		// Any text, even empty, becomes the calendar subject; the change is always accepted.
		owner.profile.setCalendarSubject(newValue.toString());
		return true;
	}
}
