/*
 * Writes a picked state into slot 1 of the profile's radio states, the slot the bluetooth list
 * reads, and updates that list's summary.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

class BluetoothChangeListener implements OnPreferenceChangeListener {

    final ProfileEditFragment fragment;

	BluetoothChangeListener(ProfileEditFragment parent) {
		fragment = parent;
		
	}

	@SuppressWarnings("boxing")
	@Override
	public boolean onPreferenceChange(Preference plist, Object newValue) {
		// Starts as accepted; only an exception in the parse or store below turns it into a
		// rejection.
		boolean retval = true;
		try {
			fragment.profile.setRadioState(1, Integer.valueOf(newValue.toString()));
			fragment.bluetoothPref.setSummary(fragment.summaryForState(fragment.profile.getRadioState(1)));
		} catch (Exception e) {
    		fragment.logger.log("ERROR 605:"+e.getMessage());
    		retval = false;
		}
		return retval;
	}
}
