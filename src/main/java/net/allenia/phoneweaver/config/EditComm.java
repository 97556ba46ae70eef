/*
 * Builds a preference screen for editing the communication settings of one stored profile, chosen
 * by the integer ProfileID extra. onCreate loads the profile through a ProfileManager and fills
 * each list preference from a profile value written as a decimal string, with a label from
 * getRadioLabel or getAutoSyncLabel as its summary. Each preference gets a listener built with
 * this activity, and most fields are package-visible. On API 8 or later the call filter list is
 * filled from a CallWeaver content provider and reconciled with the filter states saved in the
 * profile. updateEnabledState ties several entries to the phone radio value.
 */
package net.allenia.phoneweaver.config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;

import net.allenia.phoneweaver.CrashHandler;
import net.allenia.phoneweaver.Profile;
import net.allenia.phoneweaver.ProfileManager;
import net.allenia.phoneweaver.ResString;
import net.allenia.phoneweaver.XmlRes;

public class EditComm extends PreferenceActivity {

	ListPreference radioWifi;
	ListPreference radioBluetooth;
	ListPreference radioGps;
	ListPreference radioPhone;
	ListPreference radioData;
	ListPreference radioMms;
	private ListPreference radio4g;
	ListPreference phoneAnswer;
	ListPreference phoneSpeaker;
	ListPreference autoSync;
	Profile profileSettings;
	ProfileManager profileManager;

	private PreferenceScreen screen;

	CheckBoxPreference callFilterEnabled;
	MultiSelectPreference callFilter;
	private CharSequence[] filterNames;
	private byte[] filterEnabled;
	boolean callWeaverInstalled = true;

	/**
	 * Maps a stored radio value to its summary text: 0, 1 and 2 each have a string, and any other
	 * value gives an empty summary.
	 */
	final String getRadioLabel(int value) {
		String labelString = "";
		switch (value) {
		case 0:
			labelString = getString(ResString.noChange);
			break;
		case 1:
			labelString = getString(ResString.radioOn);
			break;
		case 2:
			labelString = getString(ResString.radioOff);
			break;
		}
		return labelString;
	}

	/**
	 * Disables the data, MMS, answer and speaker entries when the phone radio value (radio index
	 * 2) is 1, and enables them for any other value. It reads all five list fields, so it must run
	 * only after onCreate has looked them up.
	 */
	final void updateEnabledState() {
		boolean radioEnabled = true;
		if (profileSettings.getRadio(2) == 1) {
			radioEnabled = false;
		}

		radioData.setEnabled(radioEnabled);
		radioMms.setEnabled(radioEnabled);
		phoneAnswer.setEnabled(radioEnabled);
		phoneSpeaker.setEnabled(radioEnabled);

		// Enable/disable bluetooth entry only if API level is below 9, otherwise enable always
		boolean btEnabled = radioEnabled || Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
		radioBluetooth.setEnabled(btEnabled);
	}

