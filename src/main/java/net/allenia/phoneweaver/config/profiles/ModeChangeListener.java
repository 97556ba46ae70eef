/*
 * Stores the chosen power-connection state, keeping only 3 or 4 on platforms before API level 5
 * and mapping anything else there to 2. It then sets the summary from the stored state and enables
 * the battery preference for other values.
 */
package net.allenia.phoneweaver.config.profiles;

import android.os.Build;
import android.preference.Preference;

/** Power Connection state change listener.
 */

class ModeChangeListener implements Preference.OnPreferenceChangeListener {

	final EditTriggerFragment owner;

	ModeChangeListener(EditTriggerFragment p) {
		owner = p;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		try {
			int newval = Integer.valueOf(newValue.toString());
			if (Build.VERSION.SDK_INT >= 5)
				owner.profile.setPowerState(newval);
			else
				// older platforms only keep 3 or 4
				if (newval == 3 || newval == 4)
					owner.profile.setPowerState(newval);
				else // anything else falls back to 2
					owner.profile.setPowerState(2);
			owner.connPowerPref.setSummary(owner.powerName(owner.profile.getPowerState()));
			// This tests the raw choice, not the stored state. So on an old platform, choosing 1
			// stores 2 but still enables the battery preference.
			owner.connBatteryPref.setEnabled(newval != 2 && newval != 3
					&& newval != 4);
		} catch (Exception ex) {
			owner.logger.log("ERROR 406:" + ex.getMessage());
			return false;
		}
		return true;
	}
}
