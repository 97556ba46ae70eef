/*
 * Checks under Robolectric that activating a profile changes the device settings it names, and
 * that MMS APN marking can be undone on the carrier row. Each test starts from a new
 * ProfileManager given refresh(true). The first test edits profile 3 in memory and calls
 * Engine.activate without saving, so activation must see unsaved edits. It then reads ringer,
 * stream volumes, radios and system settings back through the framework services. The second test
 * registers FakeProvider as the telephony authority and calls MmsApnManager directly.
 */
package net.allenia.phoneweaver.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import net.allenia.phoneweaver.Engine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HardwareManagerTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	private ProfileManager manager;

	@Before
	public void freshInstall() {
		// Every test in this class begins from the same reloaded profile list, because
		// refresh(true) runs on a new manager before each one.
		manager = new ProfileManager(context);
		manager.refresh(true);
	}

	@Test
	public void activatingAProfileAppliesItsSoundRadiosAndScreen() throws Exception {
		AudioManager audio = (AudioManager) context.getSystemService(Application.AUDIO_SERVICE);
		WifiManager wifi = (WifiManager) context.getSystemService(Application.WIFI_SERVICE);
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		// Both radios are switched on first, so the assertFalse checks below prove the profile
		// turned them off rather than finding them off already.
		wifi.setWifiEnabled(true);
		bluetooth.enable();
		Profile p = manager.getProfile(3);
		// The assertions below expect sound mode 3 in slot 0 to become RINGER_MODE_VIBRATE.
		p.setSoundMode(0, 3);
		p.setEnabled(0, true);
		// Slot 0 is checked against STREAM_MUSIC and slot 5 against STREAM_ALARM. Percents scale
		// to each stream's maximum: 50 gives max / 2 and 100 gives the full maximum.
		p.setPercent(0, 50);
		p.setEnabled(5, true);
		p.setPercent(5, 100);
		p.setRadioState(0, 1);
		p.setRadioState(1, 1);
		// A delay of 120 seconds is expected to come out as a SCREEN_OFF_TIMEOUT of 120000 ms.
		p.setDelaySeconds(120);
		p.setLightMode(1);
		// Brightness is a percent mapped onto the 0 to 255 SCREEN_BRIGHTNESS scale with integer
		// division: 40 * 255 / 100 = 102.
		p.setBrightness(40);

		Engine.activate(3);

		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertFalse(wifi.isWifiEnabled());
		assertFalse(bluetooth.isEnabled());
		assertEquals(120000, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
		assertEquals(40 * 255 / 100, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		// Activation also records the profile's id under running_profile, which other tests read
		// to find the running profile.
		assertEquals(3, prefs.getInt("running_profile", -1));
	}

	@Test
	public void apnsMarkedTwiceComeBackWholeWhenUnmarked() {
		net.allenia.phoneweaver.FakeProvider carriers = org.robolectric.Robolectric.setupContentProvider(net.allenia.phoneweaver.FakeProvider.class, "telephony");
		android.content.ContentValues apn = new android.content.ContentValues();
		apn.put("_id", "1");
		apn.put("apn", "internet");
		apn.put("type", "default");
		apn.put("current", 1);
		android.net.Uri uri = android.net.Uri.parse("content://telephony/carriers");
		carriers.insert(uri, apn);
		net.allenia.phoneweaver.hardware.MmsApnManager apns = new net.allenia.phoneweaver.hardware.MmsApnManager(context.getContentResolver());
		// Mode 0 is applied twice before one mode 1. The check below shows that a second marking
		// doesn't stack: one unmarking still restores the original apn and type values.
		apns.applyMode(0);
		apns.applyMode(0);
		apns.applyMode(1);
		android.database.Cursor c = context.getContentResolver().query(uri, new String[] { "apn", "type" }, null, null, null);
		c.moveToFirst();
		assertEquals("internet default", c.getString(0) + " " + c.getString(1));
		c.close();
	}
}
