/*
 * Checks the automatic switches: a headset, a bluetooth device, a wifi network, power, dock and
 * battery rules, calendar meetings, missed-call repeats, auto-answer and the end of the trial.
 * Before each test a connection profile with id 5 that waits for a headset is added and saved. A
 * test usually applies a starting profile with activate, sends the system broadcast, then calls
 * Engine.runStartedActivities, which returns the id of the profile applied or -100 when none was.
 * Any service a test started is destroyed after it.
 */
package net.allenia.phoneweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import net.allenia.phoneweaver.hardware.AnswerCallController;
import net.allenia.phoneweaver.logic.Profile;
import net.allenia.phoneweaver.logic.ProfileManager;
import net.allenia.phoneweaver.logic.ProfileSwitcher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TriggersTest.AnsweringTelecom.class)
public class TriggersTest {
	/** The telecom service, recording that the ringing call was answered. */
	@Implements(TelecomManager.class)
	public static class AnsweringTelecom extends ShadowTelecomManager {
		static boolean answered;

		@Implementation
		protected void acceptRingingCall() {
			answered = true;
		}
	}

	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	private ProfileManager manager;
	private Profile headset;
	private ServiceController<PhWeaverService> service;

	@Before
	public void aHeadsetProfile() throws Exception {
		TestClock.setLocalTime(12, 0);
		manager = new ProfileManager(context);
		manager.refresh(true);
		// Added after the five starter profiles, the new profile gets id 5, the value the later
		// switches are checked against.
		manager.addProfile("Headset");
		headset = manager.getProfile(5);
		// Type 4 with headset state 3 makes the profile wait for a plugged headset; after saving,
		// listen_headset reads true, as the first test checks.
		headset.setType(4);
		headset.setHeadsetState(3);
		manager.saveState();
	}

	@After
	public void stopService() {
		// Destroys the service a test started so it does not outlive that test; the field is null
		// when none was started.
		if (service != null)
			service.destroy();
	}

	private void activate(int id) {
		// Goes through the same handler the activation broadcast uses, tagged with a source label,
		// then applies whatever activity that call started.
		new ProfileSwitcher(context).onIntentAction("net.allenia.intent.action.INTENT_ACTIVATE_PROFILE", "Source TEST", id, "");
		Engine.runStartedActivities();
	}

	/** The service the saved connection profile started, listening for the headset. */
	private int plugHeadset() {
		Intent service = Shadows.shadowOf(context).getNextStartedService();
		assertEquals(PhWeaverService.class.getName(), service.getComponent().getClassName());
		// startCommand(0, 1) delivers the saved start intent with no flags and start id 1, so the
		// service is running before the plug broadcast is sent.
		this.service = Robolectric.buildService(PhWeaverService.class, service).create().startCommand(0, 1);
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// Returns the id of the profile that the plug applied, or -100 when nothing was applied.
		return Engine.runStartedActivities();
	}

	@Test
	public void pluggingAHeadsetSwitchesToTheProfileThatWaitsForIt() {
		assertTrue(prefs.getBoolean("listen_headset", false));
		// Night runs first, so the switch to 5 is a real change.
		activate(2);
		assertEquals(5, plugHeadset());
		assertEquals(5, prefs.getInt("running_profile", -1));
		assertTrue(prefs.getBoolean("wired_headset", false));
	}

	@Test
	public void aConnectionProfileOverridesAManualOneOnlyWhenAllowed() {
		activate(3);
		// Car was chosen by hand, so plugging applies nothing and Car keeps running.
		assertEquals(-100, plugHeadset());
		assertEquals(3, prefs.getInt("running_profile", -1));
		// Overriding is allowed on the in-memory profile, and unplugging then plugging again gives
		// the service a fresh event to act on.
		headset.setCanOverride(true);
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		assertEquals(5, Engine.runStartedActivities());
	}

