/*
 * Parses the chosen evaluation mode and stores it as the profile type, releasing the profile
 * through the fragment's profile manager when it leaves mode 1. It then refreshes visibility.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

/**
 * Evaluation mode change listener.
 */
class ChoiceChangeListener implements Preference.OnPreferenceChangeListener {

	final EditTriggerFragment owner;

	ChoiceChangeListener(EditTriggerFragment p) {
		owner = p;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		try {
			// Non-numeric text throws here, so the change is logged and rejected before anything
			// is stored.
			int newval = Integer.valueOf(newValue.toString());
			if (owner.profile.getType() == 1 && newval != 1) {
				// leaving mode 1: release the profile before the mode changes
				owner.profileManager.releaseProfile(owner.profile.getId());
			}
			owner.profile.setType(newval);

		} catch (Exception ex) {
			owner.logger.log("ERROR 409:" + ex.getMessage());
			return false;
		}
		owner.refreshVisibility();
		return true;
	}
}
