/*
 * Handles broadcasts from NFC, docking, Bluetooth, location, time changes, boot, telephony,
 * messaging and the app's own timers, and turns them into profile-activation requests. Each
 * onReceive installs CrashReporter, takes a new partial wake lock and creates a fresh
 * ProfileManager and Logger, then picks a branch by action. Connection-type events first store
 * their state in default SharedPreferences, then call activateConnProfile, so the stored values
 * are written before the request goes out. Scheduling events call startActivation with fixed
 * profile IDs, and every branch, including the final else, ends by releasing the wake lock it
 * acquired.
 */
package net.allenia.phoneweaver;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Date;
import java.util.TimeZone;

import net.allenia.phoneweaver.util.CrashReporter;
import net.allenia.phoneweaver.util.EditorCompat;
import net.allenia.phoneweaver.util.Logger;
import net.allenia.phoneweaver.hardware.AnswerCallController;
import net.allenia.phoneweaver.hardware.RepeatNotifier;
import net.allenia.phoneweaver.logic.HardwareManager;
import net.allenia.phoneweaver.logic.Profile;
import net.allenia.phoneweaver.logic.ProfileIntentSender;
import net.allenia.phoneweaver.logic.ProfileManager;
import net.allenia.phoneweaver.logic.ProfileSwitcher;

/**
 * Receives event intents from various sources (timers, phone, sensors, boot
 * etc.)
 */
public class GenericReceiver extends BroadcastReceiver {

	/**
	 * Static and replaced by a new lock on each onReceive; each branch releases the lock taken in
	 * the same call before returning.
	 */
	private static PowerManager.WakeLock wakeLock = null;
	/**
	 * Fetched lazily in the location-refresh branch and then reused by later broadcasts because it
	 * is static.
	 */
	static LocationManager locationManager = null;
	/**
	 * Overwritten with the receiving context on every broadcast and used to build the Logger.
	 */
	static Context appContext = null;
	private static ProfileManager profileManager = null;
	protected LocationListener locationListener = new LocationUpdateListener(
			this);
	private Logger log;

	/**
	 * Sends the connection-profile action with profile ID -2 and an empty extra; the NFC, dock and
	 * Bluetooth branches all go through this one call.
	 */
	private void activateConnProfile(final Context context) {
		startActivation(context,
				"net.allenia.intent.action.INTENT_ACTIVATE_CONN_PROFILE",
				-2, "");
	}

	/**
	 * Every request from this class is labelled "Source RECEIVER", except the ProfileSwitcher path
	 * in onReceive, which passes the intent's own source.
	 */
	final void startActivation(final Context context, final String action,
			final int profileID, final String extra) {
		new ProfileIntentSender(context).sendIntent(action, "Source RECEIVER", profileID, extra);
	}

	@Override
	@SuppressLint("NewApi")
	public void onReceive(final Context context, final Intent intent) {

		// install the app's handler for uncaught exceptions
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(context));

