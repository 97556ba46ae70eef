/*
 * Sets the profile's Wi-Fi mode from a multi-choice selection. Entry 0 means ignore (mode 0),
 * entry 1 means any network (mode 1), and otherwise mode 2 uses the networks checked from entry 2
 * on, named by the passed entries array. The summary then follows the stored mode.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

import net.allenia.store.phoneweaver.R;

/** Wi-Fi filter listener.
 */
class SourceFilterListener implements Preference.OnPreferenceChangeListener {

	final EditTriggerFragment owner;
	final CharSequence[] entries;

	SourceFilterListener(EditTriggerFragment p, CharSequence[] e) {
		owner = p;
		entries = e;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		try {
			boolean selected[] = (boolean[]) newValue;
			// Earlier entries win. Checking entries 1 and 3 gives mode 1, and entry 3 is not
			// stored.
			if (selected[0])
				owner.profile.setWifiMode(0);
			else if (selected[1])
				owner.profile.setWifiMode(1);
			else {
				owner.profile.setWifiMode(2);
				// The network list is cleared only in mode 2, so modes 0 and 1 keep any earlier
				// list.
				owner.profile.clearWifiNetworks();
				for (int i = 2; i < selected.length; i++)
					if (selected[i])
						owner.profile.addWifiNetwork((String) entries[i]);
			}
		} catch (Exception ex) {
			owner.logger.log("ERROR 412:" + ex.getMessage());
			return false;
		}
		// The summary reads the mode back from the profile, and any value outside 0–2 leaves it
		// unchanged.
		switch (owner.profile.getWifiMode()) {
		case 0:
			owner.connWifiPref.setSummary(R.string.ignore);
			break;
		case 1:
			owner.connWifiPref.setSummary(R.string.any);
			break;
		case 2:
			owner.connWifiPref.setSummary(R.string.specific);
			break;
		}
		return true;
	}
}
