/*
 * Exercises the profile list and the four-tab profile editor. Each test starts from the default
 * profiles and opens screens with Robolectric. It answers the name popup by feeding back a result
 * and sets values through preference listeners. A separate ProfileManager then reads the profile
 * to confirm what was stored. Context menu actions use menu items that carry a row position.
 */
package net.allenia.phoneweaver.config.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import com.github.machinarius.preferencefragment.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;
import net.allenia.phoneweaver.logic.Profile;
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
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void freshInstall() {
		// Resets the profiles before each test. Indexes below refer to the defaults: 0 "Mute", 1
		// "Day", 2 "Night", 4 "Airplane".
		new ProfileManager(context).refresh(true);
	}

	private ConfigActivity open(int id) {
		// The editor picks its profile from this extra.
		Intent intent = new Intent(context, ConfigActivity.class).putExtra("net.allenia.phoneweaver.ProfileID", id);
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
		// Idling lets the pager create its pages before a test looks them up.
		ShadowLooper.idleMainLooper();
		return config;
	}

	private Fragment tab(ConfigActivity config, int page) {
		config.pager.setCurrentItem(page);
		ShadowLooper.idleMainLooper();
		// Moving the pager first makes sure the page exists. It is then found by the tag a
		// FragmentPagerAdapter gives the fragment at each position.
		return config.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
	}

	/** A context menu choice on a row of the list. */
	private static MenuItem row(final int position, int itemId) {
		return new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// Position and id both carry the row index and there is no target view, so the
				// handler can read either field.
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	private static String rowText(EditMainActivity list, int position) {
		// A FrameLayout parent lets the adapter inflate a real row, and both labels are joined
		// with " / ".
		View v = list.profileAdapter.getView(position, null, new FrameLayout(list));
		return ((TextView) v.findViewById(R.id.label1)).getText() + " / " + ((TextView) v.findViewById(R.id.label2)).getText();
	}

	/** Answers the name popup that the list opened. */
	private static void name(EditMainActivity list, String name) {
		// Answers the popup the list started with RESULT_OK and the typed name under "STRING", as
		// the popup does itself (see the last test).
		Intent popup = Shadows.shadowOf(list).getNextStartedActivity();
		Shadows.shadowOf(list).receiveResult(popup, Activity.RESULT_OK, new Intent().putExtra("STRING", name));
	}

	@Test
	public void theListShowsEachProfileAndItsMenuChangesThem() {
		EditMainActivity list = Robolectric.buildActivity(EditMainActivity.class).setup().get();
		ProfileManager manager = new ProfileManager(context);
		assertEquals("Mute / Manual", rowText(list, 0));
		assertEquals("Day / Time", rowText(list, 1));
		// Judged by the outcomes: item 3 renames, 9 copies to the end, 6 moves up, 7 moves down, 8
		// deletes and 5 hides a row.
		list.onContextItemSelected(row(1, 3));
		name(list, "Work");
		assertEquals("Work / Time", rowText(list, 1));
		list.onContextItemSelected(row(3, 9));
		name(list, "Car 2");
		assertEquals(6, list.profileAdapter.getCount());
		assertEquals("Car 2", manager.getProfile(5).getName());
		// The copy at index 5 keeps the original's radio state 5.
		assertEquals(manager.getProfile(3).getRadioState(5), manager.getProfile(5).getRadioState(5));
		list.onContextItemSelected(row(5, 6));
		assertEquals("Car 2", manager.getProfile(4).getName());
		// Moving row 0 down swaps it with "Work". Deleting row 1, now "Mute", brings the count
		// back to five and lifts "Night" to row 1.
		list.onContextItemSelected(row(0, 7));
		assertEquals("Work", manager.getProfile(0).getName());
		list.onContextItemSelected(row(1, 8));
		assertEquals(5, manager.getProfileCount());
		assertEquals("Night / Time", rowText(list, 1));
		list.onContextItemSelected(row(1, 5));
		// A hidden profile's second label gains ",  hidden", with two spaces.
		assertEquals("Night / Time,  hidden", rowText(list, 1));
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_profile));
		name(list, "Office");
		// A profile added from the options menu goes to the end with the "Manual" label.
		assertEquals("Office / Manual", rowText(list, 5));
	}

	@Test
	public void theRunningProfileIsFollowedWhenProfilesMoveOrGo() {
		android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
		// The running profile is stored by index, so every move or delete must rewrite it.
		prefs.edit().putInt("running_profile", 2).commit();
		EditMainActivity list = Robolectric.buildActivity(EditMainActivity.class).setup().get();
		// Traced: moving 2 up makes it 1, moving 1 down makes it 2 again, and deleting row 0
		// shifts it to 1, where "Night" now sits.
		list.onContextItemSelected(row(2, 6));
		assertEquals(1, prefs.getInt("running_profile", -1));
		list.onContextItemSelected(row(1, 7));
		assertEquals(2, prefs.getInt("running_profile", -1));
		list.onContextItemSelected(row(0, 8));
		assertEquals(1, prefs.getInt("running_profile", -1));
		assertEquals("Night", new ProfileManager(context).getProfile(1).getName());
	}

	@Test
	public void aCopyTakesEverySettingOfTheOriginalAndSharesNoList() throws Exception {
		ProfileManager manager = new ProfileManager(context);
		Profile car = manager.getProfile(3);
		// Profile 3 gets non-default values before the copy, so the copy has something to carry
		// over.
		car.setType(4);
		car.setDayActive(2, 1, true);
		car.setHour(1, 9);
		car.setDockState(3);
		car.setBluetoothMode(2);
		car.addBluetoothDevice("00:11:22:AA:BB:CC");
		car.addWifiNetwork("home");
		car.setBrightness(40);
		EditMainActivity list = Robolectric.buildActivity(EditMainActivity.class).setup().get();
		list.onContextItemSelected(row(3, 9));
		name(list, "Car 2");
		// Saving and reloading makes the checks read the stored copy.
		manager.saveState();
		manager.refresh(true);
		Profile original = manager.getProfile(3), copy = manager.getProfile(5);
		assertEquals("Car 2", copy.getName());
		// The copy's id equals its index in the list.
		assertEquals(5, copy.getId());
		assertEquals(13, copy.getIcon());
		assertEquals(4, copy.getType());
		assertTrue(copy.isScheduled(2, 1));
		assertEquals(9, copy.getHour(1));
		assertEquals(3, copy.getDockState());
		assertEquals(40, copy.getBrightness());
		assertEquals(java.util.Arrays.asList("00:11:22:AA:BB:CC"), copy.getBluetoothAddresses());
		// Adding to the copy's Wi-Fi list must leave the original's list untouched.
		copy.addWifiNetwork("work");
		assertEquals(java.util.Arrays.asList("home"), original.getWifiSsids());
	}

	@Test
	public void tappingAProfileOpensItsFourTabs() {
		EditMainActivity list = Robolectric.buildActivity(EditMainActivity.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.profile_list);
		assertEquals(5, lv.getAdapter().getCount());
		ConfigActivity config = open(2);
		assertEquals("Profile: Night", config.getActionBar().getTitle());
		assertEquals(4, config.getActionBar().getTabCount());
		assertTrue(tab(config, 0) instanceof EditTriggerFragment);
		assertTrue(tab(config, 1) instanceof FirstTabFragment);
		assertTrue(tab(config, 2) instanceof ProfileEditFragment);
		assertTrue(tab(config, 3) instanceof EditOtherFragment);
		// Each tab(...) call moved the pager and the action bar followed. Selecting a tab then
		// moves the pager back, so the two are linked both ways.
		assertEquals(3, config.getActionBar().getSelectedNavigationIndex());
		config.getActionBar().getTabAt(1).select();
		assertEquals(1, config.pager.getCurrentItem());
	}

	private static Preference pref(Fragment tab, String key) {
		return ((PreferenceFragment) tab).getPreferenceScreen().findPreference(key);
	}

	private static void change(Fragment tab, String key, Object value) {
		Preference p = pref(tab, key);
		// The key is the failure message, so a refused value names its preference.
		assertTrue(key, p.getOnPreferenceChangeListener().onPreferenceChange(p, value));
	}

	private Profile readBack(int id) {
		// A separate ProfileManager instance reads the profile, so the check does not rest on the
		// fragment's own object.
		return new ProfileManager(context).getProfile(id);
	}

	@Test
	public void theTriggerTabSavesATimeProfilesWeekSlot() {
		Fragment trigger = tab(open(1), 0);
		// Traced: among the first seven values, indexes 2 and 4 tick days 2 and 4. Then 18 and 45
		// become slot 2's hour and minute.
		change(trigger, "timeweek2", new int[] { 0, 0, 1, 0, 1, 0, 0, 18, 45, 2 });
		Profile day = readBack(1);
		assertTrue(day.isScheduled(2, 2));
		assertTrue(day.isScheduled(4, 2));
		assertEquals(false, day.isScheduled(3, 2));
		assertEquals(18, day.getHour(2));
		assertEquals(45, day.getMinute(2));
	}

	@Test
	public void theCalendarSubjectOfAnAgendaProfileIsNotItsName() throws Exception {
		// Type 3 must be set before the editor opens so the trigger tab offers the calendar
		// subject.
		new ProfileManager(context).getProfile(4).setType(3);
		change(tab(open(4), 0), "calendarsub", "Meeting");
		assertEquals("Meeting", readBack(4).getCalendarSubject());
		assertEquals("Airplane", readBack(4).getName());
	}

	@Test
	public void theSoundTabSavesAVolumeAndARingtone() {
		Fragment sound = tab(open(0), 1);
		change(sound, "ringvolume", new int[] { 1, 60 });
		// no such ringtone here, so its title is not found and the summary stays; the choice is kept
		Preference ringtone = pref(sound, "ringtoneselect");
		// The listener's result is not asserted here; only the stored URI matters.
		ringtone.getOnPreferenceChangeListener().onPreferenceChange(ringtone, "content://media/internal/audio/media/7");
		change(sound, "ringtonechange", "true");
		Profile mute = readBack(0);
		assertTrue(mute.hasVolume(1));
		assertEquals(60, mute.getVolume(1));
		assertTrue(mute.hasRingtone(0));
		assertEquals("content://media/internal/audio/media/7", mute.getRingtone(0));
		// Sound mode "3" is stored and also disables the ring volume entry.
		change(sound, "phoneringtype", "3");
		assertEquals(3, readBack(0).getSoundMode(0));
		assertEquals(false, pref(sound, "ringvolume").isEnabled());
	}

	@Test
	public void theCommTabSavesWifiAndBluetooth() {
		Fragment comm = tab(open(3), 2);
		change(comm, "radiowifi", "2");
		change(comm, "radiobluetooth", "1");
		assertEquals(2, readBack(3).getRadioState(0));
		assertEquals(1, readBack(3).getRadioState(1));
		// Radio state 1 set to 1 shows "off" as its summary.
		assertEquals(context.getString(R.string.off), pref(comm, "radiobluetooth").getSummary());
		// call filters need CallWeaver: without it the editor says so
		Preference filter = pref(comm, "call_filter_enabled");
		assertEquals(false, filter.getOnPreferenceChangeListener().onPreferenceChange(filter, true));
		assertEquals(context.getString(R.string.callweaver_title),
				Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void theCallFilterListOffersOnlyTheFiltersOfOfferedTypes() {
		net.allenia.phoneweaver.FakeProvider filters = Robolectric.setupContentProvider(net.allenia.phoneweaver.FakeProvider.class, "net.allenia.callweaver.provider");
		// The filters have types 1, 4 and 2. Only types 1 and 2 are listed, so "Blocked" is left
		// out.
		for (Object[] row : new Object[][] { { "Family", 1 }, { "Blocked", 4 }, { "Work", 2 } }) {
			android.content.ContentValues values = new android.content.ContentValues();
			values.put("Name", (String) row[0]);
			values.put("Type", (Integer) row[1]);
			values.put("Enabled", 1);
			filters.insert(android.net.Uri.parse("content://net.allenia.callweaver.provider/filters"), values);
		}
		Preference filter = pref(tab(open(3), 2), "call_filter");
		CharSequence[] entries = org.robolectric.util.ReflectionHelpers.getField(filter, "entries");
		assertEquals(java.util.Arrays.asList("Family", "Work"), java.util.Arrays.asList(entries));
		// Profile 3 holds two call filters once its tab has been opened.
		assertEquals(2, readBack(3).getCallFilters().size());
	}

	@Test
	public void aPickedWallpaperIsKeptAndAPickWithNoFileClearsIt() {
		EditOtherFragment other = (EditOtherFragment) tab(open(4), 3);
		// A file URI is stored as its path, and the summary shows its last segment.
		other.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("file:///sdcard/pics/beach")));
		assertEquals("/sdcard/pics/beach", readBack(4).getWallpaperPath());
		assertEquals("beach", pref(other, "wallpaper").getSummary());
		// a media record without a file path is no image
		net.allenia.phoneweaver.FakeProvider media = Robolectric.setupContentProvider(net.allenia.phoneweaver.FakeProvider.class, "media");
		android.content.ContentValues image = new android.content.ContentValues();
		// The DATA column is null, so the picked record has no file.
		image.putNull(android.provider.MediaStore.Images.Media.DATA);
		media.insert(android.net.Uri.parse("content://media/images"), image);
		other.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://media/images/1")));
		// Such a pick clears the path to an empty string, and the summary falls back to no_change.
		assertEquals("", readBack(4).getWallpaperPath());
		assertEquals(context.getString(R.string.no_change), pref(other, "wallpaper").getSummary());
	}

	@Test
	public void theOtherTabSavesIconScreenTimeoutAndNightMode() {
		Fragment other = tab(open(4), 3);
		change(other, "profileicon", "42");
		// 120 seconds show in minutes as "2'".
		change(other, "screentimeout", "120");
		change(other, "nightmode", "true");
		// Traced: the leading 1 turns brightness on, 70 is the level, and the trailing 0 leaves
		// auto brightness off.
		change(other, "brightness", new int[] { 1, 70, 0 });
		Profile p = readBack(4);
		assertEquals(42, p.getIcon());
		assertEquals(120, p.getScreenTimeout());
		assertTrue(p.isNightMode());
		assertTrue(p.hasBrightness());
		assertEquals(false, p.isAutoBrightness());
		assertEquals(70, p.getBrightness());
		assertEquals("2'", pref(other, "screentimeout").getSummary());
	}

	@Test
	public void theBatteryLevelTriggerIsOnlyForBatteryPower() throws Exception {
		new ProfileManager(context).getProfile(4).setType(4);
		Fragment trigger = tab(open(4), 0);
		// Power "2" disables the battery level entry. Power "1" enables it and is stored as power
		// state 1.
		change(trigger, "connpower", "2");
		assertEquals(false, pref(trigger, "connbattery").isEnabled());
		change(trigger, "connpower", "1");
		assertTrue(pref(trigger, "connbattery").isEnabled());
		assertEquals(1, readBack(4).getPowerState());
	}

	@Test
	public void theNamePopupReturnsTheTypedName() {
		// The popup reads its title from "TITTLE" and its starting text from "STRING".
		Intent ask = new Intent().putExtra("TITTLE", "Profile name").putExtra("STRING", "Mute");
		net.allenia.phoneweaver.EditTextPopup popup = Robolectric.buildActivity(net.allenia.phoneweaver.EditTextPopup.class, ask).create().get();
		assertEquals("Profile name", ((TextView) popup.findViewById(R.id.title_text)).getText().toString());
		((TextView) popup.findViewById(R.id.edit_text)).setText("Quiet");
		popup.findViewById(R.id.lock_timer_button_ok).performClick();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(popup).getResultCode());
		// The typed name goes back under the same "STRING" key.
		assertEquals("Quiet", Shadows.shadowOf(popup).getResultIntent().getStringExtra("STRING"));
	}
}