		PowerManager powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"PhoneWeaverGenericReceiver");

		// Acquired with no timeout, so the lock is held until the matching release at the end of
		// the chosen branch.
		wakeLock.acquire();

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		final Editor prefsEditor = prefs.edit();
		// A fresh ProfileManager per broadcast; profiles are loaded only in the Bluetooth-state
		// branch, which calls loadProfiles before getProfile.
		profileManager = new ProfileManager(context);

		appContext = context;
		final String action = intent.getAction();
		log = new Logger(appContext);
		log.log("Received: " + action);

		if ("net.allenia.intent.action.NFC_TAG_DETECTED".equals(action)) {
			Log.d("PhoneWeaver", action);
			prefsEditor.putString("nfc_id", intent.getStringExtra("EXTRA_TAG_ID"));
			EditorCompat.apply(prefsEditor);
			activateConnProfile(context);
			wakeLock.release();
		} else if ("android.intent.action.DOCK_EVENT".equals(action)) {
			// A missing dock-state extra counts as undocked, which clears both dock flags.
			final int dockState = intent.getIntExtra(
					Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
			// Car and desk docking each set only their own flag; both flags go false only on an
			// undocked event, so desk followed by car without an undock leaves both true.
			if (dockState == Intent.EXTRA_DOCK_STATE_CAR) {
				prefsEditor.putBoolean("car_docked", true);
			}
			if (dockState == Intent.EXTRA_DOCK_STATE_DESK
					|| dockState == Intent.EXTRA_DOCK_STATE_HE_DESK
					|| dockState == Intent.EXTRA_DOCK_STATE_LE_DESK) {
				prefsEditor.putBoolean("desk_docked", true);
			}
			if (dockState == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
				prefsEditor.putBoolean("car_docked", false);
				prefsEditor.putBoolean("desk_docked", false);
			}
			EditorCompat.apply(prefsEditor);
			activateConnProfile(context);
			wakeLock.release();
		} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
			final Parcelable parcelableExtra = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Stores the connected device's address as the current headset; the cast expects
			// EXTRA_DEVICE to hold a BluetoothDevice.
			prefsEditor.putString("bt_headset", ((BluetoothDevice) parcelableExtra).getAddress());
			EditorCompat.apply(prefsEditor);
			activateConnProfile(context);
			wakeLock.release();
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			// An empty string marks that no headset is connected.
			prefsEditor.putString("bt_headset", "");
			EditorCompat.apply(prefsEditor);
			activateConnProfile(context);
			wakeLock.release();
		} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// A running_profile value of -1 means no profile is running, and the whole check is
			// skipped.
			final int pid = prefs.getInt("running_profile", -1);
			if (pid != -1) {
				profileManager.loadProfiles();
				final Profile profile = profileManager.getProfile(pid);
				// Acts only for a type-4 profile that uses Bluetooth mode 2 or 4, or has a nonzero
				// headset state.
				if (profile.getType() == 4
						&& (profile.getBluetoothMode() == 2
								|| profile.getBluetoothMode() == 4 || profile
								.getHeadsetState() != 0)) {
					// A missing EXTRA_STATE defaults to STATE_ON, which does not match
					// STATE_TURNING_OFF, so only an actual turning-off event clears the headset
					// and reactivates.
					if (intent.getIntExtra(
							BluetoothAdapter.EXTRA_STATE,
							BluetoothAdapter.STATE_ON) == BluetoothAdapter.STATE_TURNING_OFF) {
						prefsEditor.putString("bt_headset", "");
						EditorCompat.apply(prefsEditor);
						activateConnProfile(context);
					}
				}
			}
			wakeLock.release();
		} else if ("net.allenia.intent.action.INTENT_AGENDA_EVENT".equals(action)) {
			// Agenda events always send profile ID 0 with an empty extra.
			startActivation(context,
					"net.allenia.intent.action.INTENT_ACTIVATE_AGENDA_PROFILE",
					0, "");
			wakeLock.release();
		} else if ("net.allenia.intent.action.INTENT_ACTIVATE_TIME_PROFILE"
				.equals(action)
				|| "net.allenia.intent.action.INTENT_ACTIVATE_PROFILE"
						.equals(action)
				|| "net.allenia.intent.action.INTENT_ACTIVATE_AUTO_PROFILE"
						.equals(action)) {

			// -2 is the default when the intent carries no ProfileID extra, and that case is
			// handled by the ProfileSwitcher branch below.
			final int profileId = intent.getIntExtra(
					"net.allenia.phoneweaver.ProfileID", -2);
			String sourceID = intent
					.getStringExtra("net.allenia.phoneweaver.SourceID");
			// A missing or empty source becomes "Source RECEIVER", matching the label
			// startActivation uses.
			if (sourceID == null || sourceID.equals("")) {
				sourceID = "Source RECEIVER";
			}
			// With no explicit profile, ProfileSwitcher handles the request in this process under
			// the generic activate action, whichever of the three actions arrived.
			if (profileId == -2) {
				final ProfileSwitcher switcher = new ProfileSwitcher(context);
				switcher.onIntentAction(
						"net.allenia.intent.action.INTENT_ACTIVATE_PROFILE",
						sourceID, -2, "");
			} else if ("net.allenia.intent.action.INTENT_ACTIVATE_TIME_PROFILE"
					.equals(action)) {
				startActivation(
						context,
						"net.allenia.intent.action.INTENT_ACTIVATE_TIME_PROFILE",
						profileId, "");
			} else {
				// Explicit manual or auto activation starts HardwareManager directly as an
				// activity and marks it manual; NEW_TASK is needed because a receiver context has
				// no activity task to launch into.
				final Intent activateIntent = new Intent(context,
						HardwareManager.class);
				activateIntent.setAction("net.allenia.intent.action.INTENT_ACTIVATE_PROFILE");
				activateIntent.putExtra("net.allenia.phoneweaver.ProfileID", profileId);
				activateIntent.putExtra("net.allenia.phoneweaver.ProfileTypeManual",
						true);
				activateIntent.putExtra("net.allenia.phoneweaver.SourceID", sourceID);
				activateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				context.startActivity(activateIntent);
			}
			wakeLock.release();
		} else if ("net.allenia.intent.action.INTENT_LOCATION_REFRESH"
				.equals(action)) {
			final String locationMode = prefs.getString(
					"alternate_location", "0");

			// The mode is stored as a string and parsed, so a non-numeric value throws
			// NumberFormatException; mode "2" skips the fix request and triggers the location
			// profile at once with an empty extra.
			if (Integer.parseInt(locationMode) != 2) {
				if (locationManager == null)
					locationManager = (LocationManager) context
							.getSystemService(Context.LOCATION_SERVICE);
				// Requests one coarse fix, delivered back to this receiver as
				// INTENT_LOCATION_ALERT with an empty LocationName.
				final Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);

				final Intent alertIntent = new Intent(context,
						GenericReceiver.class);
				alertIntent
						.setAction("net.allenia.intent.action.INTENT_LOCATION_ALERT");
				alertIntent.putExtra("net.allenia.phoneweaver.LocationName", "");
				// Request code 1 with FLAG_ONE_SHOT gives a pending intent that can be sent only
				// once, matching the single update.
				final PendingIntent pIntent = PendingIntent.getBroadcast(
						context, 1, alertIntent,
						PendingIntent.FLAG_ONE_SHOT);
				locationManager.requestSingleUpdate(criteria, pIntent);
			} else {
				startActivation(
						context,
						"net.allenia.intent.action.INTENT_ACTIVATE_LOCATION_PROFILE",
						0, "");
			}
			wakeLock.release();
		} else if ("net.allenia.intent.action.INTENT_LOCATION_ALERT"
				.equals(action)) {
			final String locationName = intent
					.getStringExtra("net.allenia.phoneweaver.LocationName");
			final Boolean entering = intent.getBooleanExtra(
					LocationManager.KEY_PROXIMITY_ENTERING, false);
			String locationValue;
			// A null name yields an empty extra; any other name gets a T (entering) or F prefix,
			// e.g. "Home" while entering gives "THome". A single-update reply carries "" and no
			// proximity flag, so it gives "F".
			if (locationName == null) {
				locationValue = "";
			} else {
				log.log(" Location " + locationName + " " + entering);
				if (entering) {
					locationValue = "T" + locationName;
				} else {
					locationValue = "F" + locationName;
				}
			}
			startActivation(
					context,
					"net.allenia.intent.action.INTENT_ACTIVATE_LOCATION_PROFILE",
					0, locationValue);
			wakeLock.release();
		} else if ("net.allenia.intent.action.INTENT_DAILY_SCHEDULE"
				.equals(action)) {
			// Daily-schedule events send profile ID -3 with the same action name.
			startActivation(context,
					"net.allenia.intent.action.INTENT_DAILY_SCHEDULE",
					-3, "");
			wakeLock.release();
		} else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)
				|| Intent.ACTION_TIME_CHANGED.equals(action)) {
			if (prefs.getBoolean("timezone_control", true)) {
				// getRawOffset excludes DST, so the DST flag is tracked separately, and a change
				// in either one triggers a reschedule.
				final int newTimezone = TimeZone.getDefault().getRawOffset();
				final boolean newDST = TimeZone.getDefault().inDaylightTime(
						new Date());
				// The stored defaults are 0 and false, so on a first run in a zone with a nonzero
				// offset or active DST this branch fires once and saves the current values.
				if (prefs.getInt("timezone", 0) != newTimezone
						|| prefs.getBoolean("dst", false) != newDST) {
					// Offsets are milliseconds, so dividing by 3600000 logs whole hours; integer
					// division turns +5:30 (19800000) into 5, which affects only the log text.
					log.log(" Timezone changed from "
							+ prefs.getInt("timezone", 0) / 3600000 + " to "
							+ newTimezone / 3600000);
					log.log(" DST changed from  "
							+ prefs.getBoolean("dst", false) + " to " + newDST);
					prefsEditor.putInt("timezone", newTimezone);
					prefsEditor.putBoolean("dst", newDST);
					EditorCompat.apply(prefsEditor);
					startActivation(context,
							"net.allenia.intent.action.INTENT_BOOT_SCHEDULE",
							-2, "");
				}
			}
			wakeLock.release();
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			// Boot sends the same schedule action and -2 ID as a time-zone change.
			startActivation(context,
					"net.allenia.intent.action.INTENT_BOOT_SCHEDULE",
					-2, "");
			wakeLock.release();
		} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
			final String callState = intent
					.getStringExtra(TelephonyManager.EXTRA_STATE);
			// getStringExtra returns null if EXTRA_STATE is missing, and the equals call then
			// throws.
			if (callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				// Speaker mode 2 turns the speaker on when a call goes off hook and off again when
				// the phone returns to idle.
				if (prefs.getInt("speakermode", 1) == 2) {
					final AudioManager audioManager = (AudioManager) context
							.getSystemService(Context.AUDIO_SERVICE);
					audioManager.setSpeakerphoneOn(true);
				}
			}
			if (callState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				if (prefs.getInt("speakermode", 1) == 2) {
					final AudioManager audioManager = (AudioManager) context
							.getSystemService(Context.AUDIO_SERVICE);
					audioManager.setSpeakerphoneOn(false);
				}
				if (prefs.getBoolean("repeatalarms", false)) {
					final RepeatNotifier notifier = new RepeatNotifier();
					// Waits one second before reading the missed-call count; this blocks the
					// thread running onReceive for that time.
					SystemClock.sleep(1000);
					final int missedcalls = notifier.getMissedCallCount(context);
					log.log("Receiver: Missed call detected number = "
							+ Integer.toString(missedcalls));
					// Repeating starts only when the count is exactly 1, so a second or later
					// missed call does not start another repeat.
					if (missedcalls == 1) {
						notifier.startRepeat(0, context);
					}
				}
			}
			if (callState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				if (prefs.getInt("answermode", 1) == 2) {
					// With answer mode 2, the receiver blocks for three seconds while the phone
					// rings before it launches AnswerCallController.
					SystemClock.sleep(3000);// wait 3 seconds after ringing
											// starts
					Intent i;
					i = new Intent(context, AnswerCallController.class);
					// for activity coming from the broadcast receiver we need
					// to add the Intent.FLAG_ACTIVITY_NEW_TASK
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					context.startActivity(i);
				}
			}

			wakeLock.release();
		} else if ("android.provider.Telephony.SMS_RECEIVED".equals(action)
				|| "android.provider.Telephony.WAP_PUSH_RECEIVED"
						.equals(action)) {
			if (prefs.getBoolean("repeatalarms", false)) {
				final RepeatNotifier notifier = new RepeatNotifier();
				SystemClock.sleep(1000);
				int newSms = 0;
				// SMS and WAP push both read getUnreadMessageCount but start repeat type 1 or 2
				// respectively, and only when the count is exactly 1.
				if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
					newSms = notifier.getUnreadMessageCount(context);
					if (newSms == 1) {
						notifier.startRepeat(1, context);
					}
				} else {
					newSms = notifier.getUnreadMessageCount(context);
					if (newSms == 1) {
						notifier.startRepeat(2, context);
					}
				}
			}
			wakeLock.release();
		} else if ("net.allenia.intent.action.INTENT_REPEAT_ALARM".equals(action)) {
			if (prefs.getBoolean("repeatalarms", false)) {
				// A missing alarmtype is passed to repeatAlarm as -1.
				final int alarmType = intent.getIntExtra("alarmtype", -1);
				final RepeatNotifier notifier = new RepeatNotifier();
				notifier.repeatAlarm(alarmType, context);
			}
			wakeLock.release();
		} else {
			// Unhandled actions do nothing but still release the lock taken at the top.
			wakeLock.release();
		}
	}
}
