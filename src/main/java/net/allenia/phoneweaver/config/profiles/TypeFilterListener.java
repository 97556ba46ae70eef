/*
 * Sets the profile's Bluetooth mode from a multi-choice selection. Entry 0 means ignore (mode 0),
 * entry 1 means any device (mode 1), and otherwise mode 2 uses the devices checked from entry 2
 * on, named by the passed entries array. The summary then follows the stored mode.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

import net.allenia.store.phoneweaver.R;

/** Bluetooth filter listener.
 */
class TypeFilterListener implements Preference.OnPreferenceChangeListener {
	final EditTriggerFragment owner;
	final CharSequence[] entries;

	TypeFilterListener(EditTriggerFragment p, CharSequence[] e) {
		owner = p;
		entries = e;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		try {
			boolean selected[] = (boolean[]) newValue;
			// Earlier entries win. Checking entries 0 and 4 gives mode 0, and device 4 is not
			// stored.
			if (selected[0])
				owner.profile.setBluetoothMode(0);
			else if (selected[1])
				owner.profile.setBluetoothMode(1);
			else {
				owner.profile.setBluetoothMode(2);
				// The device list is cleared only in mode 2, so modes 0 and 1 leave an earlier
				// list in place.
				owner.profile.clearBluetoothDevices();
				for (int i = 2; i < selected.length; i++)
					if (selected[i])
						owner.profile.addBluetoothDevice((String) entries[i]);
			}
		} catch (Exception ex) {
			owner.logger.log("ERROR 414:" + ex.getMessage());
			return false;
		}
		// Read back from the profile, and a mode outside 0–2 leaves the summary unchanged.
		switch (owner.profile.getBluetoothMode()) {
		case 0:
			owner.btDevicePref.setSummary(R.string.ignore);
			break;
		case 1:
			owner.btDevicePref.setSummary(R.string.any);
			break;
		case 2:
			owner.btDevicePref.setSummary(R.string.specific);
			break;
		}
		return true;
	}
}