	/**
	 * Same mapping as getRadioLabel but with the auto-sync strings: 0, 1 and 2 each have a label,
	 * and other values give "".
	 */
	final String getAutoSyncLabel(int value) {
		String labelString = "";
		switch (value) {
		case 0:
			labelString = getString(ResString.noChange);
			break;
		case 1:
			labelString = getString(ResString.autoSyncOn);
			break;
		case 2:
			labelString = getString(ResString.autoSyncOff);
			break;
		}
		return labelString;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Replaces the process-wide default handler every time this screen is created.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

		// With no ProfileID extra the profile with id 0 is edited.
		int profileID = getIntent().getIntExtra("net.allenia.phoneweaver.ProfileID", 0);

		profileManager = new ProfileManager(this);
		profileSettings = profileManager.getProfile(profileID);

		addPreferencesFromResource(XmlRes.profileEditorComm);

		screen = getPreferenceScreen();

		radioWifi = (ListPreference) screen.findPreference("radiowifi");
		// ListPreference values are strings, so the stored int is written in decimal to match an
		// entry value such as "2".
		radioWifi.setValue(Integer.toString(profileSettings.getRadio(0)));
		radioWifi.setSummary(getRadioLabel(profileSettings.getRadio(0)));
		radioWifi.setOnPreferenceChangeListener(new WifiChangeListener(this));

		radioGps = (ListPreference) screen.findPreference("radiogps");
		// The radio indexes used here are 0 wifi, 5 GPS, 3 data, 4 MMS, 1 Bluetooth and 2 phone.
		radioGps.setValue(Integer.toString(profileSettings.getRadio(5)));
		radioGps.setSummary(getRadioLabel(profileSettings.getRadio(5)));
		radioGps.setOnPreferenceChangeListener(new GpsChangeListener(this));

		radioData = (ListPreference) screen.findPreference("radiodata");
		radioData.setValue(Integer.toString(profileSettings.getRadio(3)));
		radioData.setSummary(getRadioLabel(profileSettings.getRadio(3)));
		radioData.setOnPreferenceChangeListener(new DataChangeListener(this));

		radioMms = (ListPreference) screen.findPreference("radiomms");
		radioMms.setValue(Integer.toString(profileSettings.getRadio(4)));
		radioMms.setSummary(getRadioLabel(profileSettings.getRadio(4)));
		radioMms.setOnPreferenceChangeListener(new MmsChangeListener(this));

		try {
			TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (phone.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM) {
				radioMms.setEnabled(false); // not a GSM phone so disable the MMS setting
			}
		} catch (Exception exc) {
			// A failure to read the phone type is logged and leaves the MMS entry as it was.
			profileManager.logError("ERROR 609:" + exc.getMessage());
		}

		radioBluetooth = (ListPreference) screen.findPreference("radiobluetooth");
		radioBluetooth.setValue(Integer.toString(profileSettings.getRadio(1)));
		radioBluetooth.setSummary(getRadioLabel(profileSettings.getRadio(1)));
		radioBluetooth.setOnPreferenceChangeListener(new BluetoothChangeListener(this));

		phoneAnswer = (ListPreference) screen.findPreference("phoneanswer");
		phoneAnswer.setValue(Integer.toString(profileSettings.getPhoneAnswer()));
		phoneAnswer.setSummary(getRadioLabel(profileSettings.getPhoneAnswer()));
		phoneAnswer.setOnPreferenceChangeListener(new PhoneAnswerChangeListener(this));

		phoneSpeaker = (ListPreference) screen.findPreference("phonespeaker");
		phoneSpeaker.setValue(Integer.toString(profileSettings.getPhoneSpeaker()));
		phoneSpeaker.setSummary(getRadioLabel(profileSettings.getPhoneSpeaker()));
		phoneSpeaker.setOnPreferenceChangeListener(new PhoneSpeakerChangeListener(this));

		autoSync = (ListPreference) screen.findPreference("autosync");
		int aval = profileSettings.getAutoSync();
		autoSync.setValue(Integer.toString(aval));
		autoSync.setSummary(getAutoSyncLabel(aval));
		autoSync.setOnPreferenceChangeListener(new AutoSyncChangeListener(this));

		// Remove the 4g radio preference
		radio4g = (ListPreference) screen.findPreference("radio4g");
		// The 4G entry is loaded from the XML resource but always taken off the screen, so radio4g
		// is never shown.
		screen.removePreference(radio4g);

		callFilterEnabled = (CheckBoxPreference) screen.findPreference("call_filter_enabled");
		// CallWeaver counts as installed if either package name is found. Only when both lookups
		// throw NameNotFoundException does the flag become false.
		callWeaverInstalled = true;
		try {
			getPackageManager().getPackageInfo("net.allenia.callweaver", PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e1) {
			try {
				getPackageManager().getPackageInfo("net.allenia.store.callweaver", PackageManager.GET_META_DATA);
			} catch (NameNotFoundException e2) {
				callWeaverInstalled = false;
			}
		}
		if (callWeaverInstalled) {
			callFilterEnabled.setChecked(profileSettings.isCallFilterEnabled());
		}
		else {
			callFilterEnabled.setChecked(false);
			// Without CallWeaver the saved flag is cleared in the profile object, not only
			// unchecked on screen.
			profileSettings.setCallFilterEnabled(false);
		}

		callFilterEnabled.setOnPreferenceChangeListener(new CallFilterEnabledChangeListener(this));

		callFilter = (MultiSelectPreference) screen.findPreference("call_filter");
		callFilter.enableInvert();

		// The call filter preference requires API level 8 or later
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			callFilter.markHasEntries();

			callFilter.enableSelectNone();
			callFilter.setSummary(getString(ResString.callFilterSummary));
			callFilter.enableExtra();

			// States saved by position in the list of shown filters, not by filter name.
			ArrayList<Boolean> savedStates = profileSettings.getCallFilterStates();
			// get the filter names and their selected state
			// Query the CallWeaver content provider
			ContentResolver r = getContentResolver();
			Cursor c = null;
			try {
				// If this query throws, c stays null and the second provider authority below is
				// tried.
				c = r.query(Uri.parse("content://net.allenia.provider.callweaver/filters"), new String[] { "Name", "Type", "Enabled" }, null,
						null, null);
			} catch (Exception e1) {
			}
			try {
				if (c == null) {
					c = r.query(Uri.parse("content://net.allenia.provider.callweavers/filters"), new String[] { "Name", "Type",
							"Enabled" }, null, null, null);
				}
				// The arrays are sized for every cursor row first and trimmed after the loop, once
				// it is known how many rows can be shown.
				if (c != null && c.getCount() > 0) {
					int count = c.getCount();
					// Create the filter preference so people can pick individuals
					filterNames = new CharSequence[count];
					boolean[] checked = new boolean[count];
					// filterEnabled gets one slot per row, indexed by idx, so it covers hidden
					// filters too. filterNames and checked are indexed by i and hold only the rows
					// that are shown.
					filterEnabled = new byte[count + 1];
					int idx = 0; // all filters so they can be written out to profiles
					int i = 0; // Valid filters we can show
					while (c.moveToNext()) {
						int type = c.getInt(c.getColumnIndex("Type"));
						// set the filter enable status in an array so we can easily write it out to the profile
						filterEnabled[idx] = (byte) c.getInt(c.getColumnIndex("Enabled"));
						// Rows of type -1 or 4 are skipped for display but still counted in idx.
						// For example, types 0, -1, 2, 4, 1 give idx 5 and i 3.
						if (type != -1 && type != 4) {
							filterNames[i] = c.getString(c.getColumnIndex("Name"));
							// Set the selected flag of the filter entry
							checked[i] = (filterEnabled[idx] != 0);
							i++;
						}
						idx++;
					}
					// Only the i listed filters are offered
					count = i;
					filterNames = Arrays.copyOf(filterNames, count);
					checked = Arrays.copyOf(checked, count);
					// Reconcile our list of values that we saved with the current list of values
					int vsize = savedStates.size();
					// Saved states win over the provider's Enabled flag for positions that were
					// saved before. New positions take the provider value and are appended to the
					// profile. With 3 shown filters and 2 saved states, checked[0] and checked[1]
					// come from the profile, and checked[2] is appended.
					for (int t = 0; t < count; t++) {
						if (t < vsize) {
							checked[t] = (savedStates.get(t).booleanValue());
						}
						else {
							profileSettings.addCallFilterState(checked[t]);
						}
					}
					// Populate the call filter with names and enabled status
					callFilter.setItems(filterNames, checked);
				}
				else if (callWeaverInstalled) {
					// No filters available, remove the call filter preferences
					screen.removePreference(callFilter);
					// When CallWeaver is not installed and no rows come back, both entries stay on
					// screen, the checkbox stays unchecked, and no items are set.
					screen.removePreference(callFilterEnabled);
				}
			} catch (Exception e) {
			} finally {
				if (c != null)
					c.close();
			}
			// The listener is attached even when the preference was just removed from the screen.
			callFilter.setOnPreferenceChangeListener(new CallFilterChangeListener(this));
		}
		else {
			screen.removePreference(callFilter);
			screen.removePreference(callFilterEnabled);
		}

		radioPhone = (ListPreference) screen.findPreference("radiophone");
		radioPhone.setValue(Integer.toString(profileSettings.getRadio(2)));
		radioPhone.setSummary(getRadioLabel(profileSettings.getRadio(2)));

		// Runs after every list field is assigned and before the phone radio listener is attached,
		// so the initial state follows the stored phone radio value.
		updateEnabledState();

		radioPhone.setOnPreferenceChangeListener(new PhoneRadioChangeListener(this));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Only id 1 builds a dialog. Any other id returns null.
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(ResString.dialogTitle).setMessage(ResString.dialogMessage)
					.setPositiveButton(ResString.dialogPositive, new DialogPositiveClickListener(this))
					.setNegativeButton(ResString.dialogNegative, new DialogNegativeClickListener(this)).create();
			break;
		}

		return dialog;
	}

}
