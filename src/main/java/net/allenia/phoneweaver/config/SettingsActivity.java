package net.allenia.phoneweaver.config;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.PreferenceObfuscator;

import java.util.Locale;

import net.allenia.phoneweaver.PhoneWeaver;
import net.allenia.phoneweaver.config.preferences.LinkPreference;
import net.allenia.phoneweaver.config.preferences.PinPreference;
import net.allenia.phoneweaver.util.CrashReporter;
import net.allenia.store.phoneweaver.R;

/**
 * Settings screen built from R.xml.settings. Entries that don't apply to the device's API level,
 * phone type or installed packages are removed in onCreate.
 */
public class SettingsActivity extends PreferenceActivity {

	private LinkPreference locationPref;

	private LinkPreference newFeaturesPref;

	private LinkPreference aboutPref;
	private LinkPreference versionPref;
	private LinkPreference websitePref;

	private LinkPreference mailLogPref;

	private CheckBoxPreference logModePref;
	private CheckBoxPreference localeEnPref;
	private CheckBoxPreference alternateDataPref;
	ListPreference locationModePref;
	PinPreference pinPref;
	RingtonePreference ringtonePref;

	/**
	 * Set from a package lookup in onCreate, and false when the package is missing. When true it
	 * keeps the PIN entry on non-CDMA phones at any API level.
	 */
	private boolean secHoleUtilsInstalled;

	/**
	 * Static and package-visible so other classes here can reach the encoded store. It is null
	 * until onCreate builds it.
	 */
	static PreferenceObfuscator settingsStore;
	private PreferenceScreen preferenceScreen;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Installed before anything else so that failures during setup also reach CrashReporter.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

		super.onCreate(savedInstanceState);
		ActionBar bar = getActionBar();
		bar.setTitle(R.string.settings_title);
		bar.setDisplayHomeAsUpEnabled(true);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Every findPreference below depends on this having run. Each key must exist in
		// R.xml.settings, or the cast result is null.
		addPreferencesFromResource(R.xml.settings);

		preferenceScreen = getPreferenceScreen();

		secHoleUtilsInstalled = false;
		try {
			getPackageManager().getPackageInfo("com.beemer.secholeutils",
					PackageManager.GET_META_DATA);
			secHoleUtilsInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
		}

		logModePref = (CheckBoxPreference) preferenceScreen
				.findPreference("log_mode");

		ringtonePref = (RingtonePreference) preferenceScreen
				.findPreference("ringtriggerselect");
		// An empty stored value keeps the default summary; otherwise the ringtone's title is
		// shown. Any exception while resolving the title also falls back to the default summary.
		try {
			String ringtone = prefs.getString("ringtriggerselect", ""); //$NON-NLS-1$
			String name = getString(R.string.ringtone_default_summary);
			if (!ringtone.equals("")) { //$NON-NLS-1$
				Ringtone rt = RingtoneManager.getRingtone(this,
						Uri.parse(ringtone));
				name = rt.getTitle(this);
			}
			ringtonePref.setSummary(name);
		} catch (Exception ex) {
			ringtonePref.setSummary(getString(R.string.ringtone_default_summary));
		}

		ringtonePref
				.setOnPreferenceChangeListener(new RingtoneChangeListener(this));

		localeEnPref = (CheckBoxPreference) preferenceScreen
				.findPreference("locale_en");

		SharedPreferences.Editor prefsEditor = prefs.edit();
		// getDisplayLanguage is rendered in the default locale, so it equals English only on an
		// English device. The flag is one-way: once set true, this branch is never taken again.
		// Trace: a first English run hides the option and stores false; switching to German stores
		// true; returning to English keeps the option visible.
		if (Locale.getDefault().getDisplayLanguage().equals("English")
				&& !prefs.getBoolean("not_en_default", false)) {
			/*
			 * English device that was never set to another language, so the
			 * English option is hidden
			 */
			PreferenceCategory category = (PreferenceCategory) preferenceScreen
					.findPreference("settings_one");
			category.removePreference(localeEnPref);
			prefsEditor.putBoolean("not_en_default", false);
		} else {
			// so next time if we flip to English it'll be on the settings
			// screen
			prefsEditor.putBoolean("not_en_default", true);
		}
		prefsEditor.commit();

		alternateDataPref = (CheckBoxPreference) preferenceScreen
				.findPreference("alternate_data");
		alternateDataPref
				.setOnPreferenceChangeListener(new HardwareChangeListener(
						this));

		pinPref = (PinPreference) preferenceScreen.findPreference("pin_enter");
		pinPref.setSummary(getString(R.string.pin_summary));

