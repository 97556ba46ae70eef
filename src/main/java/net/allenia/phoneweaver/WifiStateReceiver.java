/*
 * Turns Wi-Fi broadcasts into profile recalculations. On a network state change it compares the
 * reported BSSID with the one stored as lastbssid. Only when they differ, or the network is
 * disconnected, does it store the new BSSID, or an empty string, and ask the service to activate a
 * profile. Wi-Fi being switched off also requests activation.
 */
package net.allenia.phoneweaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

class WifiStateReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			String lastBssid = this.service.prefs.getString("lastbssid", "");
			String currBssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
			// A null BSSID never equals the stored string, so every broadcast without a BSSID
			// triggers activation and stores an empty string.
			boolean unchanged = lastBssid.equals(currBssid);
			if (currBssid != null) {
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// A disconnected state counts as a change even when the BSSID matches.
				unchanged = unchanged && !(networkInfo.getState() == NetworkInfo.State.DISCONNECTED);
			}
			if (!unchanged) {
				// The network is remembered, or none once it is disconnected, so the same state
				// does not trigger twice.
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				boolean connected = currBssid != null && info != null && info.getState() != NetworkInfo.State.DISCONNECTED;
				this.service.prefsEditor.putString("lastbssid", connected ? currBssid : "");
				this.service.prefsEditor.commit();
				this.service.sendActivateProfileIntent(context);
			}
			
		}  else if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			// A missing state extra defaults to enabled, so it does not trigger activation.
			if(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 
						WifiManager.WIFI_STATE_ENABLED) == WifiManager.WIFI_STATE_DISABLED) {
				this.service.sendActivateProfileIntent(context);
			}
		}
	}

	final PhWeaverService service;
	
	WifiStateReceiver(PhWeaverService service) {
		this.service = service;
	}
	
}
