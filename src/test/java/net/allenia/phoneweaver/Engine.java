/*
 * A test helper that drives the app under Robolectric. It launches HardwareManager with a profile
 * intent, replays the activities the app queued, and finds or fires alarms by their action. After
 * each launch or send it idles the main looper, so work posted there finishes before the test
 * checks results.
 */
package net.allenia.phoneweaver;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import net.allenia.phoneweaver.logic.HardwareManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** Runs what the app hands to the platform: the activities it starts and the alarms it sets. */
public final class Engine {
	private Engine() {
	}

	/** Applies a profile through HardwareManager, as a tap on the main list does. */
	public static void activate(int id) {
		Intent intent = new Intent("net.allenia.intent.action.INTENT_ACTIVATE_PROFILE");
		intent.putExtra("net.allenia.phoneweaver.ProfileID", id);
		intent.putExtra("net.allenia.phoneweaver.SourceID", "Source TEST");
		// Only create is run on the activity.
		Robolectric.buildActivity(HardwareManager.class, intent).create();
		ShadowLooper.idleMainLooper();
	}

	/** Starts every HardwareManager the app asked for, in order, and returns the last profile id. */
	public static int runStartedActivities() {
		ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		// -100 is returned when no HardwareManager start was queued, and it is also the default
		// when an intent has no profile id.
		int id = -100;
		ShadowLooper.idleMainLooper();
		// Reading a started activity consumes it, so a later call sees only new ones.
		// HardwareManager starts queued during the loop are picked up in the same loop, and other
		// activities are dropped without running.
		for (Intent next = app.getNextStartedActivity(); next != null; next = app.getNextStartedActivity()) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(HardwareManager.class.getName())) {
				id = next.getIntExtra("net.allenia.phoneweaver.ProfileID", -100);
				Robolectric.buildActivity(HardwareManager.class, next).create();
				ShadowLooper.idleMainLooper();
			}
		}
		return id;
	}

	/** The alarm the app set for the given action, or null. */
	public static ShadowAlarmManager.ScheduledAlarm alarmFor(String action) {
		Application context = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) context.getSystemService(Application.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (action.equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getAction()))
				return alarm;
		return null;
	}

	/** Fires the alarm the app set for the given action, as the alarm manager would. */
	public static void fireAlarm(String action) throws Exception {
		ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(action);
		if (alarm == null)
			throw new AssertionError("no alarm for " + action);
		// send delivers the PendingIntent at once without advancing the clock.
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
	}
}
