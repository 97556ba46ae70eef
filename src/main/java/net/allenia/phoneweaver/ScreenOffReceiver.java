/*
 * Reacts to screen-off broadcasts using the service's static flags. It may call
 * setKeyguardEnabled, and while NFC listening is on it clears the stored nfc_id and asks for the
 * profile to be recalculated.
 */
package net.allenia.phoneweaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScreenOffReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Disables the keyguard again on screen off if the profile keeps it disabled.
		if(PhWeaverService.keyguardDisabled) service.setKeyguardEnabled(1);
		
		if (PhWeaverService.nfcListening) {
			service.log("SERVICE Received Screen OFF intent. Sending conn intent to exit NFC profile");
			// The empty nfc_id is committed before the activation intent, so the new profile is
			// chosen with no NFC tag present.
			service.prefsEditor.putString("nfc_id", "");
			service.prefsEditor.commit();
			service.sendActivateProfileIntent(context);
		}
		
	}
	
	final PhWeaverService service;
	
	ScreenOffReceiver(PhWeaverService service) {
		this.service = service;
	}
	
}
