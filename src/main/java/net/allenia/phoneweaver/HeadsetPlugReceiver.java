/*
 * On a headset plug broadcast, stores and commits whether a headset is plugged in, then asks the
 * service to recalculate the profile; other actions are ignored.
 */
package net.allenia.phoneweaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HeadsetPlugReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
			// A non-zero state extra means plugged, and a missing extra counts as unplugged.
			boolean isPlugged = (intent.getIntExtra("state", 0) != 0);
			this.service.prefsEditor.putBoolean("wired_headset", isPlugged);
			this.service.prefsEditor.commit();
			this.service.sendActivateProfileIntent(context);
		}
	}
	
	final PhWeaverService service;
	
	HeadsetPlugReceiver(PhWeaverService service) {
		this.service = service;
	}
	

	
}
