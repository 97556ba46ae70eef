/*
 * Receiver that, when the call state returns to idle, logs the event and activates the
 * HardwareManager's pending profile if one is set.
 */
package net.allenia.phoneweaver.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

class PhoneStateReceiver extends BroadcastReceiver {

	final HardwareManager manager;
	PhoneStateReceiver(HardwareManager manager) {
		this.manager = manager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only changes in the call state are handled.
		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
			// Extract the call state string from extras
			String stateString = intent
					.getStringExtra(TelephonyManager.EXTRA_STATE);
			if (stateString.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				Log.d("phoneweaver", "Call finished. Activating profile.");
				this.manager.logger.log("Call finished. Activating profile.");
				// pendingProfile is not cleared here, so every later idle broadcast activates it
				// again until the manager changes it.
				if (this.manager.pendingProfile != null) {
					this.manager.activateProfile(this.manager.pendingProfile);
				}
			}
		}

	}
}
