/*
 * Applies a stored phone profile to device settings when the activity is started with a
 * profile-activation intent. onCreate reads the profile id or name and the activation flags from
 * the intent, and loads profiles through the static ProfileManager. It then does one of three
 * things: finishes at once, applies the profile through activateProfile, or, during a call, keeps
 * the profile in pendingProfile and moves to the background while the phone-state receiver stays
 * registered. activateProfile works through radios, data, GPS, display, volumes, ringer modes,
 * call filters, services, apps and ringtones, mostly in separate try blocks so a failure is logged
 * and later steps continue. The get* helpers report 2 for on, 1 for off and 0 for error, the same
 * scale as profile settings, where 0 means leave unchanged.
 */
package net.allenia.phoneweaver;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.android.internal.telephony.ITelephony;
import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.PreferenceObfuscator;
import net.allenia.phoneweaver.config.ConfigStatus;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * As an Activity it has its own window, whose brightness activateProfile sets directly, and it can
 * be moved to the back and kept alive while a call is active.
 */
public final class Hardware extends Activity {
	/**
	 * Set once by the static initializer: true when BluetoothHelper.load() succeeded. Bluetooth
	 * reads and writes then go through BluetoothHelper instead of LegacyRadioControl.
	 */
	private static boolean nativeAvailable = false;
	/**
	 * Profile id taken from the launching intent. It is written to the running_profile preference
	 * at the end of activateProfile, so the next activation reads it as the previous profile.
	 */
	private int runningProfileId;
	private boolean timeProfile;					// Set if profile was activated at it's Time Filter
	private boolean manualProfile;				// Set if profile was activated by Manual Filter
	private boolean bootSchedule;				// true when was activated by scheduled boot
	/**
	 * Only indices 1 and 2 are read, as a time passed to ProfileManager.timeToMinutes for
	 * time-filtered profiles; index 0 starts at -1.
	 */
	private int[] manualTime;					// Store time manual was changed at 0-1-2
	private SharedPreferences prefs;
	Profile pendingProfile;						// Profile to apply once the current call has finished

	// Obfuscated storage holding the cached SIM PIN
	private PreferenceObfuscator secureStore;

	private AudioManager audioManager;
	private WifiManager wifiManager;
	/**
	 * Recomputed on every activateProfile run by probing the package manager. When true, PIN entry
	 * and GPS toggling are handed to that package by broadcast.
	 */
	private boolean secHoleUtilsInstalled;

	static {
		// Catching Throwable also covers Errors, not only Exceptions, raised while loading, so any
		// failure here selects the legacy radio path.
		try {
			BluetoothHelper.load();
			nativeAvailable = true;
		} catch (Throwable e) {
			nativeAvailable = false;
		}
	}

	/**
	 * Partial wake lock that keeps the CPU running through the many sleeps in activateProfile.
	 * Every release site checks isHeld first, because the early-finish path, onPause and onDestroy
	 * can each run after another has already released it.
	 */
	PowerManager.WakeLock wakeLock;

	/**
	 * Registered in onCreate for PHONE_STATE broadcasts and unregistered in onDestroy. It
	 * therefore stays live while the activity sits in the background waiting for a call to end.
	 */
	private final BroadcastReceiver phoneStateReceiver = new PhoneStateReceiver(this);


    /** Called when the activity is first created. */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired before super.onCreate so the CPU is held from the very first step.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PhoneWeaverHardware");
		wakeLock.acquire();

        super.onCreate(savedInstanceState);

        // Replaces the default handler for every thread in the process, not just this activity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        setContentView(LayoutRes.hardware);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // profileManager is static, so each launch replaces the instance for the whole class;
        // load() must run before any profile lookup below.
        profileManager = new ProfileManager(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        profileManager.load();

        Intent intent = getIntent();
		String action = intent.getAction();
		int pId = -1;

		// Default for launches without the activate action; in that branch the array is replaced
		// by the intent's MAN_TIME extra.
		manualTime = new int[3];
		manualTime[0] = -1;
		manualTime[1] = 0;
		manualTime[2] = 0;

		if (action.contains("net.allenia.intent.action.INTENT_ACTIVATE_PROFILE")) {
			// -2 marks that no id was given, and only then is the profile looked up by name. A
			// missing or empty name leaves -2, which the getProfile null check below turns into a
			// plain finish.
			pId = intent.getIntExtra("net.allenia.phoneweaver.ProfileID", -2);
			String pName = intent.getStringExtra("net.allenia.phoneweaver.ProfileNAME");
			if (pId == -2 && pName != null && !pName.equals(""))
				pId = ProfileManager.findProfileId(pName);
			Log.i("PhoneWeaver", "hardware received action " + action + " for profile " + pId);
			timeProfile = intent.getBooleanExtra("net.allenia.phoneweaver.ProfileTypeTime", false);
			manualProfile = intent.getBooleanExtra("net.allenia.phoneweaver.ProfileTypeManual", false);
			bootSchedule = intent.getBooleanExtra("net.allenia.phoneweaver.BOOT_SCHEDULE", false);
			manualTime = intent.getIntArrayExtra("net.allenia.phoneweaver.MAN_TIME");
			String sourceId = intent.getStringExtra("net.allenia.phoneweaver.SourceID");
			// A widget-originated manual activation persists manual_selected and forces
			// manualProfile. This changes how activateProfile treats time-filtered profiles.
			if (sourceId != null && sourceId.contains("Source WIDGET MANUAL PROFILE")) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("manual_selected", true);
				EditorUtil.commit(editor);
				manualProfile = true;
			}
			profileManager.log(" Apliying profile " + pId);
		} else {
			// Any other action applies nothing: pId -1 leads to finish() below.
			manualProfile = false;
			timeProfile = false;
			bootSchedule = false;
			pId = -1;
		}

		pendingProfile = null;

		// register the phone state receiver
		IntentFilter filter = new IntentFilter("android.intent.action.PHONE_STATE");
		// Registered before the call-state check, so the receiver is already live if the profile
		// gets parked in pendingProfile.
		this.registerReceiver(this.phoneStateReceiver, filter);

		// Must exist before activateProfile runs, because that method posts message 42 to it at
		// the end.
		handler = new ProfileHandler(this);

		// -1, -3 and an id that names no profile apply nothing. The wake lock is released before
		// finishing because onPause may not run first.
		if (pId == -1 || pId == -3 || ProfileManager.getProfile(pId) == null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}

