/*
 * Drives the main PhoneWeaver screen under Robolectric the way a user would: list taps, long taps
 * into the lock and timer popup, menu items, trial and license states, and display settings. Every
 * test starts from the same profile store at local noon, with a battery reading already in place.
 * Profiles are applied by starting HardwareManager, so the tests take that intent, create
 * HardwareManager from it, and then read running_profile and profile_locked from the default
 * shared preferences. The helpers activation and rows are shared by the tests.
 */
package net.allenia.phoneweaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import com.android.vending.billing.IInAppBillingService;
import java.util.Arrays;
import java.util.List;
import net.allenia.phoneweaver.config.AboutActivity;
import net.allenia.phoneweaver.config.Backup;
import net.allenia.phoneweaver.config.RegisterActivity;
import net.allenia.phoneweaver.config.SettingsActivity;
import net.allenia.phoneweaver.config.WellcomeActivity;
import net.allenia.phoneweaver.config.profiles.EditMainActivity;
import net.allenia.phoneweaver.logic.HardwareManager;
import net.allenia.phoneweaver.logic.ProfileManager;
import net.allenia.store.phoneweaver.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	@Before
	public void freshInstall() {
		// Fixes the local time at noon so that time-based choices do not depend on when or where
		// the tests run.
		TestClock.setLocalTime(12, 0);
		// Runs before every test, so each one starts from the same profile store.
		new ProfileManager(context).refresh(true);
		// the phone's battery, which the screen reads as it starts
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
	}

	private PhoneWeaver start() {
		// setup() takes the activity through create, start and resume, so its list and action bar
		// exist on return.
		return Robolectric.buildActivity(PhoneWeaver.class).setup().get();
	}

	/**
	 * Waits for the activation that a worker thread of the screen starts, passing over other
	 * screens such as the welcome screen of the first start.
	 */
	static Intent activation(ShadowActivity screen) throws InterruptedException {
		// Up to 200 rounds of 10 ms, about two seconds, leave time for the worker thread, and
		// idling the main looper runs whatever it posted.
		for (int i = 0; i < 200; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
			Intent next = screen.getNextStartedActivity();
			// Other started screens are drained and dropped, and only HardwareManager, which
			// applies a profile, ends the wait.
			if (next != null && next.getComponent().getClassName().equals(HardwareManager.class.getName()))
				return next;
		}
		throw new AssertionError("nothing started");
	}

	static List<String> rows(PhoneWeaver screen) {
		ListView list = (ListView) screen.findViewById(R.id.profiles_list);
		// Each row is built fresh from the adapter with no view to reuse, and its label1 text is
		// collected in list order.
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.label1)).getText().toString();
		return Arrays.asList(rows);
	}

	@Test
	public void aFreshInstallListsTheStarterProfilesAndRunsTheFirstStart() throws Exception {
		PhoneWeaver screen = start();
		// Positions match profile ids here (Mute 0, Day 1, Night 2, Car 3, Airplane 4), and the
		// later tests rely on that.
		assertEquals(Arrays.asList("Mute", "Day", "Night", "Car", "Airplane"), rows(screen));
		assertEquals(1, new ProfileManager(context).getVersion());
		assertEquals("PhoneWeaver", screen.getActionBar().getTitle());
		// the first start chooses the automatic profile (Day or Night by the time of day) and,
		// five seconds later, opens the welcome screen
		boolean welcome = false;
		// Up to 1000 rounds of 10 ms, about ten seconds, leave room for the five-second delay;
		// started activities are read from the application, not from the screen.
		for (int i = 0; i < 1000 && !welcome; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
			Intent next = Shadows.shadowOf(context).getNextStartedActivity();
			if (next != null && next.getComponent().getClassName().equals(HardwareManager.class.getName()))
				Robolectric.buildActivity(HardwareManager.class, next).create();
			welcome = next != null && next.getComponent().getClassName().equals(WellcomeActivity.class.getName());
		}
		// 1 and 2 are the ids of Day and Night.
		assertTrue(prefs.getInt("running_profile", -1) == 1 || prefs.getInt("running_profile", -1) == 2);
		assertTrue(welcome);
	}

	@Test
	public void tappingARowActivatesItsProfileAndMarksItRunning() throws Exception {
		PhoneWeaver screen = start();
		ListView list = (ListView) screen.findViewById(R.id.profiles_list);
		// Row 3 is Car, and the click reaches the list's item listener as a real tap would.
		Shadows.shadowOf(list).performItemClick(3);
		Intent apply = activation(Shadows.shadowOf(screen));
		assertEquals(3, apply.getIntExtra("net.allenia.phoneweaver.ProfileID", -1));
		Robolectric.buildActivity(HardwareManager.class, apply).create();
		// Hands RESULT_OK back to the screen, so its result handling runs before the row's mark is
		// checked.
		Shadows.shadowOf(screen).receiveResult(apply, Activity.RESULT_OK, null);
		assertEquals(3, prefs.getInt("running_profile", -1));
		assertEquals(R.drawable.check_selected, Shadows.shadowOf(((android.widget.ImageView) list.getAdapter()
				.getView(3, null, list).findViewById(R.id.prof_sel)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aLongTapOpensTheLockAndTimerPopupWhoseOkLocksOrTimes() throws Exception {
		PhoneWeaver screen = start();
		ListView list = (ListView) screen.findViewById(R.id.profiles_list);
		// Calls the long-tap listener directly on row 0, and the popup receives that position as
		// its lock extra.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Intent popupIntent = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(LockTimerPopup.class.getName(), popupIntent.getComponent().getClassName());
		assertEquals(0, popupIntent.getIntExtra("lock", -1));
		LockTimerPopup popup = Robolectric.buildActivity(LockTimerPopup.class, popupIntent).create().get();
		TimePicker picker = (TimePicker) popup.findViewById(R.id.lock_timer_timepicker);
		// Mute's popup opens at 1:30; setting 0:45 then saves 45 minutes (0 × 60 + 45).
		assertEquals(1, (int) picker.getCurrentHour());
		assertEquals(30, (int) picker.getCurrentMinute());
		picker.setCurrentHour(0);
		picker.setCurrentMinute(45);
		popup.findViewById(R.id.lock_timer_button_ok).performClick();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(popup).getResultCode());
		assertEquals(0, Shadows.shadowOf(popup).getResultIntent().getIntExtra("launch", -1));
		assertEquals(45, new ProfileManager(context).getProfile(0).getTimerMinutes());
		// a profile that was never timed opens at 0:00, and OK leaves it untimed
		popup = Robolectric.buildActivity(LockTimerPopup.class, new Intent().putExtra("lock", 4)).create().get();
		picker = (TimePicker) popup.findViewById(R.id.lock_timer_timepicker);
		assertEquals(0, picker.getCurrentHour() * 60 + picker.getCurrentMinute());
		popup.findViewById(R.id.lock_timer_button_ok).performClick();
		assertEquals(1, Shadows.shadowOf(popup).getResultCode());
		assertFalse(popup.profile.isTimed());

		// Car with the lock box checked returns RESULT_OK, and once that result is passed back to
		// the screen it leads to an activation that leaves Car running and locked.
		popup = Robolectric.buildActivity(LockTimerPopup.class, new Intent().putExtra("lock", 3)).create().get();
		((CheckBox) popup.findViewById(R.id.lock_timer_checkbox)).setChecked(true);
		popup.findViewById(R.id.lock_timer_button_ok).performClick();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(popup).getResultCode());
		Shadows.shadowOf(screen).receiveResult(popupIntent, Activity.RESULT_OK, Shadows.shadowOf(popup).getResultIntent());
		Intent apply = activation(Shadows.shadowOf(screen));
		Robolectric.buildActivity(HardwareManager.class, apply).create();
		assertEquals(3, prefs.getInt("running_profile", -1));
		assertTrue(prefs.getBoolean("profile_locked", false));
	}

	@Test
	public void theMenuOpensEachScreenAndAutoGoesBackToAutomaticChoice() throws Exception {
		PhoneWeaver screen = start();
		// Pairs each menu item id with the screen it must start, in menu order.
		Object[][] items = { { R.id.edit_profiles, EditMainActivity.class }, { R.id.settings, SettingsActivity.class },
				{ R.id.import_export, Backup.class }, { R.id.about, AboutActivity.class }, { R.id.register, RegisterActivity.class } };
		for (Object[] item : items) {
			assertTrue(screen.onOptionsItemSelected(new RoboMenuItem((Integer) item[0])));
			Intent next;
			// The first start keeps launching HardwareManager and, later, the welcome screen, so
			// those are skipped to reach the screen the item opened.
			do
				next = Shadows.shadowOf(screen).getNextStartedActivity();
			while (next != null && (next.getComponent().getClassName().equals(HardwareManager.class.getName())
					|| next.getComponent().getClassName().equals(WellcomeActivity.class.getName())));
			assertEquals(((Class<?>) item[1]).getName(), next.getComponent().getClassName());
		}
		// Profile 4 is applied and marked locked and manual, so the Auto item has something to
		// undo.
		Engine.activate(4);
		prefs.edit().putBoolean("profile_locked", true).putBoolean("manual_selected", true).commit();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.auto));
		assertFalse(prefs.getBoolean("profile_locked", true));
		int chosen = -100;
		// Polls for up to two seconds until a profile is applied, and the automatic choice must
		// then land on Day or Night.
		for (int i = 0; i < 200 && chosen == -100; i++) {
			Thread.sleep(10);
			chosen = Engine.runStartedActivities();
		}
		assertTrue(chosen == 1 || chosen == 2);
	}

	@Test
	public void anUnlicensedCopyAfterTheTrialShowsTheExpiredTitle() {
		// 30L keeps the product in long, because 30 days is 2,592,000,000 ms, past the int limit
		// of 2,147,483,647.
		prefs.edit().putLong("trial_start", System.currentTimeMillis() - 30L * 24 * 3600 * 1000).commit();
		// Binding the billing intent now resolves to that component with a null binder.
		Shadows.shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new android.content.ComponentName("com.android.vending", "Billing"), null);
		PhoneWeaver screen = start();
		ShadowLooper.idleMainLooper();
		assertEquals("PhoneWeaver: " + context.getString(R.string.expired), screen.getActionBar().getTitle());
		// the stand-in owns nothing: still unregistered
		assertTrue(prefs.getBoolean("registered", false));
		// The owned list is set through a static call, so it is emptied again right after the
		// second start to keep later starts and tests from seeing it.
		IInAppBillingService.Stub.setOwnedForTest(new java.util.ArrayList<String>(Arrays.asList("phoneweaver_full_version_update")));
		start();
		ShadowLooper.idleMainLooper();
		IInAppBillingService.Stub.setOwnedForTest(new java.util.ArrayList<String>());
		assertFalse(prefs.getBoolean("registered", true));
		assertEquals("PhoneWeaver", start().getActionBar().getTitle());
	}

	@Test
	public void harmlessMistakes() {
		// No row has id 9, so every row shows the blank mark, and light_theme false gives the
		// black list background.
		prefs.edit().putInt("running_profile", 9).putBoolean("light_theme", false).commit();
		PhoneWeaver screen = start();
		ListView list = (ListView) screen.findViewById(R.id.profiles_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			assertEquals(R.drawable.blank, Shadows.shadowOf(((android.widget.ImageView) list.getAdapter()
					.getView(i, null, list).findViewById(R.id.prof_sel)).getDrawable()).getCreatedFromResId());
		assertEquals(android.graphics.Color.BLACK, ((ColorDrawable) list.getBackground()).getColor());
		// an activation intent without a profile applies nothing
		Robolectric.buildActivity(HardwareManager.class, new Intent("net.allenia.intent.action.INTENT_ACTIVATE_PROFILE")).create();
		assertEquals(9, prefs.getInt("running_profile", -1));
	}

	@Test
	public void theScreenSettingsHideTheTipsAndCloseAfterAChoice() {
		// Version 1 is the value the first test reads after a first start, and autoexit makes the
		// screen finish once a choice comes back with RESULT_OK.
		prefs.edit().putBoolean("show_tips", false).putBoolean("autoexit", true).putInt("version", 1).commit();
		PhoneWeaver screen = start();
		assertEquals(android.view.View.GONE, screen.findViewById(R.id.tip_main).getVisibility());
		assertFalse(screen.isFinishing());
		// onActivityResult is called directly, with no started activity behind it.
		screen.onActivityResult(1, Activity.RESULT_OK, null);
		assertTrue(screen.isFinishing());
	}
}
