package net.allenia.phoneweaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BatteryReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			int max = intent.getIntExtra("scale", 100);
			// Gives the level as a percent of scale, e.g. level 45 of scale 200 gives 22.
			int level = (intent.getIntExtra("level", 0) * 100) / max;
			// A missing plugged extra defaults to max, which counts as external power.
			int plugged = intent.getIntExtra("plugged", max);
			boolean externPower = plugged != 0;
			this.service.prefsEditor.putInt("batt_level", level);
			this.service.prefsEditor.putInt("pluggedtype", plugged);
			this.service.prefsEditor.putBoolean("ext_power", externPower);
			this.service.prefsEditor.commit();
			
			// lastBatteryLevel holds the previous level. For example, with cut 20 and a previous
			// level of 21, a new level of 20 triggers activation once.
			if (this.service.prefs.getBoolean("listen_battery", false)) {
				int cutLevel = this.service.prefs.getInt("bat_cut_level", 0);
				
				// trigger only when the level crosses the cut level, in either direction
				if((level <= cutLevel && PhWeaverService.lastBatteryLevel > cutLevel) 
						|| (level > cutLevel && PhWeaverService.lastBatteryLevel <= cutLevel)) {
	    			this.service.sendActivateProfileIntent(context);
				}		
				//keep the level when the battery changed
				PhWeaverService.lastBatteryLevel = level;
			}
		}
		
	}
	
	final PhWeaverService service;
	
	BatteryReceiver(PhWeaverService service) {
		this.service = service;
	}	
}