		// The file name is the package name plus ".Hardware", opened private to this app.
		SharedPreferences licensePrefs = getSharedPreferences(getPackageName()
				+ ".Hardware", Context.MODE_PRIVATE);
		String deviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		settingsStore = new PreferenceObfuscator(licensePrefs, new AESObfuscator(
				LicenseChecker.key, getPackageName(), deviceId));

		// Pre-fills the PIN from the encoded store, where an empty string means no PIN is set.
		pinPref.setPin(settingsStore.getString("pin", ""));
		pinPref.setOnPreferenceChangeListener(new PinChangeListener(this));

		locationPref = (LinkPreference) preferenceScreen
				.findPreference("locmgr");
		locationPref
				.setOnPreferenceClickListener(new OpenLocEditClickListener(this));

		locationModePref = (ListPreference) preferenceScreen
				.findPreference("alternate_location");
		// The stored value must be a numeric string. The values 0 to 2 map to the three location
		// mode labels, and any other number gives an empty summary.
		locationModePref.setSummary(getLocationModeSummary(Integer
				.parseInt(locationModePref.getValue())));
		locationModePref
				.setOnPreferenceChangeListener(new LogLevelChangeListener(
						this));

		newFeaturesPref = (LinkPreference) preferenceScreen
				.findPreference("new_features");
		newFeaturesPref
				.setOnPreferenceClickListener(new OpenWelcomeClickListener(this));

		aboutPref = (LinkPreference) preferenceScreen.findPreference("aboutphw");
		aboutPref.setOnPreferenceClickListener(new OpenAboutClickListener(this));

		websitePref = (LinkPreference) preferenceScreen.findPreference("website");
		websitePref.setOnPreferenceClickListener(new OpenWebsiteClickListener(this));

		mailLogPref = (LinkPreference) preferenceScreen
				.findPreference("maillog");
		mailLogPref
				.setOnPreferenceClickListener(new MailLogClickListener(this));

		versionPref = (LinkPreference) preferenceScreen.findPreference("version");
		// If the lookup fails, the empty PackageInfo is kept and the summary is still set from it.
		PackageInfo pi = new PackageInfo();
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
		}
		String extra = "";
		// Builds whose package name contains "store" get "St" appended to the version name.
		if (getPackageName().contains("store")) { //$NON-NLS-1$
			extra = "St"; //$NON-NLS-1$
		}
		versionPref.setSummary(pi.versionName + extra);

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean isCdma = false;
		// Any failure reading the phone type is treated as not CDMA.
		try {
			isCdma = ((tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA));
		} catch (Exception ex) {
			isCdma = false;
		}
		PreferenceCategory category = (PreferenceCategory) preferenceScreen
				.findPreference("settings_one");
		// The alternate data option is removed on API 14 and up and on every CDMA phone.
		if (Build.VERSION.SDK_INT >= 14 || isCdma) {
			category.removePreference(alternateDataPref);
		}

		if (!((Build.VERSION.SDK_INT < 10 || secHoleUtilsInstalled) && !isCdma)) {
			// PIN only before Gingerbread or with SecHoleUtils, never on CDMA
			category.removePreference(pinPref);
			// Whenever the entry is hidden, the encoded store is left holding an empty PIN. For
			// example, API 15 GSM without SecHoleUtils removes and clears it, while API 9 GSM
			// keeps it.
			settingsStore.put("pin", ""); //$NON-NLS-1$ //$NON-NLS-2$
			settingsStore.save();
		}
		// The mail-log entry is removed on every device.
		category.removePreference(mailLogPref);
	}

	/**
	 * Maps the location mode index to its label: 0, 1 and 2 give the first, second and third
	 * option strings. Any other value returns an empty string.
	 */
	final String getLocationModeSummary(int option) {
		String rc = ""; //$NON-NLS-1$
		switch (option) {
		case 0:
			rc = getString(R.string.alternate_location_first);
			break;
		case 1:
			rc = getString(R.string.alternate_location_second);
			break;
		case 2:
			rc = getString(R.string.alternate_location_third);
			break;
		}
		return rc;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only dialog id 0 is built: a notice titled with the third location option's label, with
		// an OK button. Any other id returns null.
		if (id == 0) {
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.alternate_location_third)
					.setMessage(R.string.dialog_notice_message)
					.setPositiveButton(R.string.ok,
							new SettingsNoOpClickListener(this)).create();
		}
		return dialog;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean rc = false;

		switch (item.getItemId()) {

		case android.R.id.home:
			// CLEAR_TOP finishes the activities above an existing PhoneWeaver instance in the task
			// instead of stacking another copy on top.
			final Intent intent = new Intent(this, PhoneWeaver.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			rc = true;
			break;
		}

		return rc;
	}

}
