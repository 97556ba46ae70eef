/*
 * Checks recording places and switching profiles by place. Each test starts at noon with the
 * default profiles, one visible Wi-Fi network and a GPS fix. A place recorded in the place editor
 * is stored as a fingerprint of networks and coordinates. It is then offered to profile 4's
 * trigger tab, or matched when a refresh broadcast and a simulated fix arrive.
 */
package net.allenia.phoneweaver.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import java.util.Arrays;
import net.allenia.phoneweaver.Engine;
import net.allenia.phoneweaver.TestClock;
import net.allenia.phoneweaver.config.profiles.ConfigActivity;
import net.allenia.phoneweaver.config.profiles.EditTriggerFragment;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	private ProfileManager manager;

	@Before
	public void atTheOffice() {
		// Location permissions are granted so the editor and the refresh can read the fix.
		Shadows.shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		// Every run starts from the same local time.
		TestClock.setLocalTime(12, 0);
		manager = new ProfileManager(context);
		manager.refresh(true);
		at("00:11:22:33:44:55", 48.0, 2.0);
	}

	/** The phone sees one Wi-Fi network and has a fix there. */
	private void at(String bssid, double lat, double lon) {
		WifiManager wifi = (WifiManager) context.getSystemService(Application.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		// One network at -50 dBm on 2412 MHz; moving the phone means replacing this list.
		Shadows.shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("net", bssid, "", -50, 2412)));
		LocationManager locations = (LocationManager) context.getSystemService(Application.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// The fix is stamped with the current time.
		fix.setTime(System.currentTimeMillis());
		Shadows.shadowOf(locations).setLocationEnabled(true);
		Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Shadows.shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// This is only the last known location; refreshLocation replays it as a live update.
		Shadows.shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/**
	 * The name is typed before the record button is pressed. The editor is returned so its list
	 * and map can be checked.
	 */
	private LocEdit record(String name) {
		LocEdit edit = Robolectric.buildActivity(LocEdit.class).setup().get();
		((EditText) edit.findViewById(R.id.loc_name)).setText(name);
		edit.findViewById(R.id.loc_record).performClick();
		return edit;
	}

	/** The place list on the trigger tab of profile 4, made a place profile. */
	private Preference placesOfProfile4() throws Exception {
		// Type 2 is set before the editor opens so the trigger tab shows the place list.
		manager.getProfile(4).setType(2);
		Intent intent = new Intent(context, ConfigActivity.class).putExtra("net.allenia.phoneweaver.ProfileID", 4);
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		EditTriggerFragment trigger = (EditTriggerFragment) config.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		Preference places = trigger.getPreferenceScreen().findPreference("setlocation");
		return places;
	}

	@Test
	public void aRecordedPlaceKeepsTheNetworksSeenAndIsOfferedToTheTriggerEditor() throws Exception {
		LocEdit edit = record("Office");
		LocationFingerprint office = new ProfileManager(context).getLocations().get(0);
		assertEquals("Office", office.getLabel());
		assertTrue(office.hasBssid("00:11:22:33:44:55"));
		// Index 0 holds the latitude and index 2 the radius, here the default.
		assertEquals(48.0, office.getCoordinates()[0], 1e-6);
		assertEquals(LocEdit.DEFAULT_RADIUS, office.getCoordinates()[2], 1e-6);
		assertEquals(1, ((ListView) edit.findViewById(R.id.loc_list)).getAdapter().getCount());
		assertEquals(1, edit.mapView.getOverlays().size());
		// a tap on the place's marker tells its name
		android.graphics.Point p = edit.mapView.getProjection().toPixels(new com.google.android.maps.GeoPoint(48000000, 2000000), null);
		// An ACTION_UP at the marker's pixel counts as the tap.
		edit.mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, p.x, p.y, 0));
		assertEquals("Office", Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// its circle reaches as far as its radius on the map, at its latitude
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888));
		edit.mapView.getOverlays().get(0).draw(canvas, edit.mapView, false);
		int radius = (int) Shadows.shadowOf(canvas).getDrawnCircle(0).radius;
		// The point that many pixels west of the centre is turned back into coordinates and
		// measured. The distance must match the default radius within 5 m.
		com.google.android.maps.GeoPoint edge = edit.mapView.getProjection().fromPixels(p.x - radius, p.y);
		float[] metres = new float[1];
		Location.distanceBetween(48.0, 2.0, edge.getLatitudeE6() / 1e6, edge.getLongitudeE6() / 1e6, metres);
		assertEquals(LocEdit.DEFAULT_RADIUS, metres[0], 5);

		Preference places = placesOfProfile4();
		// Ticking the only place stores "Office".
		assertTrue(places.getOnPreferenceChangeListener().onPreferenceChange(places, new boolean[] { true }));
		assertEquals(Arrays.asList("Office"), manager.getProfile(4).getLocations());
	}

	@Test
	public void eachPlaceTickedInTheTriggerDialogIsKept() throws Exception {
		record("Office");
		record("Home");
		Preference places = placesOfProfile4();
		// onClick is called by reflection to open the choice dialog, and its list is taken from a
		// field.
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(places, "onClick");
		ListView list = org.robolectric.util.ReflectionHelpers.getField(places, "listView");
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// After the positive button, both ticks are kept in list order.
		assertEquals(Arrays.asList("Office", "Home"), manager.getProfile(4).getLocations());
	}

	@Test
	public void aLongTapDeletesAPlace() {
		LocEdit edit = record("Office");
		record("Home");
		assertEquals(2, manager.getLocations().size());
		ListView list = (ListView) edit.findViewById(R.id.loc_list);
		// A long tap on row 0 deletes "Office"; the reload below shows "Home" remains in storage.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals(1, manager.getLocations().size());
		manager.refresh(true);
		assertEquals("Home", manager.getLocations().get(0).getLabel());
	}

	private int refreshLocation() {
		// The broadcast starts a refresh and the saved fix is then delivered as a live update.
		// Each idle lets the queued work run.
		context.sendBroadcast(new Intent("net.allenia.intent.action.INTENT_LOCATION_REFRESH"));
		ShadowLooper.idleMainLooper();
		LocationManager locations = (LocationManager) context.getSystemService(Application.LOCATION_SERVICE);
		Shadows.shadowOf(locations).simulateLocation(locations.getLastKnownLocation(LocationManager.GPS_PROVIDER));
		ShadowLooper.idleMainLooper();
		// Returns the started profile's id, or -100 when none was started, as the first assertion
		// shows.
		return Engine.runStartedActivities();
	}

	@Test
	public void theLocationRefreshSwitchesToThePlacesProfileOnlyThere() throws Exception {
		record("Office");
		Profile office = manager.getProfile(4);
		office.setType(2);
		office.addLocation("Office");
		// Profile 1 runs first, so a switch shows as a change away from it.
		Engine.activate(1);
		at("66:66:66:66:66:66", 10.0, 10.0);
		// With an unknown network and a distant position there is no switch, and profile 1 stays
		// stored as running.
		assertEquals(-100, refreshLocation());
		assertEquals(1, prefs.getInt("running_profile", -1));
		at("00:11:22:33:44:55", 10.0, 10.0);
		// The recorded network alone is enough to switch to profile 4.
		assertEquals(4, refreshLocation());
		// by position alone, inside the radius
		Engine.activate(1);
		// 0.001° of latitude is about 111 m from the recorded spot, which the test expects to lie
		// inside the default radius.
		at("66:66:66:66:66:66", 48.001, 2.0);
		assertEquals(4, refreshLocation());
	}
}
