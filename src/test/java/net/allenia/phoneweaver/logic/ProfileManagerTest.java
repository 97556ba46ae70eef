/*
 * Exercises ProfileManager's stored profiles, list editing, visibility filtering, timer and
 * manual-time logic, using the default SharedPreferences of a Robolectric application. Each test
 * starts from a new manager given refresh(true). Later tests then rely on the starter profiles
 * Mute, Day, Night, Car and Airplane sitting at positions 0 to 4. Edits made through one instance
 * are seen by other instances before saveState. Only a new manager built after saveState shows
 * what reached storage, including the listener flags derived from the profiles.
 */
package net.allenia.phoneweaver.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private ProfileManager manager;

	@Before
	public void freshInstall() {
		manager = new ProfileManager(context);
		manager.refresh(true);
	}

	/**
	 * Collects names position by position from 0 up to getProfileCount, so one assertion can
	 * compare the whole list order.
	 */
	private static List<String> names(ProfileManager m) {
		String[] names = new String[m.getProfileCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = m.getProfile(i).getName();
		return Arrays.asList(names);
	}

	@Test
	public void initializeOnAFreshInstallStoresTheFiveStarterProfiles() {
		// The version goes from 0 before initialize to 1 after it. Tests use this to tell a fresh
		// install from one whose profiles are already stored.
		assertEquals(0, manager.getVersion());
		manager.initialize();
		assertEquals(1, manager.getVersion());
		// Reloading makes the checks below read what initialize stored rather than anything it
		// left in memory.
		manager.refresh(true);
		assertEquals(Arrays.asList("Mute", "Day", "Night", "Car", "Airplane"), names(manager));
		Profile mute = manager.getProfile(0), day = manager.getProfile(1), night = manager.getProfile(2);
		Profile car = manager.getProfile(3), airplane = manager.getProfile(4);
		assertEquals(1, mute.getTimerHours());
		assertEquals(30, mute.getTimerMinutes());
		assertEquals(4, mute.getSoundMode(0));
		assertEquals(34, mute.getIcon());
		assertEquals(1, day.getType());
		// isScheduled takes a day and a slot index. Day's slot 0 is on for day 4 but off for day
		// 5, and its slot 1 is on for day 6.
		assertTrue(day.isScheduled(4, 0));
		assertFalse(day.isScheduled(5, 0));
		assertTrue(day.isScheduled(6, 1));
		assertEquals(7, day.getHour(0));
		assertEquals(8, day.getHour(1));
		assertEquals(2, day.getRadioState(2));
		assertEquals(23, night.getHour(0));
		assertEquals(30, night.getMinute(0));
		assertEquals(27, night.getIcon());
		assertEquals(2, car.getRadioState(5));
		assertTrue(car.hasLaunchApp());
		assertEquals("com.google.android.apps.maps", car.getLaunchPackage());
		assertEquals(1, airplane.getRadioState(0));
		assertEquals(1, airplane.getRadioState(1));
		assertEquals(1, airplane.getRadioState(2));
		assertEquals(18, airplane.getIcon());
	}

	@Test
	public void aSavedProfileIsReadBackWholeAfterARestart() throws Exception {
		Profile p = manager.getProfile(2);
		p.setName("Office");
		// Type 4 with power state 2 and wifi mode 2 is the combination that, once saved, is
		// expected to set listen_power, listen_wifi and connservice below.
		p.setType(4);
		p.setDayActive(2, 3, true);
		p.setHour(3, 9);
		p.setMinute(3, 15);
		p.setRadioState(0, 2);
		p.setEnabled(1, true);
		p.setPercent(1, 70);
		p.setIconIndex(77);
		p.setCanOverride(true);
		p.setVisible(false);
		p.setPowerState(2);
		p.setWifiMode(2);
		p.addWifiNetwork("home");
		p.addTimeFilter("Day");
		// addProfile appends, so after the restart the count is 6 and Extra sits at position 5.
		manager.addProfile("Extra");
		manager.saveState();

		ProfileManager restarted = new ProfileManager(context);
		restarted.refresh(true);
		assertEquals(6, restarted.getProfileCount());
		// The profile is found by its new name. Its id of 2 shows that a saved profile keeps its
		// list position as its id.
		Profile q = restarted.getProfile(restarted.findProfileId("Office"));
		assertEquals(2, q.getId());
		assertEquals(4, q.getType());
		assertTrue(q.isScheduled(2, 3));
		assertEquals(9, q.getHour(3));
		assertEquals(15, q.getMinute(3));
		assertEquals(2, q.getRadioState(0));
		// setEnabled and setPercent on slot 1 come back through hasVolume and getVolume.
		assertTrue(q.hasVolume(1));
		assertEquals(70, q.getVolume(1));
		// The value given to setIconIndex is read back through getIcon.
		assertEquals(77, q.getIcon());
		assertTrue(q.canOverride());
		assertFalse(q.isVisible());
		assertEquals(2, q.getPowerState());
		assertEquals(Arrays.asList("home"), q.getWifiSsids());
		assertEquals(Arrays.asList("Day"), q.getTimeFilters());
		assertEquals("Extra", restarted.getProfile(5).getName());
		// the service listens to what the saved connection profile needs
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		assertTrue(prefs.getBoolean("listen_power", false));
		assertTrue(prefs.getBoolean("listen_wifi", false));
		assertTrue(prefs.getBoolean("connservice", false));
	}

	@Test
	public void everyInstanceSharesTheUnsavedChanges() {
		// A lock set on one instance and never saved is seen by a brand-new instance. A load on
		// yet another instance doesn't drop it, so the profile list is shared rather than held per
		// instance.
		manager.getProfile(0).setLocked(true);
		assertTrue(new ProfileManager(context).getProfile(0).isLocked());
		new ProfileManager(context).load();
		assertTrue(manager.getProfile(0).isLocked());
	}

	@Test
	public void listEditsKeepIdsInListOrderAndTimeFilterNames() {
		// A time filter naming Night is added to Mute first, so the rename and delete below can be
		// checked against another profile's reference.
		manager.getProfile(0).addTimeFilter("Night");
		// moveUp and moveDown return false at the top and bottom of the list and leave it
		// unchanged.
		assertTrue(manager.moveUp(2));
		assertFalse(manager.moveUp(0));
		assertFalse(manager.moveDown(4));
		// After Night moves up one place its id follows it to 1, because ids are list positions.
		assertEquals(Arrays.asList("Mute", "Night", "Day", "Car", "Airplane"), names(manager));
		assertEquals(1, manager.findProfileId("Night"));
		assertEquals(1, manager.getProfile(1).getId());
		// renameProfile rewrites the filter names held by other profiles. The renamed profile's
		// own name is set separately through setName.
		manager.renameProfile("Night", "Sleep");
		manager.getProfile(1).setName("Sleep");
		assertEquals(Arrays.asList("Sleep"), manager.getProfile(0).getTimeFilters());
		assertTrue(manager.isTimeProfile("Sleep"));
		// Time-profile names come in list order: Sleep at position 1 before Day at position 2.
		assertEquals(Arrays.asList("Sleep", "Day"), manager.getTimeFilterNames());
		// Together these remove Sleep from Mute's filters and shift later profiles down one place,
		// so Airplane, now at position 3, has id 3.
		manager.clearProfileData("Sleep");
		manager.deleteProfile(1);
		assertEquals(Arrays.asList("Mute", "Day", "Car", "Airplane"), names(manager));
		assertEquals(3, manager.getProfile(3).getId());
		assertTrue(manager.getProfile(0).getTimeFilters().isEmpty());
		// Positions past the end or below zero give null rather than throwing.
		assertNull(manager.getProfile(4));
		assertNull(manager.getProfile(-1));
		assertEquals(-1, manager.findProfileId("Sleep"));
	}

	@Test
	public void hiddenAndDisabledProfilesLeaveTheListAndSlotsUnlessRunning() {
		manager.getProfile(1).setVisible(false);
		manager.getProfile(2).setEnabled(false);
		// With running id -1, the hidden Day and the disabled Night are skipped, so position 1
		// gives Car. With running id 1, Day is kept because it is running.
		assertEquals("Car", manager.getProfile(1, -1).getName());
		assertEquals("Day", manager.getProfile(1, 1).getName());
		assertEquals(3, manager.getSlotProfileId(1, -1));
		// Only Mute, Car and Airplane fill slots, so slot 3 is empty and yields -1 and null.
		assertEquals(-1, manager.getSlotProfileId(3, -1));
		assertNull(manager.getSlotProfile(3, -1));
	}

	@Test
	public void theTimerCountsDownAndEnds() {
		manager.scheduleAlarm(1, 30);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		assertTrue(prefs.getBoolean("profile_timed", false));
		assertEquals(90, manager.getTimerMinutes());
		// Remaining time is in seconds, 90 * 60 = 5400, with a 2-second allowance for time passing
		// during the test.
		assertEquals(90 * 60, manager.getTimerRemaining(), 2);
		assertEquals("1:30", manager.formatMinutes(90));
		assertEquals(90, manager.minutesBetween(1, 30));
		// shiftAlarm(0) is expected to end the timer: profile_timed clears and nothing remains.
		manager.shiftAlarm(0);
		assertFalse(prefs.getBoolean("profile_timed", true));
		assertEquals(0, manager.getTimerRemaining());
	}

	@Test
	public void theManualProfileWithWeekSlotsIsTheOneWhoseSlotStartedLastToday() throws Exception {
		// The clock is pinned to 08:00. The returned day index is the one the slot setters use for
		// today.
		int today = net.allenia.phoneweaver.TestClock.setLocalTime(8, 0);
		// With no manual slot set, the result is id -1 and time 0:00.
		assertArrayEquals(new int[] { -1, 0, 0 }, manager.getManualTime());
		// Each row holds a profile id, hour and minute. Airplane's 09:00 hasn't started yet at
		// 08:00.
		int[][] slots = { { 0, 7, 0 }, { 3, 7, 30 }, { 4, 9, 0 } };
		for (int[] slot : slots) {
			Profile p = manager.getProfile(slot[0]);
			p.setTimed(true);
			p.setDayActive(today, 1, true);
			p.setHour(1, slot[1]);
			p.setMinute(1, slot[2]);
		}
		// Mute's slot 2 on the next day (today + 1, wrapping at 7) must not count for today.
		manager.getProfile(0).setDayActive((today + 1) % 7, 2, true);
		// Car's 07:30 is the latest slot started by 08:00, so it beats Mute's 07:00.
		assertArrayEquals(new int[] { 3, 7, 30 }, manager.getManualTime());
		manager.getProfile(3).setEnabled(false);
		// With Car disabled, the next latest started slot, Mute's 07:00, is chosen.
		assertArrayEquals(new int[] { 0, 7, 0 }, manager.getManualTime());
	}
}
