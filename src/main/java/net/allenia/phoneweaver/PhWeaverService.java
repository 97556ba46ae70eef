/*
 * Background service that, on each start, compares the listen_* and lock-screen preferences
 * against static "listening" flags. It registers or unregisters its broadcast receivers only when
 * a flag changes, so repeated starts do not register twice. Because the flags and the calendar
 * observer are static, they outlive a single service instance within the process. onDestroy
 * unregisters everything and resets the flags to match. The receivers are constructed with this
 * service and can use its package-private helpers. The helpers and onStartCommand rely on prefs
 * and prefsEditor, which onCreate creates.
 */
package net.allenia.phoneweaver;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;

import net.allenia.phoneweaver.logic.ProfileIntentSender;

public class PhWeaverService extends Service {
	
	//Service components
	private static boolean wifiListening=false;
	/**
	 * This one flag covers both battery and power listening, because both share batteryReceiver.
	 */
	private static boolean batteryListening=false;
	private static boolean powerListening=false;
	private static boolean headsetListening=false;
	/**
	 * True after lock mode 1 was applied. Together with nfcListening, it also records that
	 * screenOffReceiver is registered.
	 */
	static boolean keyguardDisabled=false;
	static boolean nfcListening=false;
	
	//Service Locks
	private static KeyguardManager.KeyguardLock keyguardLock;
	/**
	 * Created lazily on first use of setKeyguardEnabled, then reused by every later call.
	 */
	private static KeyguardManager keyguardManager;
	
	//Receivers and handlers
	private final BroadcastReceiver wifiReceiver=new WifiStateReceiver(this);
	private final BroadcastReceiver powerReceiver=new PowerReceiver(this);
	private final BroadcastReceiver headsetReceiver=new HeadsetPlugReceiver(this);
	private final BroadcastReceiver batteryReceiver=new BatteryReceiver(this);
	private final BroadcastReceiver screenOffReceiver=new ScreenOffReceiver(this);

	/**
	 * onCreate resets this to 100 each time a service instance is created.
	 */
	static int lastBatteryLevel;
	
	/**
	 * Created with the no-arg constructor, so it binds to the looper of the thread that first
	 * initializes this class; the calendar observer is built with it.
	 */
	private static Handler handler = new Handler();
	/**
	 * A non-null value means the observer is registered; onStartCommand registers it only while
	 * this is null.
	 */
	private static CalendarContentObserver calendarObserver = null;

	
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	
	/**
	 * Sends the activate-connection-profile action through ProfileIntentSender, tagged "Source
	 * SERVICE", with the fixed arguments -2 and "".
	 */
	void sendActivateProfileIntent(Context context) {
		    	ProfileIntentSender profileIntentSender=new ProfileIntentSender(context);
		    	profileIntentSender.sendIntent("net.allenia.intent.action.INTENT_ACTIVATE_CONN_PROFILE","Source SERVICE", -2,"");
	}
	
	void log(String message) {
		Log.d("PhoneWeaver", message);
	}
	
	/**
	 * Mode 1 re-enables and then disables the keyguard, so it always ends disabled. Mode 0
	 * disables and then re-enables it, restoring the lock screen. Any other mode, including the
	 * default 2, leaves the keyguard untouched.
	 */
	void setKeyguardEnabled(int mode){
		
		if (keyguardManager==null) keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguardLock==null) keyguardLock= keyguardManager.newKeyguardLock("keyguard");
		