	@Test
	public void withTheLockScreenKeptOffTheServiceWatchesTheScreenGoOffAfterEachStart() {
		prefs.edit().putInt("net.allenia.phoneweaver.PREFERENCE_LOCK_SCREEN", 1).commit();
		// Two rounds of create, start and destroy must each leave exactly one screen-off receiver,
		// so none is lost and none is doubled across restarts.
		for (int start = 0; start < 2; start++) {
			service = Robolectric.buildService(PhWeaverService.class).create().startCommand(0, 1);
			assertEquals(1, Shadows.shadowOf(context).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
			service.destroy();
		}
		// The service is already destroyed, so the @After step must not destroy it again.
		service = null;
	}

	@Test
	public void anIncomingCallIsAnsweredWhileAnAutoAnswerProfileRuns() {
		// Sets answer mode 2 on Car; activating Car copies the mode to the answermode preference.
		manager.getProfile(3).setAnswerMode(2);
		activate(3);
		assertEquals(2, prefs.getInt("answermode", 1));
		// Reset first because the flag is static and outlives earlier tests.
		AnsweringTelecom.answered = false;
		context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		ShadowLooper.idleMainLooper();
		// The ringing state makes the app start AnswerCallController, and creating that activity
		// is what calls acceptRingingCall.
		Intent answer = Shadows.shadowOf(context).getNextStartedActivity();
		assertEquals(AnswerCallController.class.getName(), answer.getComponent().getClassName());
		Robolectric.buildActivity(AnswerCallController.class, answer).create();
		assertTrue(AnsweringTelecom.answered);
	}

	@Test
	public void afterTheTrialNoAutomaticSwitchRunsUntilThePurchase() {
		// the trial ended six days ago and the main screen was not opened since
		prefs.edit().putLong("trial_start", System.currentTimeMillis() - 20L * 24 * 3600 * 1000).commit();
		// Addressed to GenericReceiver with ProfileID -2, so the automatic choice runs without the
		// main screen.
		Intent auto = new Intent("net.allenia.intent.action.INTENT_ACTIVATE_AUTO_PROFILE").setClass(context, GenericReceiver.class)
				.putExtra("net.allenia.phoneweaver.ProfileID", -2);
		context.sendBroadcast(auto);
		// After the trial nothing is applied, and a notification carrying the expired text appears
		// instead.
		assertEquals(-100, Engine.runStartedActivities());
		NotificationManager nm = (NotificationManager) context.getSystemService(Application.NOTIFICATION_SERVICE);
		Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
		assertEquals(context.getString(net.allenia.store.phoneweaver.R.string.expired), n.tickerText.toString());
		prefs.edit().putBoolean("registered", false).commit();
		context.sendBroadcast(auto);
		// Once registered has been written, the same broadcast applies profile 1, Day.
		assertEquals(1, Engine.runStartedActivities());
	}

	@Test
	public void connectingTheChosenBluetoothDeviceSwitchesToItsProfile() throws Exception {
		// The headset trigger is cleared, so only the bluetooth rule decides: mode 2 with one
		// chosen address.
		headset.setHeadsetState(0);
		headset.setBluetoothMode(2);
		headset.addBluetoothDevice("00:11:22:AA:BB:CC");
		activate(1);
		android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
		// A device whose address ends in DD must not trigger; new Intent(other) keeps the action
		// and only swaps the device.
		Intent other = new Intent(android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED)
				.putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:AA:BB:DD"));
		context.sendBroadcast(other);
		assertEquals(-100, Engine.runStartedActivities());
		context.sendBroadcast(new Intent(other).putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE,
				adapter.getRemoteDevice("00:11:22:AA:BB:CC")));
		assertEquals(5, Engine.runStartedActivities());
		context.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED));
		// Disconnecting returns to profile 1, the one active before the switch.
		assertEquals(1, Engine.runStartedActivities());
	}

	/** Delivers the repeat alarm, which is then no longer set; tells whether it was set again. */
	private boolean repeatAgain() throws Exception {
		String repeat = "net.allenia.intent.action.INTENT_REPEAT_ALARM";
		// The alarm is cancelled before its operation is sent, so the check afterwards sees only
		// an alarm that the delivery set again.
		android.app.PendingIntent operation = Engine.alarmFor(repeat).operation;
		((android.app.AlarmManager) context.getSystemService(Application.ALARM_SERVICE)).cancel(operation);
		operation.send();
		ShadowLooper.idleMainLooper();
		return Engine.alarmFor(repeat) != null;
	}

	@Test
	public void aMissedCallSoundsAgainUntilItIsSeen() throws Exception {
		// Registered under the call_log authority; CallLog.Calls.CONTENT_URI has calls as its
		// first segment, so rows land in a calls table.
		FakeProvider calls = Robolectric.setupContentProvider(FakeProvider.class, "call_log");
		android.content.ContentValues missed = new android.content.ContentValues();
		missed.put(android.provider.CallLog.Calls.TYPE, android.provider.CallLog.Calls.MISSED_TYPE);
		missed.put(android.provider.CallLog.Calls.NEW, 1);
		calls.insert(android.provider.CallLog.Calls.CONTENT_URI, missed);
		// Sets repeat alarms mode 2 on Car; once Car is active, repeatalarms reads true.
		manager.getProfile(3).setRepeatAlarms(2);
		activate(3);
		assertTrue(prefs.getBoolean("repeatalarms", false));
		// A call ending in the idle state while the log holds a new missed call sets the repeat
		// alarm.
		context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		ShadowLooper.idleMainLooper();
		assertTrue(repeatAgain());
		android.content.ContentValues seen = new android.content.ContentValues();
		seen.put(android.provider.CallLog.Calls.NEW, 0);
		// A null selection marks every row as seen, so the next delivery finds no new missed call
		// and sets nothing.
		calls.update(android.provider.CallLog.Calls.CONTENT_URI, seen, null, null);
		assertEquals(false, repeatAgain());
	}

	@Test
	public void aMeetingInTheCalendarSwitchesToTheAgendaProfileUntilItEnds() throws Exception {
		FakeProvider calendar = Robolectric.setupContentProvider(FakeProvider.class, "com.android.calendar");
		android.content.ContentValues cal = new android.content.ContentValues();
		cal.put("_id", "1");
		cal.put("sync_events", "1");
		cal.put("calendar_displayName", "Work");
		cal.put("name", "me");
		calendar.insert(Uri.parse("content://com.android.calendar/calendars"), cal);
		long now = System.currentTimeMillis();
		android.content.ContentValues meeting = new android.content.ContentValues();
		meeting.put("_id", "7");
		meeting.put("title", "Weekly meeting");
		// The meeting began ten minutes ago and ends in thirty, so it is running now.
		meeting.put("begin", now - 600000);
		meeting.put("end", now + 1800000);
		meeting.put("eventLocation", "Room 2");
		meeting.put("allDay", "0");
		meeting.put("calendar_id", "1");
		meeting.put("availability", "0");
		calendar.insert(Uri.parse("content://com.android.calendar/instances"), meeting);
		Profile agenda = manager.getProfile(4);
		agenda.setType(3);
		agenda.setCalendarState(0);
		// Agenda profile 4 waits for events whose title contains meeting, while Day runs first.
		agenda.setCalendarSubject("meeting");
		activate(1);
		context.sendBroadcast(new Intent("net.allenia.intent.action.INTENT_AGENDA_EVENT"));
		assertEquals(4, Engine.runStartedActivities());
		// the next look at the calendar is when the meeting ends
		assertEquals(now + 1800000 + 1000, Engine.alarmFor("net.allenia.intent.action.INTENT_AGENDA_EVENT").triggerAtTime);
		// another subject does not match
		agenda.setCalendarSubject("lunch");
		assertEquals(-1, manager.getAgendaProfile(false));
	}

	@Test
	public void connectionRulesWifiPowerDockAndBattery() throws Exception {
		headset.setHeadsetState(0);
		headset.setWifiMode(2);
		headset.addWifiNetwork("home");
		// Wifi mode 2 with the network home: with no connection info set, nothing matches.
		assertEquals(-1, manager.getConnectionProfile(-1));
		android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
		Shadows.shadowOf(info).setSSID("home");
		Shadows.shadowOf(info).setNetworkId(3);
		// Once connected to home with network id 3, the profile matches and 5 comes back.
		Shadows.shadowOf((android.net.wifi.WifiManager) context.getSystemService(Application.WIFI_SERVICE)).setConnectionInfo(info);
		assertEquals(5, manager.getConnectionProfile(-1));
		// every trigger that is set must hold: here AC power too
		headset.setPowerState(3);
		// USB power does not meet power state 3, while AC does, as the next check shows.
		prefs.edit().putBoolean("ext_power", true).putInt("pluggedtype", android.os.BatteryManager.BATTERY_PLUGGED_USB).commit();
		assertEquals(-1, manager.getConnectionProfile(-1));
		prefs.edit().putInt("pluggedtype", android.os.BatteryManager.BATTERY_PLUGGED_AC).commit();
		assertEquals(5, manager.getConnectionProfile(-1));
		// Dock state 3 holds only once car_docked is true.
		headset.setDockState(3);
		assertEquals(-1, manager.getConnectionProfile(-1));
		prefs.edit().putBoolean("car_docked", true).commit();
		assertEquals(5, manager.getConnectionProfile(-1));
		// a battery level only counts on battery power
		headset.setPowerState(0);
		headset.setBatteryLevel(20);
		// Level 15 is below the profile's 20 but does not count on external power; with ext_power
		// false the profile matches.
		prefs.edit().putInt("batt_level", 15).commit();
		assertEquals(-1, manager.getConnectionProfile(-1));
		prefs.edit().putBoolean("ext_power", false).commit();
		assertEquals(5, manager.getConnectionProfile(-1));
		// and only during the time profiles it names
		headset.addTimeFilter("Night");
		// The argument is the running time profile: Day (1) fails the Night filter and Night (2)
		// passes it.
		assertEquals(-1, manager.getConnectionProfile(1));
		assertEquals(5, manager.getConnectionProfile(2));
	}
}
