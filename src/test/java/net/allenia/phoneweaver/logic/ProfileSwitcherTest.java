/*
 * Tests how ProfileSwitcher chooses between time-scheduled, timed, locked and manually chosen
 * profiles, and the notification an activation posts. The clock is pinned to 12:00 before each
 * manager is built. auto() sends the activate-profile intent for id -2 and returns what
 * Engine.runStartedActivities reports, which these tests read as the id of the profile started,
 * with -100 when none starts. manual() goes through Engine.activate, and Engine.fireAlarm fires an
 * alarm intent by action so a pending switch can run.
 */
package net.allenia.phoneweaver.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import net.allenia.icons.IconLoader;
import net.allenia.phoneweaver.Engine;
import net.allenia.phoneweaver.TestClock;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ProfileSwitcherTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	private ProfileManager manager;
	private int today;

	@Before
	public void freshInstall() {
		today = TestClock.setLocalTime(12, 0);
		manager = new ProfileManager(context);
		manager.refresh(true);
	}

	/**
	 * Id -2 with the MANUAL AUTO PROFILE source asks for the automatic choice rather than a named
	 * profile.
	 */
	private int auto() {
		new ProfileSwitcher(context).onIntentAction("net.allenia.intent.action.INTENT_ACTIVATE_PROFILE",
				"Source MANUAL AUTO PROFILE", -2, "");
		return Engine.runStartedActivities();
	}

	private void manual(int id) {
		Engine.activate(id);
	}

	@Test
	public void theAutomaticChoiceIsTheTimeProfileWhoseSlotStartedLast() throws Exception {
		Profile day = manager.getProfile(1), night = manager.getProfile(2);
		// Day's 11:00 and Night's 11:30 have both started by 12:00. Night started later, so the
		// automatic choice is 2.
		day.setDayActive(today, 2, true);
		day.setHour(2, 11);
		day.setMinute(2, 0);
		night.setDayActive(today, 3, true);
		night.setHour(3, 11);
		night.setMinute(3, 30);
		assertEquals(2, auto());
		assertEquals(2, prefs.getInt("running_profile", -1));
		night.setMinute(3, 1);
		night.setHour(3, 12);
		// Night's 12:01 is still to come: Day runs, and the time alarm is set for Night
		assertEquals(1, auto());
		// Firing the time-profile alarm runs the switch that was left pending for Night's 12:01.
		Engine.fireAlarm("net.allenia.intent.action.INTENT_ACTIVATE_TIME_PROFILE");
		assertEquals(2, Engine.runStartedActivities());
	}

	@Test
	public void yesterdaysLatestSlotStillRunsAfterMidnight() throws Exception {
		today = TestClock.setLocalTime(0, 30);
		// (today + 6) % 7 steps back one day with wraparound: day 0 gives 6.
		int yesterday = (today + 6) % 7;
		Profile day = manager.getProfile(1), night = manager.getProfile(2);
		// Clears these slots on every day, so only the slots set below compete.
		for (int d = 0; d < 7; d++) {
			day.setDayActive(d, 0, false);
			day.setDayActive(d, 1, false);
			night.setDayActive(d, 0, false);
		}
		day.setDayActive(yesterday, 0, true);
		day.setHour(0, 7);
		night.setDayActive(yesterday, 0, true);
		night.setHour(0, 23);
		night.setMinute(0, 30);
		// At 00:30 nothing today has started, so yesterday's slots count. Night's 23:30 started
		// after Day's 07:00, so Night is chosen.
		assertEquals(2, new ProfileSwitcher(context).findTimeProfile());
		// a slot today at 00:30 itself counts as started
		day.setDayActive(today, 1, true);
		day.setHour(1, 0);
		day.setMinute(1, 30);
		assertEquals(1, new ProfileSwitcher(context).findTimeProfile());
		// 00:31 is still to come at 00:30, so yesterday's Night wins again.
		day.setMinute(1, 31);
		assertEquals(2, new ProfileSwitcher(context).findTimeProfile());
	}

	@Test
	public void aTimedProfileRunsUntilItsAlarmThenThePreviousComesBack() throws Exception {
		// At 12:00 Day is the automatic choice, so it is the profile a timed switch must return
		// to.
		assertEquals(1, auto());
		Profile mute = manager.getProfile(0);
		// A 30-minute timer on Mute makes its manual activation timed, which sets profile_timed
		// and the timer length.
		mute.setTimed(true);
		mute.setTimerHours(0);
		mute.setTimerMinutes(30);
		manual(0);
		assertEquals(0, prefs.getInt("running_profile", -1));
		assertTrue(prefs.getBoolean("profile_timed", false));
		assertEquals(30, manager.getTimerMinutes());
		// The auto alarm ends the timer and brings back Day. It also clears Mute's timed flag,
		// which lets Mute be chosen again at the end.
		Engine.fireAlarm("net.allenia.intent.action.INTENT_ACTIVATE_AUTO_PROFILE");
		assertEquals(1, Engine.runStartedActivities());
		assertEquals(1, prefs.getInt("running_profile", -1));
		assertFalse(prefs.getBoolean("profile_timed", true));
		assertFalse(mute.isTimed());
		NotificationManager nm = (NotificationManager) context.getSystemService(Application.NOTIFICATION_SERVICE);
		assertEquals("Day", Shadows.shadowOf(nm).getAllNotifications().get(0).tickerText.toString());
		// the timer is over, so Mute can be chosen again
		new ProfileSwitcher(context).onIntentAction("net.allenia.intent.action.INTENT_ACTIVATE_PROFILE", "Source TEST", 0, "");
		assertEquals(0, Engine.runStartedActivities());
	}

	@Test
	public void aLockedProfileIsNotReplacedByAnAutomaticSwitch() {
		// Airplane is locked before it is activated, so profile_locked is set and a later
		// time-profile intent from the receiver starts nothing.
		manager.getProfile(4).setLocked(true);
		manual(4);
		assertTrue(prefs.getBoolean("profile_locked", false));
		new ProfileSwitcher(context).onIntentAction("net.allenia.intent.action.INTENT_ACTIVATE_TIME_PROFILE",
				"Source RECEIVER", 1, "");
		assertEquals(-100, Engine.runStartedActivities());
		assertEquals(4, prefs.getInt("running_profile", -1));
	}

	@Test
	public void theNotificationShowsTheRunningProfilesNameAndIcon() {
		manual(2);
		NotificationManager nm = (NotificationManager) context.getSystemService(Application.NOTIFICATION_SERVICE);
		Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Night", n.tickerText.toString());
		// The small icon is the IconLoader resource for Night's icon index 27.
		assertEquals(IconLoader.getIconId(27), n.getSmallIcon().getResId());
		// With taskbar_icon off, the next activation leaves no notification at all.
		prefs.edit().putBoolean("taskbar_icon", false).commit();
		manual(1);
		assertEquals(0, Shadows.shadowOf(nm).getAllNotifications().size());
	}
}
