/*
 * Wraps the platform WifiManager, fetched once from the application context, so callers can read
 * or switch the Wi-Fi radio and list scan results and saved networks.
 */
package net.allenia.phoneweaver.hardware;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Reads and switches the Wi-Fi radio, and lists the networks it sees and the ones it knows.
 */
public class WifiHelper {

	private final WifiManager wifiManager;

	public WifiHelper(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public boolean isWifiEnabled() {
		return wifiManager.isWifiEnabled();
	}

	public void setWifi(boolean enabled) {
		wifiManager.setWifiEnabled(enabled);
	}

	public List scanNetworks() {
		// startScan only asks for a new scan, and getScanResults returns what the last finished
		// scan found, so this call can return older results.
		wifiManager.startScan();
		return wifiManager.getScanResults();
	}

	public List getConfiguredNetworks() {
		return wifiManager.getConfiguredNetworks();
	}
}
