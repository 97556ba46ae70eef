package net.allenia.phoneweaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Stores whether external power is connected, and how, then asks for the connection profile.
 */
class PowerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean connected = Intent.ACTION_POWER_CONNECTED.equals(intent.getAction());
		// The plug type is read from the sticky battery status.
		Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int plugged = battery != null ? battery.getIntExtra("plugged", 0) : 0;
		this.service.prefsEditor.putBoolean("ext_power", connected);
		this.service.prefsEditor.putInt("pluggedtype", connected ? plugged : 0);
		this.service.prefsEditor.commit();
		this.service.sendActivateProfileIntent(context);
	}

	final PhWeaverService service;

	PowerReceiver(PhWeaverService service) {
		this.service = service;
	}
}
