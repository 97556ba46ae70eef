/*
 * Stores the chosen dock state as a number and sets the summary from the fragment's dock name for
 * it. Unparseable input is logged and rejected.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

/** Dock connection listener.
 */
class LevelChangeListener implements Preference.OnPreferenceChangeListener {

	final EditTriggerFragment owner;

	LevelChangeListener(EditTriggerFragment p) {
		owner = p;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		try {
			owner.profile.setDockState(Integer.valueOf(newValue.toString()));
			// The name comes from the value read back from the profile.
			owner.connDockPref.setSummary(owner.dockName(owner.profile.getDockState()));
		} catch (Exception ex) {
			owner.logger.log("ERROR 408:" + ex.getMessage());
			return false;
		}
		return true;
	}
}