		if (mode==1) {
			keyguardLock.reenableKeyguard();
        	keyguardLock.disableKeyguard();
        	keyguardDisabled = true;
		} else if (mode==0) {
        	keyguardLock.disableKeyguard();
        	keyguardLock.reenableKeyguard();
			// Storing 2 makes mode 0 a one-time action, so later starts no longer toggle the
			// keyguard.
			prefsEditor.putInt("net.allenia.phoneweaver.PREFERENCE_LOCK_SCREEN", 2);
					prefsEditor.commit();
        	keyguardDisabled=false;
		}
		
	}

	
    @Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

    @Override
    public void onCreate() {
    	prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		lastBatteryLevel = 100;
    }

	void sendAgendaRefresh(Context context) {
		ProfileIntentSender agendaIntentSender=new ProfileIntentSender(context);
		agendaIntentSender.sendIntent("net.allenia.intent.action.INTENT_AGENDA_REFRESH","Source SERVICE", -2,"");		
	}
	
	@Override
	public void onDestroy() {
		ContentResolver contentResolver = getContentResolver();
		// The observer is static, so it is cleared as well as unregistered; a later onStartCommand
		// then registers a fresh one.
		if (calendarObserver!=null) {
			contentResolver.unregisterContentObserver(calendarObserver);
			calendarObserver=null;
		}
		stopForeground(true);
		
		// Unregister all receivers for the different services
		try {
			unregisterReceiver(wifiReceiver);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(headsetReceiver);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(batteryReceiver);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(powerReceiver);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(screenOffReceiver);
		} catch (Exception e) {
		}
		// Nothing is registered any more, so a new start of the service registers again.
		wifiListening = batteryListening = powerListening = headsetListening = nfcListening = false;
		// Reapplies the stored lock-screen mode: mode 1 disables the keyguard again, and mode 0
		// restores it and rewrites the preference to 2.
		setKeyguardEnabled(prefs.getInt("net.allenia.phoneweaver.PREFERENCE_LOCK_SCREEN", 2));
		// The screen-off receiver is gone too, so a new start registers it again for mode 1.
		keyguardDisabled = false;
	}
	
	private final IBinder binder = new ServiceBinder(this); 

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		IntentFilter filter;

		//Check if any service has preference on so it will activate accordingly and start its components
        if (calendarObserver==null) {
            
                ContentResolver contentResolver = getContentResolver();

                calendarObserver = new CalendarContentObserver(this, handler);
        		contentResolver.registerContentObserver(Uri.parse("content://calendar/instances/when"), true, calendarObserver);
        		contentResolver.registerContentObserver(Uri.parse("content://com.android.calendar/events"), true, calendarObserver);
        		contentResolver.registerContentObserver(Uri.parse("content://calendarEx/instances/when"), true, calendarObserver);
        		
        		List<PackageInfo> installedPackages = getPackageManager().getInstalledPackages(0);
        		for (PackageInfo installedPackage : installedPackages) {
        			if (installedPackage.packageName.toLowerCase().contains("nitrodesk")) {
        		
        				contentResolver.registerContentObserver(Uri.parse("content://com.nitrodesk.dataproviders.TouchDownExt/allevents"), true, calendarObserver);
        				break;
        			}
        		}
                
        		Log.d("PhoneWeaver", "Service registered for calendar changes");
        }

		boolean listenWifi = prefs.getBoolean("listen_wifi", false);
		boolean listenBattery = prefs.getBoolean("listen_battery", false);
		boolean listenPower = prefs.getBoolean("listen_power", false);
		boolean listenHeadset = prefs.getBoolean("listen_headset", false);
		boolean listenNfc = prefs.getBoolean("listen_NFC", false);
		int keyguardPreference = prefs.getInt("net.allenia.phoneweaver.PREFERENCE_LOCK_SCREEN", 2);
		// Registers the screen-off receiver when lock mode 1 or NFC listening is wanted and
		// neither was active before.
		if ((keyguardPreference == 1 || listenNfc) && !keyguardDisabled && !nfcListening ) {
			filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			registerReceiver(screenOffReceiver, filter);
		}
		// Unregisters the receiver when neither lock mode 1 nor NFC is wanted but one of them was
		// active. Both checks must run before the flags are updated below.
		if (keyguardPreference != 1 && !listenNfc && (keyguardDisabled || nfcListening)) {
			try {
				unregisterReceiver(screenOffReceiver);
			} catch (Exception e) {
			}
		}
		setKeyguardEnabled(keyguardPreference);
		keyguardDisabled =  keyguardPreference == 1;
		nfcListening = listenNfc;

		if (listenHeadset && !headsetListening) {
			filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
			boolean headset;
			// ACTION_HEADSET_PLUG is sticky, so registration returns the last plug intent. A
			// nonzero "state" means plugged, which is stored so the current value is known before
			// the first broadcast arrives.
			Intent headsetIntent=registerReceiver(headsetReceiver, filter);
			if (headsetIntent!=null) headset=headsetIntent.getIntExtra("state", 0)!=0;
			else headset=false;
			prefsEditor.putBoolean("wired_headset",headset);
			prefsEditor.commit();		
		}
		if (!listenHeadset && headsetListening) {
			try {
				unregisterReceiver(headsetReceiver);
			} catch (Exception e) {
			}
		}
		headsetListening = listenHeadset;
		
		// One battery receiver serves both battery and power listening; it is registered once,
		// when the first of them is enabled.
		if ((listenBattery || listenPower) && !batteryListening) {
			filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// ACTION_BATTERY_CHANGED is sticky, so the current battery status comes back from the
			// registration itself.
			Intent batteryStatus=registerReceiver(batteryReceiver, filter);

			int level = batteryStatus.getIntExtra("level", 0);
			int scale = batteryStatus.getIntExtra("scale", 100);
			// Converts to a percentage. For example, level 45 with scale 50 gives 90.
			int numBars = level * 100 / scale;
			
			int plugType = batteryStatus.getIntExtra("plugged", 0);
			// Any nonzero plug type, whatever the source, counts as external power.
			boolean connectedToAC=plugType!=0;      
			prefsEditor.putInt("batt_level", numBars);
			prefsEditor.putInt("pluggedtype", plugType);
			prefsEditor.putBoolean("ext_power",connectedToAC);
			prefsEditor.commit();
			
		}
		if (!listenBattery && !listenPower && batteryListening) {
			try {
				unregisterReceiver(batteryReceiver);
			} catch (Exception e) {
			}
		}
		batteryListening = (listenPower || listenBattery);
		
		if (listenWifi && !wifiListening) {
			// Both filters attach to the same receiver, so the single unregisterReceiver below
			// removes both actions at once.
			filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			registerReceiver(wifiReceiver, filter);
			filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
			registerReceiver(wifiReceiver, filter);
		}
		if (!listenWifi && wifiListening) {
			try {
				unregisterReceiver(wifiReceiver);
			} catch (Exception e) {
			}
		}
		wifiListening = listenWifi;
		
		if (listenPower && !powerListening) {
			filter = new IntentFilter("android.intent.action.ACTION_POWER_CONNECTED");
			registerReceiver(powerReceiver, filter);
			filter = new IntentFilter("android.intent.action.ACTION_POWER_DISCONNECTED");
			registerReceiver(powerReceiver, filter);
		}
		if (!listenPower && powerListening) {
			try {
				unregisterReceiver(powerReceiver);
			} catch (Exception e) {
			}
		}
		powerListening = listenPower;

		// START_REDELIVER_INTENT makes the system restart the service after it is killed and
		// deliver the last intent again.
		return START_REDELIVER_INTENT;
	}	
}
