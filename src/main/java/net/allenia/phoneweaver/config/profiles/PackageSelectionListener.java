/*
 * Replaces the profile's locations with the checked names from the fragment's locationNames and
 * lists them in the summary.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

/** Location selection listener.
 */
class PackageSelectionListener implements Preference.OnPreferenceChangeListener {

	final EditTriggerFragment owner;

	PackageSelectionListener(EditTriggerFragment p) {
		owner = p;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		String summary = "";
		try {
			boolean selected[] = (boolean[]) newValue;
			owner.profile.clearLocations();
			// Every index, including 0, maps to locationNames[i]. Checking 0 and 2 gives the
			// summary "A C " with a trailing space, and an empty selection gives an empty summary.
			for (int i = 0; i < selected.length; i++)
				if (selected[i]) {
					owner.profile.addLocation(
							(String) owner.locationNames[i]);
					summary += (String) owner.locationNames[i] + " ";
				}
		} catch (Exception ex) {
			owner.logger.log("ERROR 403:" + ex.getMessage());
			return false;
		}
		owner.locationPref.setSummary(summary);
		return true;
	}
}