	        finish();
		} else {
			Profile profile = ProfileManager.getProfile(pId);
			runningProfileId = pId;

	        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

	        // Only an idle phone gets the profile now. Ringing or off-hook parks it and moves the
	        // task back without finishing; onPause then drops the wake lock, but the receiver
	        // stays registered.
	        if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
				// Time profiles (type 1) started by their time filter schedule a one-shot wakeup
				// broadcast to GenericReceiver 60 s later, with ProfileID -2 and request code 0.
				if (profile.getType() == 1 && ProfileManager.isTimeProfile(profile.getName()) && timeProfile) {
					// The elapsed-realtime base matches ELAPSED_REALTIME_WAKEUP below: now plus 60
					// 000 ms.
					long atTime = SystemClock.elapsedRealtime() + 60 * 1000;
					intent = new Intent(this, GenericReceiver.class);
					intent.setAction("net.allenia.intent.action.INTENT_ACTIVATE_TIME_PROFILE");
					intent.putExtra("net.allenia.phoneweaver.ProfileID", -2);

					PendingIntent mAlarmSender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

					// Schedule the alarm!
					AlarmManager am = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
					am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, atTime, mAlarmSender);

					profileManager.log("Programmed Auto profile for Time filtered profiles in 1 minute");
				}

	        	activateProfile(profile);
			} else {
				profileManager.log("Currently on active call. Waiting for the call to finish...");
				pendingProfile = profile;
				moveTaskToBack(true);
			}
        }

        // Set on every path, including the early finish and a parked profile.
        setResult(Activity.RESULT_OK);
    }


    @Override
	protected final void onDestroy() {
        super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(phoneStateReceiver);

		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
    }


	@Override
	protected final void onPause() {
		super.onPause();
		// Moving the task back for a pending profile pauses the activity, so the lock is dropped
		// while waiting for the call to end.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}


	// Returns 1 when airplane mode is on, 2 when it is off, 0 on error
	private int getAirplaneMode() {
		// Starts at 1 (on). Any stored value other than 1, including the default 0 when the
		// setting is unset, yields 2.
		int airplaneMode = 1;
		try {
			if (Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 1)
				airplaneMode = 2;
		} catch (Exception e) {
			profileManager.log("ERROR 311:" + e.getMessage());
			airplaneMode = 0;
		}

		return airplaneMode;
	}


	// Returns 2 when on, 1 when off, 0 on error
	private int getBluetoothState() {
		// Defaults to 1 (off). Native modes 11 and 12, or legacy states 1 and 2, count as on. The
		// native path builds an instance and calls init before every read, as setRadioMode does.
		int bluetoothState = 1;

		if (nativeAvailable) {
			try {
				new BluetoothHelper();
				BluetoothHelper.init();
				int mode = BluetoothHelper.getState();
				if (mode == 12 || mode == 11) {
					bluetoothState = 2;
				}
			} catch (Exception e) {
				profileManager.log("ERROR 307:" + e.getMessage());
				bluetoothState = 0;
			}
		} else {
			try {
				LegacyRadioControl radio = new LegacyRadioControl();
				radio.attach(this);
				int state = radio.getState();
				if (state == 2 || state == 1) {
					bluetoothState = 2;
				}
			} catch (Exception e) {
				profileManager.log("ERROR 307Bis:" + e.getMessage());
				bluetoothState = 0;
			}
		}

		return bluetoothState;
	}


	// Returns 2 when on, 1 when off, 0 on error
	private int getWifiState() {
		// Waits up to 10 × 200 ms = 2 s while wifi is still disabling, so a transitional state is
		// not reported. Enabling then counts as on; disabled, unknown or still disabling count as
		// off.
		int wifiState = 2;

		try {
			int tries = 0;
			while (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING && tries < 10) {
				SystemClock.sleep(200);
				tries++;
			}
			int state = wifiManager.getWifiState();
			if (state != WifiManager.WIFI_STATE_ENABLED && state != WifiManager.WIFI_STATE_ENABLING) {
				wifiState = 1;
			}
		} catch (Exception e) {
			profileManager.log("ERROR 309:" + e.getMessage());
			wifiState = 0;
		}

		return wifiState;
	}


	/**
	 * Only 2 and 1 act; 0 or any other value leaves wifi alone. A null wifiManager is skipped
	 * silently.
	 */
	private void setWifiState(int state) {
		try {
			if (wifiManager != null) {
				if (state == 2) {
					wifiManager.setWifiEnabled(true);
				}
				if (state == 1) {
					wifiManager.setWifiEnabled(false);
				}
			}
		} catch (Exception e) {
			profileManager.log("ERROR 308:" + e.getMessage());
		}
	}


	/**
	 * Reads the gps provider through LocationManager. Any exception gives 0, which never equals a
	 * wanted profile state of 1 or 2.
	 */
	private int getGpsState() {
		int gpsState;
		try {
			LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locMgr.isProviderEnabled("gps"))
				gpsState = 2;
			else
				gpsState = 1;
		} catch (Exception e) {
			profileManager.log("ERROR 313:" + e.getMessage());
			gpsState = 0;
		}

		return gpsState;
	}


	/**
	 * Maps DataMmsSettings.getData() == 1 to 2 (on) and anything else to 1.
	 */
	private int getDataState() {
		int airplaneMode = 1;
		try {
			DataMmsSettings deviceSettings = new DataMmsSettings(getContentResolver());
			if (deviceSettings.getData() == 1)
				airplaneMode = 2;
		} catch (Exception e) {
			profileManager.log("ERROR 315:" + e.getMessage());
			airplaneMode = 0;
		}

		return airplaneMode;
	}


	/**
	 * Same mapping as getDataState, for getMms(). applyDataAndMms reads both values directly on
	 * the device's 0/1 scale instead.
	 */
	private int getMmsState() {
		int airplaneMode = 1;
		try {
			DataMmsSettings deviceSettings = new DataMmsSettings(getContentResolver());
			if (deviceSettings.getMms() == 1)
				airplaneMode = 2;
		} catch (Exception e) {
			profileManager.log("ERROR 317:" + e.getMessage());
			airplaneMode = 0;
		}

		return airplaneMode;
	}


	// 1 ring, 2 ring and vibrate, 3 vibrate, 4 silent, 0 unknown
	private int getRingerState() {
		// Combines ringer mode with the ringer vibrate setting. Silent with vibrate ON or
		// ONLY_SILENT gives 3, plain silent 4, vibrate mode 3, and normal without vibrate ON 1.
		// Normal with vibrate ON keeps the initial 2.
		int ringer = 2;
		try {
			int ringerMode = audioManager.getRingerMode();
			int vibeRing = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
			switch (ringerMode) {
				case AudioManager.RINGER_MODE_SILENT:
					if (vibeRing == AudioManager.VIBRATE_SETTING_ON || vibeRing == AudioManager.VIBRATE_SETTING_ONLY_SILENT)
						ringer = 3;
					else
						ringer = 4;
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					ringer = 3;
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					if (vibeRing != AudioManager.VIBRATE_SETTING_ON)
						ringer = 1;
					break;
				default:
					ringer = 0;
					break;
			}
		} catch (Exception e) {
			profileManager.log("ERROR 323:" + e.getMessage());
			ringer = 0;
		}

		return ringer;
	}

	private int getVibrateState() {
		// Notification vibrate OFF gives 4 at volume 0 and 1 otherwise. ON gives 2 when audible
		// and keeps 3 at volume 0. ONLY_SILENT gives 1 when audible and 3 at volume 0.
		int vibrate = 3;
		try {
			int vibeNotif = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
			int notifVol = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			switch (vibeNotif) {
				case AudioManager.VIBRATE_SETTING_OFF:
					if (notifVol == 0)
						vibrate = 4;
					else
						vibrate = 1;
					break;
				case AudioManager.VIBRATE_SETTING_ON:
					if (notifVol != 0)
						vibrate = 2;
					break;
				case AudioManager.VIBRATE_SETTING_ONLY_SILENT:
					if (notifVol != 0)
						vibrate = 1;
					break;
				default:
					vibrate = 0;
					break;
			}
		} catch (Exception e) {
			profileManager.log("ERROR 325:" + e.getMessage());
			vibrate = 0;
		}

		return vibrate;
	}


	/**
	 * Integer percent, rounded down: volume 5 of max 7 gives 500 / 7 = 71. A max of 0 throws
	 * ArithmeticException, and the method returns the 50 default.
	 */
	private int getRingVolumePercent() {
		int ringVolumePercent = 50;
		try {
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			ringVolumePercent = (audioManager.getStreamVolume(AudioManager.STREAM_RING) * 100) / max;
		} catch (Exception e) {
			profileManager.log("ERROR 327:" + e.getMessage());
			ringVolumePercent = 50;
		}
		return ringVolumePercent;
	}

	/**
	 * Same computation on the notification stream; saved as notify_volume before notifications go
	 * quiet.
	 */
	private int getNotificationVolumePercent() {
		int volumePercent = 50;
		try {
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
			volumePercent = (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) * 100) / max;
		} catch (Exception e) {
			profileManager.log("ERROR 331:" + e.getMessage());
			volumePercent = 50;
		}
		return volumePercent;
	}

	////////////////////////////////////////////////////////// SETTINGS SETTERS

	private void setRingVolume(int percent) {
		// Clamps to 0..100 and scales down: 71% of max 7 is 71 * 7 / 100 = 4. A read-then-write
		// round trip can therefore lower the level by one step.
		int volume = 100;
		if (percent <= 100)
			volume = percent;
		try {
			if (volume < 0) volume = 0;
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			audioManager.setStreamVolume(AudioManager.STREAM_RING, volume * max / 100, 0);
		} catch (Exception e) {
			profileManager.log("ERROR 326:" + e.getMessage());
		}
	}

	/**
	 * Same clamping and scaling as setRingVolume, applied to the notification stream.
	 */
	private void setNotificationVolume(int percent) {
		int volume = 100;
		if (percent <= 100)
			volume = percent;
		try {
			if (volume < 0) volume = 0;
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume * max / 100, 0);
		} catch (Exception e) {
			profileManager.log("ERROR 330:" + e.getMessage());
		}
	}

	/**
	 * Takes data and mms on the profile's scale (1 off, 2 on) and shifts them to the device's 0/1
	 * scale. If either differs from the device, data is forced to 1 and read back after 500 ms,
	 * then the wanted pair is written and given another 500 ms. A mismatch afterwards triggers one
	 * retry; isRetry stops further recursion, and a final re-read logs if the values are still
	 * wrong.
	 */
	private void applyDataAndMms(int data, int mms, boolean isRetry) {
		int current;
		int currentMms;
		data = data - 1;
		mms = mms - 1;

		try{
			DataMmsSettings deviceSettings = new DataMmsSettings(getContentResolver());
			current = deviceSettings.getData();
			currentMms = deviceSettings.getMms();

			if (!(current == data && currentMms == mms)) {
				deviceSettings.setData(1);
				SystemClock.sleep(500);
				current = deviceSettings.getData();
				currentMms  = deviceSettings.getMms();

				if (current != 1 || currentMms  != 1) {
					profileManager.log("ERROR resetting Data & MMS to 1-1: \r\n");
				}

				// Equal pairs write only setData; mixed pairs write data first, then MMS.
				if (data == 0 && mms == 0)
					deviceSettings.setData(0);
				if (data == 1 && mms == 1)
					deviceSettings.setData(1);

				// Example: profile data 1 (off) and mms 2 (on) arrive here as 0 and 1, so data is
				// cleared and MMS is set.
				if (data == 0 && mms == 1) {
					deviceSettings.setData(0);
					deviceSettings.setMms(1);
				}

				if (data == 1 && mms == 0) {
					deviceSettings.setData(1);
					deviceSettings.setMms(0);
				}

				SystemClock.sleep(500);
			}

			int newData = deviceSettings.getData();
			int newMms = deviceSettings.getMms();

			if (data != newData || mms != newMms) {
				profileManager.log("ERROR setting Data & MMS new value \r\n");
				// retry once
				if(!isRetry) {
					// Both values are shifted back up to the 1/2 scale because the recursive call
					// subtracts 1 again.
					applyDataAndMms(data + 1, mms + 1, true);
				}

				newData = deviceSettings.getData();
				newMms = deviceSettings.getMms();

				if (data != newData || mms != newMms) {
					profileManager.log("ERROR setting  Data & MMS new value even retriying \r\n");
				}
			}

		} catch (Exception e) {
			profileManager.log("ERROR 355:" + e.getMessage());
		}
	}

	
	/**
	 * Mode 1 is normal ringing without vibrate, 2 normal with vibrate on, 3 vibrate mode with
	 * vibrate only when silent, 4 silent with vibrate off.
	 */
	private void setRingerMode(int mode) {
		int ringerMode = AudioManager.RINGER_MODE_NORMAL;
		int vibrateMode = AudioManager.VIBRATE_SETTING_OFF;
		
		switch(mode) {
			case 2:
				vibrateMode = AudioManager.VIBRATE_SETTING_ON;
				break;
			case 3:
				vibrateMode = AudioManager.VIBRATE_SETTING_ONLY_SILENT;
				ringerMode = AudioManager.RINGER_MODE_VIBRATE;
				break;
			case 4:
				ringerMode = AudioManager.RINGER_MODE_SILENT;
				break;
		}
		// 0 means leave unchanged. Values above 4 fall through the switch and set normal ringing
		// without vibrate.
		if (mode != 0) {
			try {
				audioManager.setRingerMode(ringerMode);
				audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, vibrateMode);
			} catch (Exception e) {
				profileManager.log("ERROR 322:" + e.getMessage());
			}
		}
	}

	/**
	 * Bluetooth on/off: 2 enables, 1 disables, and on the native path other values do nothing. The
	 * legacy path treats anything but 2 as off. When the profile also turns airplane mode on
	 * (setting 2 == 1), enabling first waits 2 s.
	 */
	private void setRadioMode(int mode, final Profile profile) {
		if (nativeAvailable) {
			try {
				if (profile.getIntSetting(2) == 1 && mode == 2) {
					SystemClock.sleep(2000);
				}

				new BluetoothHelper();
				BluetoothHelper.init();
				if (mode == 2) {
					BluetoothHelper.enable();
				}
				if (mode == 1) {
					BluetoothHelper.disable();
				}
			} catch (Exception e) {
				profileManager.log("ERROR 306:" + e.getMessage());
			}
		} else {
			try {
				LegacyRadioControl radio = new LegacyRadioControl();
				radio.attach(this);
				radio.setRadio(mode == 2);
			} catch (Exception e) {
				profileManager.log("ERROR 306Bis:" + e.getMessage());
			}
		}
	}


	/**
	 * pp is the requested profile; profile equals pp unless it is mixed with the default. Time
	 * bookkeeping and preference records use pp, while every device setting reads profile.
	 * Previous wifi and Bluetooth states are captured before any change, airplane mode is handled
	 * first, and data is set before GPS. The wifi and Bluetooth changes decide whether the GPS
	 * wifi nudge is still needed, and the preferences are committed last.
	 */
	private void activateProfile(final Profile pp) {
		final Profile profile;
		ProfileMixer mixer = new ProfileMixer(this);
		// Type 1 profiles are never mixed; other types are mixed only when the mix_default
		// preference is on.
		if (pp.getType() != 1 && prefs.getBoolean("mix_default", false)) {
			profile = mixer.mix(pp);
			profileManager.log("profile Mixed with default");
		} else {
			profile = pp;
		}

		// apply the default profile first if necessary
		try {
			profileManager.log("Activating profile " + pp.getName() + "...");
			// Only type 0 profiles reset defaults or set a time window. A plain profile (neither
			// timed nor manual) restores defaults, and so does a locked one, so a plain locked
			// profile calls restoreDefaults twice.
			if (pp.getType() == 0) {
				if (!pp.isTimed() && !pp.isManual()) {
					profileManager.restoreDefaults();
				}
				if (pp.isLocked()) {
					profileManager.restoreDefaults();
				} else {
					if (!pp.isManual()) {
						if (pp.isTimed()) {
							// A timed profile uses its own from/to range unless it is time
							// filtered and not manually activated. In that case the duration is
							// the profile span minus the time in manualTime. Example: if
							// timeToMinutes gives 120 for the profile and 30 for manualTime[1..2],
							// setTimedDuration receives 90.
							if (!pp.isTimeFiltered() || manualProfile) {
								profileManager.setTimeRange(pp.getTimeFrom(), pp.getTimeTo());
							} else {
								if (pp.isTimeFiltered()) {
									int origTime = ProfileManager.timeToMinutes(pp.getTimeFrom(), pp.getTimeTo());
									int choosedTime = ProfileManager.timeToMinutes(manualTime[1], manualTime[2]);
									int difference = origTime - choosedTime;
									profileManager.setTimedDuration(difference);
								}
							}
						}
					} else {
						// The manual range is used once and then reset to 0 on pp, so a later
						// activation does not reuse it.
						profileManager.setTimeRange(pp.getManualFrom(), pp.getManualTo());
						// Reset the manual time range
						pp.setManualFrom(0);
						pp.setManualTo(0);
					}
				}
			}
		} catch (Exception e) {
			profileManager.log("ERROR 304-a:" + e.getMessage());
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Ensure we do not use an inexistent profile
		int previousRunningProfile = prefs.getInt("running_profile", -1);
		// A stale id from a deleted profile becomes -1. That skips the previous-app restart and
		// routes the bookkeeping to the no-previous branch, which stores last_profile -1.
		if (ProfileManager.getProfile(previousRunningProfile) == null)
			previousRunningProfile = -1;

		try {
			// Captured before any radio change, for the airplane-on restore further down.
			int prevWifiState = getWifiState();
			int prevBluetoothState = getBluetoothState();

			secHoleUtilsInstalled = false;
			try {
				// Throws NameNotFoundException when the package is absent, leaving the flag false.
				getPackageManager().getPackageInfo("com.beemer.secholeutils", PackageManager.GET_META_DATA);
				secHoleUtilsInstalled = true;
			} catch (PackageManager.NameNotFoundException ignored) { }

			// Toggle airplane mode: 2 turns the radios on, 1 turns airplane mode on
			int desiredAirplane = profile.getIntSetting(2);
			// Acts only when the wanted state differs: 2 while airplane mode is on, or 1 while it
			// is off; 0 never matches.
			if ((desiredAirplane == 2 && getAirplaneMode() == 1)
					|| (desiredAirplane == 1 && getAirplaneMode() == 2
					&& desiredAirplane != 0)) {
				try {
					// Lists only the cell radio as affected by airplane mode, so wifi and
					// Bluetooth are handled by the later steps instead.
					Settings.System.putString(getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS, "cell");

					Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
					if (desiredAirplane == 2) {
						// AIRPLANE_MODE_ON is written only below API 17; the broadcast and the
						// setRadio call run on every version.
						if (Build.VERSION.SDK_INT < 17)
							Settings.System.putInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
						intent.putExtra("state", false);
					}
					if (desiredAirplane == 1) {
						if (Build.VERSION.SDK_INT < 17)
							Settings.System.putInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
						intent.putExtra("state", true);
					}

					sendBroadcast(intent);

					TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
					Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
					// Reflects into TelephonyManager's hidden getITelephony to switch the cell
					// radio: true for 2 (radios on), false for 1. The 2 s sleep follows before the
					// PIN and data steps.
					Method getITelephony = telephonyClass.getDeclaredMethod("getITelephony");
					getITelephony.setAccessible(true);
					ITelephony iTelephony = (ITelephony) getITelephony.invoke(telephonyManager);
					iTelephony.setRadio(desiredAirplane == 2);

					SystemClock.sleep(2000);
				} catch (Exception e) {
					profileManager.log("ERROR 310:" + e.getMessage());
				}

				// PIN re-entry runs only after radios are turned back on, and not on a scheduled
				// boot. Below API 9 the PIN goes either to the helper package or to
				// ITelephony.supplyPin. From API 9 only the helper package is used, and without it
				// nothing is sent.
				if (desiredAirplane == 2 && !bootSchedule) {
					if (Build.VERSION.SDK_INT < 9) {
						try {
							TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
							SystemClock.sleep(2000);
							if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_PIN_REQUIRED) {
								KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
								KeyguardManager.KeyguardLock keyguardlock = keyguardManager.newKeyguardLock("keyguard");
								boolean restrictedInputMode = false;

								// The keyguard is lifted only if it is showing, and re-enabled
								// afterwards only in that case.
								if (keyguardManager.inKeyguardRestrictedInputMode()) {
									keyguardlock.disableKeyguard();
									restrictedInputMode = true;
								}

								// Obtain secure storage for PIN cache
								{
									SharedPreferences prefs =
											getSharedPreferences(getPackageName() + ".Hardware",
													Context.MODE_PRIVATE);
									String deviceId = Settings.Secure.getString(getContentResolver(),
											Settings.Secure.ANDROID_ID);
									secureStore = new PreferenceObfuscator(prefs,
											new AESObfuscator(ConfigStatus.key,
													getPackageName(), deviceId));
								}

								String pushedPin =
										secureStore.getString("pin", "");
								if (pushedPin.length() != 0) {
									if (secHoleUtilsInstalled) {
										String intentName = "com.beemer.secholeutils.ENTER_PIN";
										String extraName = "com.beemer.secholeutils.EXTRA_PIN";
										final Intent intent = new Intent(intentName);
										intent.setPackage("com.beemer.secholeutils");
										intent.putExtra(extraName, pushedPin);
										sendBroadcast(intent);
									} else {
										Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
										Method getITelephony = telephonyClass.getDeclaredMethod("getITelephony");
										getITelephony.setAccessible(true);
										ITelephony iTelephony = (ITelephony) getITelephony.invoke(telephonyManager);
										iTelephony.supplyPin(pushedPin);
									}
								}

								if (restrictedInputMode) {
									keyguardlock.reenableKeyguard();
								}
							}

						} catch (Exception e) {
							profileManager.log("ERROR 343:" + e.getMessage());
						}
					} else if (secHoleUtilsInstalled) {
						try {
							TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
							SystemClock.sleep(2000);
							// Same PIN lookup as the pre-API-9 branch, but the PIN is handed only
							// to the helper package.
							if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_PIN_REQUIRED) {
								// Obtain secure storage for PIN cache
								{
									SharedPreferences prefs =
											getSharedPreferences(getPackageName() + ".Hardware",
													Context.MODE_PRIVATE);
									String deviceId = Settings.Secure.getString(getContentResolver(),
											Settings.Secure.ANDROID_ID);
									secureStore = new PreferenceObfuscator(prefs,
											new AESObfuscator(ConfigStatus.key,
													getPackageName(), deviceId));
								}

								String pushedPin =
										secureStore.getString("pin", "");
								if (pushedPin.length() != 0) {
									String intentName = "com.beemer.secholeutils.ENTER_PIN";
									String extraName = "com.beemer.secholeutils.EXTRA_PIN";
									final Intent intent = new Intent(intentName);
									intent.setPackage("com.beemer.secholeutils");
									intent.putExtra(extraName, pushedPin);
									sendBroadcast(intent);
								}
							}

						} catch (Exception e) {
							profileManager.log("ERROR 343:" + e.getMessage());
						}
					}
				}
			}

			// Store Speaker Mode Settings in preferences for call services
			try {
				// Speaker and answer modes are stored only when non-zero; 0 leaves the earlier
				// stored value in place.
				int speakerMode = profile.getSpeakerMode();
				if (speakerMode != 0) {
					editor.putInt("speakermode", profile.getSpeakerMode());
					EditorUtil.commit(editor);
				}
			} catch (Exception e) {
				profileManager.log("ERROR 350:" + e.getMessage());
			}

			// Store Answer Modem Settings in preferences for call services
			try {
				int answerMode = profile.getAnswerMode();
				if (answerMode != 0) {
					editor.putInt("answermode", profile.getAnswerMode());
					EditorUtil.commit(editor);
				}
			} catch (Exception e) {
				profileManager.log("ERROR 351:" + e.getMessage());
			}

			// Switch wifi off early if needed; switching it on is done later
			if (profile.getIntSetting(0) == 1
					&& 1 != getWifiState()) {
				setWifiState(1);
			}

			// ----------------------- Data settings
			// test if it is a cdma phone.
			TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			boolean isCdmaPhone = false;
			try {
				// A failure reading the phone type is treated as non-CDMA, which sends data
				// through applyDataAndMms below.
				isCdmaPhone = (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA);
			} catch (Exception e) {
				profileManager.log("ERROR 340:" + e.getMessage());
				isCdmaPhone = false;
			}
		
			boolean useAlternateDataSwitch = prefs.getBoolean("alternate_data", false);
			// From API 14 the alternate switch is forced on. The reflection path below then
			// handles data, and the non-CDMA block keeps data at its current value.
			if (Build.VERSION.SDK_INT >= 14)
				useAlternateDataSwitch = true;

			int profileDataState = profile.getIntSetting(3);
			// Method for Android before 2.3
			if (Build.VERSION.SDK_INT < 9 && (isCdmaPhone || useAlternateDataSwitch) && profileDataState != 0) {
				try {
					Class<?> telephonyClass = Class.forName(telMgr.getClass().getName());
					Method getITelephony = telephonyClass.getDeclaredMethod("getITelephony");
					getITelephony.setAccessible(true);
					ITelephony iTelephony = (ITelephony) getITelephony.invoke(telMgr);
					if (profileDataState != 2) {
						if (!iTelephony.disableDataConnectivity()) {
							SystemClock.sleep(2000);
							iTelephony.disableDataConnectivity();
						}
					} else {
						if (!iTelephony.enableDataConnectivity()) {
							SystemClock.sleep(2000);
							iTelephony.enableDataConnectivity();
						}
					}
				} catch (Exception e) {
					profileManager.log("ERROR 341:" + e.getMessage());
				}
			}
			// Method for Android 2.3 and later when the phone is CDMA or the alternate method applies
			if (Build.VERSION.SDK_INT >= 9 && (isCdmaPhone || useAlternateDataSwitch)) {
				boolean reEnabledWifiToDisableData = false;
				if (profileDataState != 0) {
					try {
						Class<?> telephonyClass = Class.forName(telMgr.getClass().getName());
						Method getITelephony = telephonyClass.getDeclaredMethod("getITelephony");
						getITelephony.setAccessible(true);
						ITelephony iTelephony = (ITelephony) getITelephony.invoke(telMgr);
						ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

						int currentDataState = iTelephony.getDataState();
						if ((profileDataState == 2 && currentDataState != 2)
							|| profileDataState == 1) {
							
							// Wifi is turned off while mobile data is disabled and back on afterwards
							if (wifiManager.isWifiEnabled() && profileDataState == 1) {
								setWifiState(1);
								reEnabledWifiToDisableData = true;
								int n = 0;
								// Waits at most 10 × 500 ms = 5 s while an active network exists
								// but is not yet connected.
								while (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected() == false && n < 10) {
									n++;
									SystemClock.sleep(500);
								}
							}
							
							boolean desiredState = profileDataState == 2;
							Class<?> cmClass = null;
							try {
								cmClass = Class.forName(cm.getClass().getName());
							} catch (ClassNotFoundException e) {
								profileManager.log("ERROR 341_a:" + e.getMessage());
							}
							// getMobileDataEnabled is only probed: a non-null result lets the
							// setter run.
							Method m = cmClass.getDeclaredMethod("getMobileDataEnabled");
							if (m != null) {
								m.setAccessible(true);
								try {
									if (m.invoke(cm) != null) {
										boolean hasMoreSameNameMethods = false;
										int i = 0;
										try {
											// i counts the methods before the first whose name
											// contains setMobileDataEnabled, so
											// getDeclaredMethods()[i] is that method, provided the
											// second call returns the same order. With no match, i
											// equals the array length and the lookup throws, which
											// is logged as 341_c.
											for (Method method : cmClass.getDeclaredMethods()) {
												if (method.getName().contains("setMobileDataEnabled")) {
													hasMoreSameNameMethods = true;
												}
												if (hasMoreSameNameMethods == false)
													i++;
											}
											m = cmClass.getDeclaredMethods()[i];
											if (m != null) {
												m.setAccessible(true);
												m.invoke(cm, desiredState);
											}
										} catch (Exception e) {
											profileManager.log("ERROR 341_c:" + e.getMessage());
										}
									}
								} catch (Exception e) {
									profileManager.log("ERROR 341_d:" + e.getMessage());
								}
							}
						}								
					} catch (Exception e) {
						profileManager.log("ERROR 341_e:" + e.getMessage());
					}
					finally {
						// The finally block turns wifi back on whenever this step turned it off,
						// even if switching data failed.
						if (reEnabledWifiToDisableData) {
							setWifiState(2);
						}
					}
				}
			}	
		
			// Data & MMS through the device settings on non-CDMA phones
			if (!isCdmaPhone) {
				try {
					int dataState = getDataState();
					int mmsState = getMmsState();
					int desiredData = profile.getIntSetting(3);
					int desiredMms = profile.getIntSetting(4);

					// Data setting 0 keeps the current data state, and with the alternate switch
					// data was already handled above, so the current state is kept then too. MMS 0
					// keeps the current MMS state. applyDataAndMms changes nothing when both
					// values already match.
					if (desiredData == 0 || useAlternateDataSwitch) {
						desiredData = dataState;
					}
					if (desiredMms == 0) {
						desiredMms = mmsState;
					}

					applyDataAndMms(desiredData, desiredMms, false);
				} catch (Exception e) {
					profileManager.log("ERROR 352:" + e.getMessage());
				}
			}

			boolean gpsPutDevice = false;
			boolean gpsSetStateOrder = false;
			// Do a first check of GPS status. After change networks we will check it.
			if (profile.getIntSetting(5) != getGpsState() && profile.getIntSetting(5) != 0) {
				int newGpsState = profile.getIntSetting(5);
				try {
					if (secHoleUtilsInstalled) {
						// With the helper package a single broadcast is sent, carrying no wanted
						// direction.
						Intent intent = new Intent("com.beemer.secholeutils.TOOGLE_GPS");
						sendBroadcast(intent);
					} else {
						if (Build.VERSION.SDK_INT >= 7) {
							// API 7 and up: a broadcast to the Settings app widget provider with
							// data Uri "3"; no on/off value is passed either.
							Intent intent = new Intent();
							intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
							intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
							intent.setData(Uri.parse("3"));
							sendBroadcast(intent);
						} else {
							// Below API 7 the allowed-providers list is rewritten: network is kept
							// if present, and gps is appended only when absent and wanted on.
							// Example: "network,gps" with GPS wanted off becomes "network".
							String strList = Settings.System.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
							if (strList == null)
								strList = "";
							
							boolean hasGpsDevice = strList.contains("gps");
							boolean hasNetDevice = strList.contains("network");
							
							String newList = "";
							if (hasNetDevice) newList += "network";
							if (!hasGpsDevice && newGpsState == 2) {
								newList += ",gps";
							}
							
							// If putString succeeds, providers are refreshed through the hidden
							// updateProviders method, with a PROVIDER_CHANGED broadcast as
							// fallback. If it fails, the value is inserted directly into the
							// secure settings table.
							if (Settings.System.putString(getContentResolver(), Settings.System.LOCATION_PROVIDERS_ALLOWED, newList)) {
								try {
									LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
									Method updateProviders = locationManager.getClass().getMethod("updateProviders");
									updateProviders.setAccessible(true);
									updateProviders.invoke(locationManager);
								} catch (Exception e) {
									Intent intent = new Intent(Intent.ACTION_PROVIDER_CHANGED);
									sendBroadcast(intent);
								}
							} else {
								ContentValues values = new ContentValues();
								values.put("name", Settings.System.LOCATION_PROVIDERS_ALLOWED);
								values.put("value", newList);
								getContentResolver().insert(Uri.parse("content://settings/SECURE"), values);
							}
						}
					}
				} catch (Exception e){
					profileManager.log("ERROR 312:" + e.getMessage());
				}
				// Only the list-rewrite path below API 7 asks for the wifi nudge and for the wait
				// on GPS afterwards.
				if (Build.VERSION.SDK_INT < 7) {
					gpsSetStateOrder = true;
					gpsPutDevice = true;
				}
			}

			// Change WIMAX
			try {
				int currentWimaxState  = WimaxStateReader.getState(this);
				int desired = profile.getIntSetting(6);

				// -1 from WimaxStateReader means no WiMAX. Otherwise setWimaxEnabled is called
				// through reflection on the wimax system service, true for 2, and a failure is
				// logged through a separate ProfileManager.
				if (currentWimaxState != -1 && desired != 0 && desired != currentWimaxState) {
					ProfileManager pmTmp = new ProfileManager(this);
					try {
						Object wimaxManager = this.getSystemService("wimax");
						Method tester = wimaxManager.getClass().getMethod("setWimaxEnabled", boolean.class);
						tester.invoke(wimaxManager, (desired == 2));
					} catch (Exception e) {
						pmTmp.log("ERROR WIMAX 102:" + e.getMessage());
					}
				}
			} catch (Exception e) {
				profileManager.log("ERROR 342:" + e.getMessage());
			}

			// Each radio change from here on clears gpsSetStateOrder, since wifi or Bluetooth has
			// already been switched.
			if ((profile.getIntSetting(1) != getBluetoothState()) && profile.getIntSetting(1) != 0) {
				setRadioMode(profile.getIntSetting(1), profile);
				gpsSetStateOrder = false;
			}
			// Switch wifi on if needed
			if (profile.getIntSetting(0) == 2 && 2 != getWifiState()) {
				setWifiState(2);
				gpsSetStateOrder = false;
			}
			// Airplane mode on: bring back wifi and bluetooth the profile leaves untouched
			if (profile.getIntSetting(2) == 1) {
				// prevWifiState was read before airplane mode changed, so this brings back wifi
				// that was on before.
				if (profile.getIntSetting(0) == 0 && prevWifiState == 2) {
					setWifiState(2);
					gpsSetStateOrder = false;
				}
				if (profile.getIntSetting(1) == 0 && prevBluetoothState == 2) {
					setRadioMode(2, profile);
					gpsSetStateOrder = false;
				}
			}

			// Wifi is switched over and back to its current state, so the GPS change is taken up.
			if (gpsSetStateOrder) {
                // Example: wifi that is off (1) is switched on and then off again; wifi that is on
                // is switched off and then on.
                if (getWifiState() == 1) {
                    setWifiState(2);
					setWifiState(1);
                } else {
					setWifiState(1);
					setWifiState(2);
                }
			}

			// Waits 2 s, and 2 s more if GPS still differs; there is no further check.
			if (gpsPutDevice) {
				SystemClock.sleep(2000);
				if (profile.getIntSetting(5) != getGpsState()) {
					SystemClock.sleep(2000);
				}
			}
			if (profile.hasBrightness()) {
				int brightness = profile.getBrightness();
				boolean autobright  = profile.isBrightnessAuto();
		
				try {
					if (!autobright) {
						// Manual brightness is clamped to 1..100 and stored on a 0..255 scale: 50
						// gives 50 * 255 / 100 = 127, and 0 becomes 1, giving 2. The window
						// attribute applies the same fraction to this activity at once.
						if (brightness > 100) brightness = 100;
						if (brightness <= 0) brightness = 1;

						// screen_brightness_mode 0 selects manual brightness and 1 automatic.
						Settings.System.putInt(getContentResolver(), "screen_brightness_mode", 0);
						Settings.System.putInt(getContentResolver(), "screen_brightness", brightness * 255 / 100);

						WindowManager.LayoutParams lp = getWindow().getAttributes();
						lp.screenBrightness = (float) brightness / 100.0f;
						getWindow().setAttributes(lp);
					} else {
						Settings.System.putInt(getContentResolver(), "screen_brightness_mode", 1);
					}
				} catch (Exception e) {
					profileManager.log("ERROR 318:" + e.getMessage());
				}
			}
			if (profile.getScreenTimeout() != 0) {
				int timeout = profile.getScreenTimeout();

				if (timeout != 0) {
					// Clamped to 15..3600 seconds, except that 1 becomes a day, and then converted
					// to ms: 1 gives 86 400 000, 5 gives 15 000, 7200 gives 3 600 000.
					if (timeout > 3600) timeout = 3600;
					if (timeout == 1) timeout = 86400; // 1 stands for a day-long timeout
					if (timeout < 15) timeout = 15;
					timeout = timeout * 1000; // Convert to milis
					try {
						Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
					} catch (Exception e) {
						profileManager.log("ERROR 320:" + e.getMessage());
					}
				}
			}
			if (!profile.getWallpaperPath().equals("")) {
				try {
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					// The first decode reads only the bounds, so no pixels are allocated.
					try (FileInputStream in = new FileInputStream(profile.getWallpaperPath())) {
						BitmapFactory.decodeStream(in, null, o);
					}

					// Wallpaper is twice the short screen side wide and the long side high
					Display display = getWindowManager().getDefaultDisplay();
					double width = display.getWidth();
					double height = display.getHeight();
					// Target size is the short side doubled by the long side; a 480×800 display
					// gives 960×800.
					double winW = Math.min(width, height) * 2;
					double winH = Math.max(width, height);

					int scale = 1;
					int originalWidth = o.outWidth;
					int originalHeight = o.outHeight;
					int imageTopLimit = (int) winH;
					while (true) {
						// Halves while both halves stay at least winH. Example: a 4000×3000 image
						// with winH 800 passes at 2000 and 1500, giving scale 2. The next step
						// gives 1000 and 750, and 750 < 800 stops it, so inSampleSize is 2.
						if (originalWidth / 2 < imageTopLimit || originalHeight / 2 < imageTopLimit) break;
						originalWidth /= 2;
						originalHeight /= 2;
						scale *= 2;
					}

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = scale;
					Bitmap bm;
					try (FileInputStream in = new FileInputStream(profile.getWallpaperPath())) {
						bm = BitmapFactory.decodeStream(in, null, options);
					}
					if (bm != null) {

						double bmW = bm.getWidth();
						double bmH = bm.getHeight();

						try {
							if (winW <= 0.0 || winH <= 0.0 || bmW <= 0.0 || bmH <= 0.0) {
								profileManager.log("ERROR getting wallpaper dimensions " + winW + " " + winH + " " + bmW + " " + bmH);
							} else {
								// Bitmaps no larger than the target in both directions are set as
								// they are.
								if ((bmH > winH) || (bmW > winW)) {
									double newW = 0;
									double newH = 0;
									double diffW = 0;
									double diffH = 0;

									// Scales by the smaller ratio so the result covers the target,
									// then crops from the centre. Example: a 2000×1500 bitmap
									// against 960×800 has ratios 1.875 (height) and 2.083 (width),
									// so it is scaled to 1066×800 and cropped from x = 53.
									if ((bmH / winH) < (bmW / winW)) {
										newW = bmW / (bmH / winH);
										diffW = newW - winW;
										newH = winH;
										diffH = 0;
									} else {
										newW = winW;
										diffW = 0;
										newH = bmH / (bmW / winW);
										diffH = newH - winH;
									}

									diffW /= 2.0;
									diffH /= 2.0;

									Bitmap bmAux = Bitmap.createScaledBitmap(bm, (int) newW, (int) newH, false);
									// Each replaced bitmap is recycled at once; the final bm is
									// recycled after setBitmap.
									bm.recycle();
									bm = Bitmap.createBitmap(bmAux,
											(int) diffW, (int) diffH, (int) winW, (int) winH);
									bmAux.recycle();
								}
								WallpaperManager wm = WallpaperManager.getInstance(this);
								wm.setBitmap(bm);
							}
						} catch (Exception e) {
							profileManager.log("ERROR 347:" + e.getMessage() + " getting wallpaper dimensions " + winW + " " + winH + " " + bmW + " " + bmH);
						}

						bm.recycle();
					}
				} catch (Exception e) {
					profileManager.log("ERROR 353:" + e.getMessage());
				}	
			}

			// Volume settings
			if (profile.hasVolume(2)) {
				int newCallVolume = profile.getVolumeLevel(2);
				if (newCallVolume > 100) newCallVolume = 100;
				try {
					if (newCallVolume < 0) newCallVolume = 0;
					int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
					audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (int) newCallVolume * max / 100, 0);
				} catch (Exception e) {
					profileManager.log("ERROR 328:" + e.getMessage());
				}
			}

			if (profile.hasVolume(0)) {
				int newMediaVolume = profile.getVolumeLevel(0);
				if (newMediaVolume > 100) newMediaVolume = 100;
				try {
					if (newMediaVolume < 0) newMediaVolume = 0;
					int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) newMediaVolume * max / 100, 0);
				} catch (Exception e) {
					profileManager.log("ERROR 339:" + e.getMessage());
				}
			}

			if (profile.hasVolume(4)) {
				int newSystemVolume = profile.getVolumeLevel(4);
				if (newSystemVolume > 100) newSystemVolume = 100;
				try {
					if (newSystemVolume < 0) newSystemVolume = 0;
					int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
					audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, (int) newSystemVolume * max / 100, 0);
				} catch (Exception e) {
					profileManager.log("ERROR 336:" + e.getMessage());
				}
			}

			if (profile.hasVolume(5)) {
				int newAlarmVolume = profile.getVolumeLevel(5);
				if (newAlarmVolume > 100) newAlarmVolume = 100;
				try {
					if (newAlarmVolume < 0) newAlarmVolume = 0;
					int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
					audioManager.setStreamVolume(AudioManager.STREAM_ALARM, (int) newAlarmVolume * max / 100, 0);
				} catch (Exception e) {
					profileManager.log("ERROR 338:" + e.getMessage());
				}
			}
			// Sound/Vibrate settings
			boolean skipLegacySoundCode = false;
			// From API 14, when canWriteSettings is false, only SoundModeSetter runs, with the
			// ring mode and ring volume (-1 for none). All notification handling is then skipped.
			if (Build.VERSION.SDK_INT >= 14) {
				if (profileManager.canWriteSettings())
					skipLegacySoundCode = false;
				else
					skipLegacySoundCode = true;
			}
			if (skipLegacySoundCode) {
				if (Build.VERSION.SDK_INT >= 14) {
					int ringMode = profile.getModeSetting(0);
					int ringVolume = -1;
					if (profile.hasVolume(1)) {
						ringVolume = profile.getVolumeLevel(1);
					}
					if (ringMode != 0 || profile.hasVolume(1)) {
						new SoundModeSetter(this).apply(ringMode, ringVolume);
					}
				}
			} else {
				// Notification volume follows ring volume unless the profile separates them; the
				// system flag is written only when it differs.
				boolean useRingVolume = !profile.isNotifyVolumeSeparate();
				if (useRingVolume != (Settings.System.getInt(getContentResolver(), Settings.System.NOTIFICATIONS_USE_RING_VOLUME, 1) == 1)) { // synch notifications with ringing volume
					Settings.System.putInt(getContentResolver(), Settings.System.NOTIFICATIONS_USE_RING_VOLUME, useRingVolume ? 1 : 0);
				}
				// Ring volume is not set for vibrate (3) or silent (4), because those modes set it
				// to 0 below.
				if (profile.hasVolume(1) && profile.getModeSetting(0) != 3 && profile.getModeSetting(0) != 4) {
					setRingVolume(profile.getVolumeLevel(1));
				}
				if (!useRingVolume && profile.hasVolume(3) && profile.getModeSetting(1) != 3 && profile.getModeSetting(1) != 4) {
					setNotificationVolume(profile.getVolumeLevel(3));
				}
				switch (profile.getModeSetting(0)) {
					case 1:
					case 2:
						// Returning to a ringing mode without a profile volume restores the saved
						// ringer_volume, default 80; a saved 0 also becomes 80.
						if ((getRingerState() == 3 || getRingerState() == 4) && !profile.hasVolume(1)) {
							int lastRingVolume = prefs.getInt("ringer_volume", 80);
							setRingVolume(lastRingVolume == 0 ? 80 : lastRingVolume);
						}
						setRingerMode(profile.getModeSetting(0));
						break;

					case 3:
					case 4:
						// Leaving a ringing state saves the current percent first, so the restore
						// above has a value to use.
						if (getRingerState() == 1 || getRingerState() == 2) {
							editor.putInt("ringer_volume", getRingVolumePercent());
							EditorUtil.commit(editor);
						}
						setRingVolume(0);
						if (profile.getModeSetting(0) == 3) {
							setRingerMode(2);
						} else {
							setRingerMode(1);
						}
						break;
				}

				// Called after the switch, so the profile mode is what remains set. For modes 3
				// and 4 this replaces the setRingerMode(2) or (1) made inside the switch.
				if (profile.getModeSetting(0) != 0) {
					setRingerMode(profile.getModeSetting(0));
				}

				if (!useRingVolume) {
					switch (profile.getModeSetting(1)) {
						case 1:
						case 2:
							// Notifications that return without their own volume take the
							// profile's ring volume if it has one. Otherwise they take the saved
							// notify_volume, default 80, with 0 also becoming 80.
							if ((getVibrateState() == 3 || getVibrateState() == 4)
									&& !profile.hasVolume(3)) {
								if (profile.hasVolume(1)) {
									setNotificationVolume(profile.getVolumeLevel(1));
								} else {
									int lastNotificationVolume = prefs.getInt("notify_volume", 80);
									setNotificationVolume(lastNotificationVolume == 0 ? 80 : lastNotificationVolume);
								}
							}
							break;
						case 3:
						case 4:
							if (getVibrateState() == 1 || getVibrateState() == 2) {
								editor.putInt("notify_volume", getNotificationVolumePercent());
								EditorUtil.commit(editor);
							}
							setNotificationVolume(0);
							break;
					}
					if (profile.getModeSetting(1) != 0) {
						int notifyMode = profile.getModeSetting(1);
						// Notification vibrate is on for modes 2 and 3 and off for 1 and 4.
						int tmpVibrateType = AudioManager.VIBRATE_SETTING_OFF;
						switch (notifyMode) {
							case 1:
								tmpVibrateType = AudioManager.VIBRATE_SETTING_OFF;
								break;
							case 2:
								tmpVibrateType = AudioManager.VIBRATE_SETTING_ON;
								break;
							case 3:
								tmpVibrateType = AudioManager.VIBRATE_SETTING_ON;
								break;
							case 4:
								tmpVibrateType = AudioManager.VIBRATE_SETTING_OFF;
								break;
						}
						if (notifyMode != 0) {
							try {
								audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, tmpVibrateType);
							} catch (Exception e) {
								profileManager.log("ERROR 324:" + e.getMessage());
							}
						}
					}
				}
			}
			// Filters settings
			if (profile.hasFilters()) {
				ArrayList<Boolean> list = profile.getFilterStates();
				int len = list.size();
				byte[] b = new byte[len];
				// When the first flag is set, only b[0] is 1 and the rest stay 0; otherwise each
				// flag is copied. An empty list makes get(0) throw, which the outer handler
				// catches, skipping every later setting.
				if (list.get(0))
					b[0] = 1;
				else
					for (int i = 0; i < len; i++) {
						if (list.get(i)) {
							b[i] = 1;
						} else {
							b[i] = 0;
						}
					}
				ContentValues bval = new ContentValues();
				bval.put("enabled", b);
				// The update goes to one provider authority; on an exception the authority without
				// the trailing s is tried, and its failure is ignored.
				try {
					Uri update = Uri.parse("content://net.allenia.provider.callweavers/filters");
					getContentResolver().update(update , bval, null, null);
				} catch (Exception e) {
					try {
						Uri update = Uri.parse("content://net.allenia.provider.callweaver/filters");
						getContentResolver().update(update, bval, null, null);
					} catch (Exception e1) { }
				}
			}
			// Repeat alarms settings
			if (profile.getRepeatAlarmsMode()  != 0) {
				// repeatalarms is true for 2 and false for 1; 0 leaves it unchanged.
				editor.putBoolean("repeatalarms", (profile.getRepeatAlarmsMode() == 2));
				EditorUtil.commit(editor);
			}
			// Lock Screen settings
			try {
				// Lock screen mode 1 stores 1 and starts PhWeaverService. Any other non-zero mode
				// stores 0 and keeps the service running only if connservice or agendaservice is
				// enabled. Skipped on scheduled boots.
				if (profile.getLockScreenMode() != 0 && !bootSchedule) {
					Intent intent = new Intent(this, PhWeaverService.class);
					if (profile.getLockScreenMode() == 1) {
						editor.putInt("net.allenia.phoneweaver.PREFERENCE_LOCK_SCREEN", 1);
						EditorUtil.commit(editor);
						startService(intent);
					} else {
						editor.putInt("net.allenia.phoneweaver.PREFERENCE_LOCK_SCREEN", 0);
						EditorUtil.commit(editor);
						if (prefs.getBoolean("connservice", false) || prefs.getBoolean("agendaservice", false)) {
							startService(intent);
						} else {
							stopService(intent);
						}
					}
				}
			} catch (Exception e) {
				profileManager.log("ERROR 344:" + e.getMessage());
			}
			// Sync Settings
			try {
				int autoSync = profile.getSyncMode();
				if (autoSync != 0) {
					boolean mode = ContentResolver.getMasterSyncAutomatically();
					// Master sync is changed only when it differs from the profile: 2 turns it on,
					// 1 turns it off.
					if (!mode && autoSync == 2 || mode && autoSync == 1) {
						ContentResolver.setMasterSyncAutomatically(autoSync == 2);
					}
				}
			} catch (Exception e) {
				profileManager.log("ERROR 345:" + e.getMessage());
			}
			// Autorotate Settings
			int autorotate = profile.getAutoRotateMode();
			ContentResolver resolv = getContentResolver();
			if (autorotate != 0) {
				try {
					String str = Settings.System.getString(resolv, Settings.System.ACCELEROMETER_ROTATION);
					// A missing setting gives null here, and parseInt then throws; this is logged
					// as 354 and nothing is changed.
					int mode = Integer.parseInt(str);
					if (mode == 0 && autorotate == 2) {
						Settings.System.putString(resolv, Settings.System.ACCELEROMETER_ROTATION, "1");
					}
					if (mode != 0 && autorotate == 1) {
						Settings.System.putString(resolv, Settings.System.ACCELEROMETER_ROTATION, "0");
					}
				} catch (Exception e) {
					profileManager.log("ERROR 354:" + e.getMessage());
				}
			}
			// NFC/toggl Bluetooth Settings for SDK VERSION 8 or greater
			try {
				if (Build.VERSION.SDK_INT >= 8) {
					Context ctx = this.getApplicationContext();

					// Toggle Bluetooth if needed
					new SystemToggles();
					SystemToggles.init(ctx);
					// SystemToggles state 3 counts as on. isBluetoothOn has no leave-unchanged
					// value, so on API 8 and later Bluetooth is driven to the profile's flag
					// whenever this step runs.
					boolean btOn = SystemToggles.getBluetoothState() == 3;
					if (profile.isBluetoothOn() && !btOn) {
						SystemToggles.enableBluetooth();
						btOn = true;
					}
					if (!profile.isBluetoothOn() && btOn) {
						SystemToggles.disableBluetooth();
						btOn = false;
					}

					// Manage NFC
					boolean nfcOn = SystemToggles.getNfcState() == 2;
					// NFC state 2 counts as on. NFC is turned on only when isSyncOn is true and
					// Bluetooth is on, and turned off whenever isSyncOn is false.
					if (profile.isSyncOn() && btOn && !nfcOn) {
						SystemToggles.setNfcState(2);
					}
					if (!profile.isSyncOn() && nfcOn) {
						SystemToggles.setNfcState(1);
					}
				}
			} catch (Exception e) {
				profileManager.log("ERROR 346:" + e.getMessage());
			}

			// Check the Bluetooth toggle a second time
			try {
				// Repeats the Bluetooth check with a fresh init and a fresh state read.
				if (Build.VERSION.SDK_INT >= 8) {
					Context ctx = this.getApplicationContext();

					new SystemToggles();
					SystemToggles.init(ctx);
					boolean btOn = SystemToggles.getBluetoothState() == 3;
					if (profile.isBluetoothOn() && !btOn) {
						SystemToggles.enableBluetooth();
					}
					if (!profile.isBluetoothOn() && btOn) {
						SystemToggles.disableBluetooth();
					}
				}
			} catch (Exception e) {
				profileManager.log("ERROR 346_b:" + e.getMessage());
			}

			// Run the desired application
			if (profile.launchesApp()) {
				try {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					// Explicit component from the profile's package and class; a missing class is
					// logged with a shorter message.
					intent.setComponent(new ComponentName(profile.getAppPackage(), profile.getAppClass()));
					startActivity(intent);
				} catch (Exception e) {
					String msg = e.getMessage();
					if (msg.contains("Unable to find explicit activity class"))
						msg = "Tried to run inexistent program.";
					profileManager.log("ERROR 332:" + msg);
				}
			}
			// Restart the previous application
			if (previousRunningProfile != -1) {
				Profile p = ProfileManager.getProfile(previousRunningProfile);
				// The previous profile's app is stopped only if that profile launched an app and
				// asks for restart. From API 8, if the app is running, HOME is started first. Up
				// to 10 more 100 ms checks (about 1.1 s in all) then wait for it to stop before
				// killPackage.
				if (p.launchesApp() && p.isRestart()) {
					try {
						if (Build.VERSION.SDK_INT < 8) {
							ActivityManager actvityManager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
							actvityManager.restartPackage(p.getAppPackage());
						} else {
							new PackageRestarter();
							PackageRestarter.init(this);
							String runningPackage = p.getAppPackage();
							
							if (PackageRestarter.isRunning(runningPackage)) {
								Intent startMain = new Intent();
								startMain.setAction(Intent.ACTION_MAIN);
								startMain.addCategory(Intent.CATEGORY_HOME);
								startActivity(startMain);

								SystemClock.sleep(100);

								int tries = 0;
								while (tries < 10 && PackageRestarter.isRunning(runningPackage)) {
									SystemClock.sleep(100);
									tries++;
								}
							}
							PackageRestarter.killPackage(runningPackage);
						}
					} catch (Exception e) {
						profileManager.log("ERROR 333:" + e.getMessage());
					}
				}
			}
			// Ringtone settings
			if (profile.hasRingtone(0) && (!profile.getRingtoneUri(0).equals("") || Build.VERSION.SDK_INT >= 14)) {
				try {
					if (profile.getRingtoneUri(0).equals("")) {
						RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, null);
					} else {
						RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, Uri.parse(profile.getRingtoneUri(0)));
					}
				} catch (Exception e) {
					profileManager.log("ERROR 334:" + e.getMessage());
				}
			}
			if (profile.hasRingtone(1) && (profile.getRingtoneUri(1) != "" || Build.VERSION.SDK_INT >= 14)) {
				try {
					// Notification sound, index 1: an empty URI writes null, any other value is
					// parsed and set.
					if (profile.getRingtoneUri(1).equals("")) {
						RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, null);
					} else {
						RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, Uri.parse(profile.getRingtoneUri(1)));
					}
				} catch (Exception e) {
					profileManager.log("ERROR 335:" + e.getMessage());
				}
			}
		} catch (Exception e) {
			profileManager.log("ERROR 304-b:" + e.getMessage());
		}

		try {
			// Information about previous and actual profile
			if (previousRunningProfile != pp.getId()) {
				if (previousRunningProfile != -1) {
					Profile prv = ProfileManager.getProfile(previousRunningProfile);
					if (prv.getType() == 0) {
						if (!prv.isTimed() && !prv.isManual()) {
							editor.putInt("last_profile", previousRunningProfile);
						} else {
							if (!pp.isTimed() && !pp.isManual()) {
								editor.putBoolean("profile_timed", false);
							}
							pp.setTimed(false);
							prv.setTimed(false);
						}
					}
				} else {
					editor.putInt("last_profile", -1);
					if (!pp.isTimed() && !pp.isManual()) {
						editor.putBoolean("profile_timed", false);
					}
					pp.setTimed(false);
				}
			}
			// Stored so that the next activation reads it as previousRunningProfile.
			editor.putInt("running_profile", runningProfileId);
			// A locked profile leaves profile_locked set, and its own locked flag is cleared on
			// pp.
			if (pp.isLocked()) {
				editor.putBoolean("profile_locked", true);
				pp.setLocked(false);
			}
			// Commits every put made on this editor since its last commit, including last_profile
			// and profile_timed above.
			EditorUtil.commit(editor);

			// Preferences are committed first; message 42 is then posted to handler with a 100 ms
			// delay, after a further 100 ms sleep.
			SystemClock.sleep(100);
			Message message = handler.obtainMessage(42);
			handler.sendMessageDelayed(message, 100);

			// pp is stored after the flag changes made above (timed, locked, manual range).
			mixer.store(pp, false);

			// Widgets are told to refresh only after running_profile has been committed.
			Intent intentUpdateWidget = new Intent("net.allenia.intent.action.INTENT_UPDATE_WIDGET");
			sendBroadcast(intentUpdateWidget);

			profileManager.log("END ******************");
		} catch (Exception e) {
			profileManager.log("ERROR 304-c:" + e.getMessage());
		}
	}


	/**
	 * Static: shared by every Hardware instance and replaced in each onCreate. findProfileId,
	 * getProfile and isTimeProfile are class calls and do not go through this instance.
	 */
	static ProfileManager profileManager;
	/**
	 * ProfileHandler built in onCreate; it receives message 42 at the end of activateProfile.
	 */
	private Handler handler;
}
