/*
 * Drives the settings, about, register and welcome screens under Robolectric. Settings values go
 * in through preference listeners. The PIN case follows one value from the settings screen through
 * profile activation to an outgoing broadcast. The register case feeds purchase results straight
 * into onActivityResult.
 */
package net.allenia.phoneweaver.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;
import com.android.vending.billing.IInAppBillingService;
import java.util.ArrayList;
import net.allenia.phoneweaver.Engine;
import net.allenia.phoneweaver.logic.ProfileManager;
import net.allenia.store.phoneweaver.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	private static boolean change(Preference p, Object value) {
		return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	@Test
	public void aPinEnteredInSettingsIsTheOneSentToTheSimWhenThePhoneRadioReturns() throws Exception {
		// Installing this package is what makes the PIN entry appear; without it the entry is
		// removed.
		PackageInfo secHole = new PackageInfo();
		secHole.packageName = "com.beemer.secholeutils";
		Shadows.shadowOf(context.getPackageManager()).installPackage(secHole);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).create().get();
		assertTrue(change(settings.pinPref, "4321"));
		// The summary shows a fixed text and never the PIN itself.
		assertEquals(context.getString(R.string.pin_enter_summary), settings.pinPref.getSummary());

		new ProfileManager(context).refresh(true);
		// Airplane mode is on, the SIM waits for a PIN, and profile 1 sets radio state 2 to 2;
		// together these make activating profile 1 send the stored PIN.
		Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		Shadows.shadowOf((TelephonyManager) context.getSystemService(Application.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
		new ProfileManager(context).getProfile(1).setRadioState(2, 2);
		Engine.activate(1);
		Intent pin = null;
		// The last matching broadcast wins. If none was sent, pin stays null and the assertion
		// fails with a NullPointerException.
		for (Intent sent : Shadows.shadowOf(context).getBroadcastIntents())
			if ("com.beemer.secholeutils.ENTER_PIN".equals(sent.getAction()))
				pin = sent;
		assertEquals("4321", pin.getStringExtra("com.beemer.secholeutils.EXTRA_PIN"));
	}

	@Test
	public void theLocationSettingShowsItsChoiceAndWarnsOnWifiAndCellsOnly() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).create().get();
		ListPreference location = settings.locationModePref;
		assertEquals(context.getString(R.string.alternate_location_first), location.getSummary());
		// Value "2" is the third entry, so the summary switches to the third string and a warning
		// dialog opens.
		assertTrue(change(location, "2"));
		assertEquals(context.getString(R.string.alternate_location_third), location.getSummary());
		assertNotNull(ShadowDialog.getLatestDialog());
		assertNotNull(settings.getPreferenceScreen().findPreference("taskbar_icon"));
		// the PIN entry is hidden without SecHole Utils, and any stored PIN is cleared
		assertEquals(null, settings.getPreferenceScreen().findPreference("pin_enter"));
	}

	@Test
	public void aboutShowsTheVersion() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).create().get();
		assertEquals("1.0St", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
	}

	@Test
	public void theRegisterScreenRefusesKeysAndTheBillingStandInSellsNothing() throws Exception {
		// The billing bind intent resolves to a component with a null binder, so the screen's bind
		// call has a component to reach.
		Shadows.shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Billing"), (IBinder) null);
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).create().get();
		// Idling the main looper runs the work queued during creation before the days left are
		// read.
		ShadowLooper.idleMainLooper();
		// No trial start is stored in a fresh test, so all trial days show.
		assertEquals(Integer.toString(LicenseChecker.TRIAL_DAYS), ((TextView) register.findViewById(R.id.register_days)).getText().toString());
		((EditText) register.findViewById(R.id.register_key)).setText("12345");
		register.findViewById(R.id.register_button).performClick();
		assertEquals(context.getString(R.string.register_fail_title), Shadows.shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		// After the key is refused the purchase button is still enabled, yet clicking it stores
		// nothing and starts no activity.
		assertTrue(register.findViewById(R.id.purchase_button).isEnabled());
		register.findViewById(R.id.purchase_button).performClick();
		assertFalse(prefs.contains("registered"));
		assertEquals(null, Shadows.shadowOf(register).getNextStartedActivityForResult());
		// a result that bought another product registers nothing either
		Intent bought = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"other_product\"}");
		// Request code 100 and result -1 (Activity.RESULT_OK) arrive as a purchase would return
		// them. A different productId leaves "registered" unset.
		register.onActivityResult(100, -1, bought);
		assertFalse(prefs.contains("registered"));
		// putExtra replaces the purchase data on the same intent. The matching product stores
		// "registered" as false, which the default of true passed to getBoolean reveals.
		register.onActivityResult(100, -1, bought.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"phoneweaver_full_version_update\"}"));
		assertFalse(prefs.getBoolean("registered", true));
	}

	@Test
	public void theWelcomeScreenOpens() {
		assertNotNull(Robolectric.buildActivity(WellcomeActivity.class).create().get().getActionBar().getTitle());
	}
}
