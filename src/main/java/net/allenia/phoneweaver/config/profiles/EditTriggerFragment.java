/*
 * Edits the trigger settings of one profile, found by the id in the launching intent, on a
 * preference screen inflated from a resource. onCreate loads the profile and finds each
 * preference, seeds it from the profile, and attaches a listener object that gets this fragment as
 * owner, so the listener can reach the package-visible fields such as profile and weekSlot.
 * Several pickers get option lists built at runtime from calendars, configured Wi-Fi networks,
 * bonded Bluetooth devices, a tag content provider, stored locations and time filter names, most
 * with fixed leading entries such as Ignore. refreshVisibility then adds or removes preferences so
 * that only those that fit the profile's event type, 0 to 4, are shown. onActivityResult rebuilds
 * the location list when request code 1 returns.
 */
package net.allenia.phoneweaver.config.profiles;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import net.allenia.phoneweaver.util.Logger;
import net.allenia.phoneweaver.util.SystemUtils;
import net.allenia.phoneweaver.calendar.CalendarReader;
import net.allenia.phoneweaver.calendar.TouchDownCalendarReader;
import net.allenia.phoneweaver.config.preferences.LinkPreference;
import net.allenia.phoneweaver.config.preferences.MultiSelectPreference;
import net.allenia.phoneweaver.config.preferences.SeekBarPreference;
import net.allenia.phoneweaver.config.preferences.TextPreference;
import net.allenia.phoneweaver.config.preferences.TimePickerPreference;
import net.allenia.phoneweaver.config.preferences.WeekTimePickerPreference;
import net.allenia.phoneweaver.hardware.WifiHelper;
import net.allenia.phoneweaver.location.LocationFingerprint;
import net.allenia.phoneweaver.logic.Profile;
import net.allenia.phoneweaver.logic.ProfileManager;
import net.allenia.store.phoneweaver.R;

@SuppressLint("NewApi")
public class EditTriggerFragment extends PreferenceFragment implements ActivityResultCallback {
	/**
	 * Reads and stores profiles; onCreate also uses it for the location list and the time filter
	 * names.
	 */
	ProfileManager profileManager;
	/**
	 * Loaded once in onCreate; the listeners change this object through their owner reference.
	 */
	Profile profile;
	MultiSelectPreference locationPref;
	MultiSelectPreference calendarPref;
	MultiSelectPreference timeFilterPref;
	MultiSelectPreference connWifiPref;
	MultiSelectPreference btDevicePref;
	ListPreference calStatePref;
	private TextPreference calSubPref;
	private TextPreference calLocPref;
	ListPreference connPowerPref;
	ListPreference connHeadsetPref;
	ListPreference connDockPref;
	SeekBarPreference connBatteryPref;
	ListPreference nfcTagPref;
	private CheckBoxPreference manualTimedEnbPref;
	private ListPreference eventTypePref;
	TimePickerPreference manualTimedTimerPref;
	/**
	 * One picker for each of the four weekly schedule slots, found by the keys "timeweek0" to
	 * "timeweek3".
	 */
	WeekTimePickerPreference[] weekTimePrefs = new WeekTimePickerPreference[4];
	/**
	 * A field rather than a local, used as the loop index over the week slots in both onCreate and
	 * refreshVisibility, so it holds 4 after either loop ends.
	 */
	int weekSlot;
	/**
	 * Rebuilt by updateLocationSummary; position i matches the i-th location returned by
	 * profileManager.getLocations().
	 */
	CharSequence[] locationNames;
	/**
	 * List of Hashtables read by the keys "name", "_id" and "type"; its order sets the calendar
	 * picker positions from 1 on.
	 */
	private ArrayList calendars;
	private LinkPreference locMgrPref;
	private PreferenceScreen preferenceScreen;
	private CheckBoxPreference canOverridePref;
	Logger logger;
    /**
     * Number of entries in the Bluetooth picker: the bonded devices plus the two fixed entries
     * Ignore and Any. It stays 0 when Bluetooth is off.
     */
    private int btDeviceCount;
    /**
     * Set in onCreate when any calendar has id "99" or type "google"; refreshVisibility enables
     * the calendar state picker only when it is true.
     */
    private boolean hasGoogleCalendar;
    /**
     * Static, so the application context is shared by every instance of this fragment.
     */
    static Context appContext;
    /**
     * Number of tags read from the tag provider; refreshVisibility hides the tag picker when it is
     * 0.
     */
    private int nfcTagCount = 0;

    @Override
    @SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Intent intent = getActivity().getIntent();
        appContext = getActivity().getApplicationContext();
        // A missing extra gives profile id 0.
        int profileId = intent.getIntExtra("net.allenia.phoneweaver.ProfileID",0);
		profileManager = new ProfileManager(appContext);
		profile = profileManager.getProfile(profileId);
		logger = new Logger(getActivity());
		// The resource has to be inflated before any findPreference call below, or those calls
		// find nothing.
		addPreferencesFromResource(R.xml.edittrigger);
        preferenceScreen = getPreferenceScreen();
        canOverridePref = (CheckBoxPreference) preferenceScreen.findPreference("canoverride");
        canOverridePref.setChecked(profile.canOverride());
        canOverridePref.setOnPreferenceChangeListener(new CanOverrideListener(this));
		manualTimedTimerPref = (TimePickerPreference) preferenceScreen.findPreference("manualtimedtimer");
		manualTimedTimerPref.setTime(profile.getTimerHours(), profile.getTimerMinutes());
		manualTimedTimerPref.setEnabled(profile.isManualTimedEnabled());
		manualTimedTimerPref.setOnPreferenceChangeListener(new RangeChangeListener(this));
		manualTimedEnbPref = (CheckBoxPreference) preferenceScreen.findPreference("manualtimedenb");
		manualTimedEnbPref.setChecked(profile.isManualTimedEnabled());
		manualTimedEnbPref.setOnPreferenceChangeListener(new EnableToggleListener(this));
		// Each week slot gets a 10-int array: indexes 0 to 6 hold 1 or 0 for whether day j is
		// scheduled, 7 the hour, 8 the minute, and 9 the slot number. For example, slot 2
		// scheduled on days 0 and 4 at 8:30 gives {1,0,0,0,1,0,0,8,30,2}.
		for (weekSlot = 0; weekSlot < 4; weekSlot++) {
			weekTimePrefs[weekSlot] = (WeekTimePickerPreference) preferenceScreen
					.findPreference("timeweek" + Integer.toString(weekSlot));
			int days[] = new int[10];
			for (int j = 0; j < 7; j++) {
				if (profile.isScheduled(j, weekSlot)) {
					days[j] = 1;
				} else {
					days[j] = 0;
				}
			}
			days[7] = profile.getHour(weekSlot);
			days[8] = profile.getMinute(weekSlot);
			days[9] = weekSlot;
			weekTimePrefs[weekSlot].setValues(days);
			// Enabled when the profile has a start time or is type 1; refreshVisibility sets this
			// again for the type that is current.
			boolean enable = false;
			if (profile.hasStartTime()) {
				enable = true;
			}
			if (profile.getType() == 1) {
				enable = true;
			}
			weekTimePrefs[weekSlot].setEnabled(enable);
			weekTimePrefs[weekSlot].setOnPreferenceChangeListener(new WeekdayScheduleListener(this));
		}
		locationPref = (MultiSelectPreference) preferenceScreen.findPreference("setlocation");
		locationPref.setAllowEmpty(true);
		updateLocationSummary();
		locationPref.setOnPreferenceChangeListener(new PackageSelectionListener(this));
		locMgrPref = (LinkPreference) getPreferenceScreen().findPreference("locmgr");
		locMgrPref.setOnPreferenceClickListener(new LocationEditClickListener(this));
		calendarPref = (MultiSelectPreference) preferenceScreen.findPreference("calendar");
		calendarPref.setAllSelected(true);
		if (calendars != null) calendars.clear();
        // TouchDown calendar ids come first and the other calendar ids are appended to them, so
        // that order decides where each calendar sits in the picker.
        calendars = TouchDownCalendarReader.loadCalendarIds(appContext);		
        calendars = CalendarReader.appendCalendarIds(appContext, calendars);
        // The arrays are one longer than the list because index 0 is the "All" entry, with the id
        // -1.
        CharSequence[] calendarNames = new CharSequence[calendars.size() + 1];
		int[] calendarIds = new int[calendars.size() + 1];
		boolean[] selected = new boolean[calendars.size() + 1];
        calendarNames[0] = getString(R.string.all);
		calendarIds[0] = -1;
		selected[0] = false;
        hasGoogleCalendar = false;
		int itemCt = 1;
        for(Hashtable calendar : (ArrayList<Hashtable>)calendars) {
			// This guard keeps itemCt inside the arrays, which were sized from the same list.
			if (itemCt < calendarNames.length) {
				calendarNames[itemCt] = (CharSequence) calendar.get("name");
                String id = (String)calendar.get("_id");
				// An "_id" that is not a decimal integer makes Integer.valueOf throw a
				// NumberFormatException out of onCreate.
				calendarIds[itemCt] = Integer.valueOf(id);
                if (id.equals("99")) hasGoogleCalendar = true;
                if (((String)calendar.get("type")).equals("google")) hasGoogleCalendar = true;
                itemCt ++;
            }
		}
		ArrayList chosenCalendars = profile.getCalendarIds();
		// For specific calendars, each stored id is looked up among picker positions 1 and up. For
		// example, stored [5] with calendarIds {-1,3,5} checks position 2. A stored id with no
		// match is skipped.
		if (profile.hasCalendars()) {
			calendarPref.setSummary(R.string.specific);
			if (chosenCalendars != null) {
				for (Object chosenCalendarObject : chosenCalendars) {
					int chosenCalendar = (Integer) chosenCalendarObject;

					for (itemCt = 1; itemCt < calendarNames.length; itemCt++) {
						if (chosenCalendar == calendarIds[itemCt]) selected[itemCt] = true;
					}
				}
			}
		} else {
			// With no specific calendars, only the "All" entry is checked.
			selected[0] = true;
			calendarPref.setSummary(R.string.all);
		}
		calendarPref.setItems(calendarNames, selected);
		// The listener receives calendarIds so that it can map picker positions back to calendar
		// ids.
		calendarPref.setOnPreferenceChangeListener(new CategoryFilterListener(this, calendarIds));
		calStatePref = (ListPreference) preferenceScreen.findPreference("calstate");
		// The stored state (0 busy, 1 available, 2 ignore, as calStateName reads it) gives the
		// summary. The list index is the state plus one, wrapped at 3, so 0 goes to 1, 1 to 2, and
		// 2 to 0.
		int state = profile.getCalendarState();
		calStatePref.setSummary(calStateName(state));
		state = state + 1;
		if (state == 3) state = 0;
		calStatePref.setValueIndex(state);
		calStatePref.setOnPreferenceChangeListener(new IntervalChangeListener(this));
		calSubPref = (TextPreference) preferenceScreen.findPreference("calendarsub");
		calSubPref.setText(profile.getCalendarSubject());
		calSubPref.setOnPreferenceChangeListener(new TextChangeListener(this));
		calLocPref = (TextPreference) preferenceScreen.findPreference("calendarloc");
		calLocPref.setText(profile.getCalendarLocation());
		calLocPref.setOnPreferenceChangeListener(new CalendarLocationListener(this));
		connPowerPref = (ListPreference) preferenceScreen.findPreference("connpower");
		// The power state is used directly as the list index; powerName reads 0 to 4.
		state = profile.getPowerState();
		connPowerPref.setSummary(powerName(state));
		connPowerPref.setValueIndex(state);
		connPowerPref.setOnPreferenceChangeListener(new ModeChangeListener(this));
		connHeadsetPref = (ListPreference) preferenceScreen.findPreference("connheadset");
		state = profile.getHeadsetState();
		connHeadsetPref.setSummary(headsetName(state));
		connHeadsetPref.setValueIndex(state);
		// The headset and dock pickers are enabled only on API level 5 or later.
		if (Build.VERSION.SDK_INT>=5) {
			connHeadsetPref.setEnabled(true);
		} else {
			connHeadsetPref.setEnabled(false);
		}
		connHeadsetPref.setOnPreferenceChangeListener(new ThresholdChangeListener(this));
		connDockPref = (ListPreference) preferenceScreen.findPreference("conndock");
		state = profile.getDockState();
		connDockPref.setSummary(dockName(state));
		connDockPref.setValueIndex(state);
		if (Build.VERSION.SDK_INT>=5) {
			connDockPref.setEnabled(true);
		} else {
			connDockPref.setEnabled(false);
		}
		connDockPref.setOnPreferenceChangeListener(new LevelChangeListener(this));
        connWifiPref = (MultiSelectPreference) preferenceScreen.findPreference("connwifi");
        WifiHelper wifiHelper = new WifiHelper(appContext);
		CharSequence[] wifiSSIDs;
        // The Wi-Fi list is built only while Wi-Fi is enabled, and it lists configured networks,
        // not live scan results.
        if (wifiHelper.isWifiEnabled()) {
            List wifiScanResults = wifiHelper.getConfiguredNetworks();
            // Two extra slots hold the fixed entries Ignore at 0 and Any at 1, so network k lands
            // at index k + 2.
            wifiSSIDs = new CharSequence[wifiScanResults.size() + 2];
            boolean[] wifiSelected = new boolean[wifiSSIDs.length];
            int wifiIndex = 2;
            wifiSSIDs[0] = getString(R.string.ignore);
            wifiSSIDs[1] = getString(R.string.any);
            wifiSelected[0] = false;
            wifiSelected[1] = false;
            for (Object aWifiScanResults : wifiScanResults) {
                WifiConfiguration wc = (WifiConfiguration) aWifiScanResults;
                if (wc.SSID != null && !wc.SSID.equals("")) {
                    // Dropping the first and last characters removes the double quotes that
                    // WifiConfiguration puts around a UTF-8 SSID, so "\"Home\"" becomes Home.
                    wifiSSIDs[wifiIndex] = wc.SSID.substring(1, wc.SSID.length() - 1);
                } else {
                    // A null or empty SSID still takes a slot, as an empty label, so the indexes
                    // stay in line with the list.
                    wifiSSIDs[wifiIndex] = "";
                }
                wifiSelected[wifiIndex] = false;
                wifiIndex++;
            }
            ArrayList wifiProfiles = profile.getWifiSsids();
            int wifiMode = profile.getWifiMode();
            // Mode 0 checks Ignore, 1 checks Any, and 2 checks every network whose stripped SSID
            // equals a stored one. Any other mode checks nothing and leaves the summary as it is.
            switch (wifiMode) {
                case 0:
                    connWifiPref.setSummary(R.string.ignore);
                    wifiSelected[0] = true;
                    break;
                case 1:
                    connWifiPref.setSummary(R.string.any);
                    wifiSelected[1] = true;
                    break;
                case 2:
                    connWifiPref.setSummary(R.string.specific);
                    if (wifiProfiles != null) {
                        for (Object wifiProfile : wifiProfiles) {
                            String item = (String) wifiProfile;
                            for (wifiIndex = 2; wifiIndex < wifiSSIDs.length; wifiIndex++) {
                                if (item.equals(wifiSSIDs[wifiIndex])) wifiSelected[wifiIndex] = true;
                            }
                        }
                    }
                    break;
            }
            connWifiPref.setItems(wifiSSIDs, wifiSelected);
        } else {
            connWifiPref.setEnabled(false);
            connWifiPref.setSummary(R.string.radio_disable);
            // With Wi-Fi off, the listener still gets an array, of length 1 and holding no name.
            wifiSSIDs = new CharSequence[1];
        }
        connWifiPref.setOnPreferenceChangeListener(new SourceFilterListener(this, wifiSSIDs));
        btDevicePref = (MultiSelectPreference) preferenceScreen.findPreference("bt_device");
		CharSequence[] btAddresses;
        BluetoothAdapter btAdapter = null;
        btDeviceCount = 0;
        // getDefaultAdapter returns null on a device without Bluetooth, and any exception here is
        // swallowed, so btAdapter can stay null; both cases take the disabled branch below.
        try {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        catch (Exception e) {
            // Nothing to do
        }
        // Devices are listed only while the adapter is STATE_ON; turning on, turning off and off
        // all disable the picker.
        if ((btAdapter!=null) &&(btAdapter.getState() == BluetoothAdapter.STATE_ON)) {
            ArrayList bondedDevices = SystemUtils.listBondedDevices(btAdapter);
            if (bondedDevices != null) {
                btDeviceCount = bondedDevices.size() + 2;
            }
            else {
                btDeviceCount = 2;
            }
            CharSequence[] btDisplayNames = new CharSequence[btDeviceCount];
            btAddresses = new CharSequence[btDeviceCount];
            boolean[] btSelected = new boolean[btDeviceCount];
            int btIndex = 2;
            // These placeholders keep btAddresses aligned with btDisplayNames. Matching starts at index
            // 2, so they are never compared.
            btAddresses[0] = "address";
            btAddresses[1] = btAddresses[0];
            btDisplayNames[0] = getString(R.string.ignore);
            btDisplayNames[1] = getString(R.string.any);
            btSelected[0] = false;
            btSelected[1] = false;
            if (bondedDevices != null) {
                for (Object bondedDevice : bondedDevices) {
                    // Each bonded device is a Hashtable read by "name" and "address"; display
                    // names and addresses are stored at the same index.
                    Hashtable pairing = (Hashtable) bondedDevice;
                    btDisplayNames[btIndex] = (CharSequence) pairing.get("name");
                    btAddresses[btIndex] = (CharSequence) pairing.get("address");
                    btSelected[btIndex] = false;
                    btIndex++;
                }
            }
            // The profile stores Bluetooth addresses, and they are matched against btAddresses,
            // not display names, so a device whose name changed still matches.
            ArrayList pairedDevices = profile.getBluetoothAddresses();
            int pairedFilterType = profile.getBluetoothMode();
            switch (pairedFilterType) {
                case 0:
                    btDevicePref.setSummary(R.string.ignore);
                    btSelected[0] = true;
                    break;
                case 1:
                    btDevicePref.setSummary(R.string.any);
                    btSelected[1] = true;
                    break;
                case 2:
                    btDevicePref.setSummary(R.string.specific);
                    if (pairedDevices != null) {
                        for (Object pairedDevice : pairedDevices) {
                            String device = (String) pairedDevice;
                            for (btIndex = 2; btIndex < btDeviceCount; btIndex++) {
                                if (device.equals(btAddresses[btIndex])) btSelected[btIndex] = true;
                            }
                        }
                    }
                    break;
            }
            btDevicePref.setItems(btDisplayNames, btSelected);
        } else {
            // With Bluetooth unavailable, the listener gets null in place of an address array.
            btAddresses = null;
            btDevicePref.setEnabled(false);
            btDevicePref.setSummary(R.string.radio_disable);

        }
        btDevicePref.setOnPreferenceChangeListener(new TypeFilterListener(this, btAddresses));
		nfcTagPref = (ListPreference) preferenceScreen.findPreference("nfc_tag_sel");
		String selectedTag = profile.getNfcTag();
		ContentResolver cr = appContext.getContentResolver();
		Cursor c = null;
		// Parallel lists: keyList.get(i) and nameList.get(i) come from the same provider row.
		ArrayList keyList = new ArrayList();
		ArrayList nameList = new ArrayList();
		try {
			// Any exception from the tag provider query or the cursor reads removes the tag
			// picker, and the lists stay empty, which leads to the nfcTagCount == 0 branch below.
			c = cr.query(Uri.parse("content://com.sbsh.provider.tagprovider/data"), new String[]{"key", "name"}, null, null, null);
			int nameCt = c.getCount();
			int keyCol = c.getColumnIndex("key");
			int nameCol = c.getColumnIndex("name");
			if (c != null && nameCt > 0) {
				while (c.moveToNext()) {
					keyList.add(c.getString(keyCol));
					nameList.add(c.getString(nameCol));
				}
			}
		} catch (Exception e) {
			// Tag reader not installed -- hide it
			preferenceScreen.removePreference(nfcTagPref);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		CharSequence entryValues[];
		CharSequence entrySummaries[];
		int nfcTagIndex = 0;
		String nfcTagDesc = "";
		nfcTagCount = keyList.size();
		// One extra slot holds Ignore at index 0 with an empty value, so tag k is at index k + 1.
		entryValues = new CharSequence[nfcTagCount + 1];
		entrySummaries = new CharSequence[nfcTagCount + 1];
		if (nfcTagCount > 0) {
			entrySummaries[0] = getResources().getString(R.string.ignore);
			entryValues[0] = "";
			int nfcTagIdx = 0;
			for (Object aKeyList : keyList) {
				String nfcTagKey = ((String)aKeyList);
				// The selected tag's picker index is its list position plus one. For example, a
				// match on the third key (nfcTagIdx 2) gives nfcTagIndex 3. With no match, the
				// index stays 0, which is Ignore.
				if (nfcTagKey.equals(selectedTag)) {
					nfcTagDesc = (String) nameList.get(nfcTagIdx);
					nfcTagIndex = nfcTagIdx + 1;
				}
				nfcTagIdx++;
				// nfcTagIdx is incremented first, so entries fill indexes 1 to n, and nameList is
				// read at nfcTagIdx - 1 to stay aligned.
				entryValues[nfcTagIdx] = nfcTagKey;
				entrySummaries[nfcTagIdx] = (CharSequence) nameList.get(nfcTagIdx - 1);
			}
			nfcTagPref.setEntries(entrySummaries);
			nfcTagPref.setEntryValues(entryValues);
			if (nfcTagIndex == 0) {
				nfcTagPref.setSummary(entrySummaries[0]); // Set to "Ignore"
			} else {
				nfcTagPref.setSummary(nfcTagDesc);
			}
			nfcTagPref.setValueIndex(nfcTagIndex);
		} else {
			// With no tags, the picker is removed; refreshVisibility checks nfcTagCount too, so it
			// never adds the picker back.
			preferenceScreen.removePreference(nfcTagPref);
		}
		// The listener gets the label array, which is of length 1 and holds no label when there
		// are no tags.
		nfcTagPref.setOnPreferenceChangeListener(new ListValueListener(this, entrySummaries));
        connBatteryPref = (SeekBarPreference) preferenceScreen.findPreference("connbattery");
		// A stored battery level of 100 sets the first value to 0 and any other level sets it to
		// 1; the level itself is passed as the second value.
		connBatteryPref.setValues((profile.getBatteryLevel() == 100) ? 0 : 1, profile.getBatteryLevel());
		// The battery seek bar is disabled for power states 2, 3 and 4 (external, AC, USB in
		// powerName) and enabled for 0 and 1.
		connBatteryPref.setEnabled(!((profile.getPowerState() == 2) || (profile.getPowerState() ==3) || (profile.getPowerState() == 4)));
		connBatteryPref.setOnPreferenceChangeListener(new PercentChangeListener(this));
		timeFilterPref = (MultiSelectPreference) preferenceScreen.findPreference("timefilter");
		timeFilterPref.setAllSelected(true);
		ArrayList filterList = profileManager.getTimeFilterNames();
		// Index 0 is Ignore, so filter k from the manager is at index k + 1.
		CharSequence[] timeFilterNames = new CharSequence[filterList.size() + 1];
		boolean[] timeFilterSelected = new boolean[timeFilterNames.length];
		int filterIndex = 1;
		timeFilterNames[0] = getString(R.string.ignore);
		timeFilterSelected[0] = false;
		for (String filterName : (ArrayList<String>) filterList) {
			timeFilterNames[filterIndex] = filterName;
			timeFilterSelected[filterIndex] = false;
			filterIndex++;
		}
		ArrayList chosenFilters = profile.getTimeFilters();
		// Stored filters are matched by name against picker positions 1 and up; a name that no
		// longer exists is skipped.
		if (profile.hasTimeFilters()) {
			timeFilterPref.setSummary(R.string.specific);
			if (chosenFilters != null) {
				for (Object chosenFilter : chosenFilters) {
					String chosenFilterItem = (String) chosenFilter;
					for (filterIndex = 1; filterIndex < timeFilterNames.length; filterIndex++) {
						if (chosenFilterItem.equals(timeFilterNames[filterIndex])) {
							timeFilterSelected[filterIndex] = true;
						}
					}
				}
			}
		} else {
			timeFilterSelected[0] = true;
			timeFilterPref.setSummary(R.string.ignore);
		}
		timeFilterPref.setItems(timeFilterNames, timeFilterSelected);
		timeFilterPref.setOnPreferenceChangeListener(new AppSelectionListener(
				this, timeFilterNames));
		eventTypePref = (ListPreference) preferenceScreen
				.findPreference("eventtype");
        // This has to run after every preference field is assigned, because it adds and removes
        // all of them.
        refreshVisibility();
		eventTypePref.setOnPreferenceChangeListener(new ChoiceChangeListener(this));
	}

	/**
	 * Rebuilds locationNames from the stored locations and checks each one whose label equals a
	 * name saved in the profile. The summary is the matched names, each followed by a space, so a
	 * profile with ["Home","Work"] gives "Home Work ". Saved names with no matching location are
	 * left out of both the checks and the summary.
	 */
	final void updateLocationSummary() {
		ArrayList locations = profileManager.getLocations();
		locationNames = new CharSequence[locations.size()];
		boolean[] selected = new boolean[locations.size()];
		int itemCt = 0;
		for (Object location1 : locations) {
			LocationFingerprint location = (LocationFingerprint) location1;
			locationNames[itemCt] = location.getLabel();
			selected[itemCt] = false;
			itemCt++;
		}
		ArrayList chosenLocs = profile.getLocations();
		String summaryStr = "";
		if (chosenLocs != null) {
			for (Object chosenLoc : chosenLocs) {
				String chosenLocStr = (String) chosenLoc;

				for (int i = 0; i < locationNames.length; i++) {
					if (chosenLocStr.equals(locationNames[i])) {
						selected[i] = true;
						summaryStr = summaryStr + chosenLocStr + " ";
					}
				}
			}
		}
		locationPref.setSummary(summaryStr);
		locationPref.setItems(locationNames, selected);
	}
    /**
     * Shows or hides preferences for the profile's type: 0 manual, 1 time, 2 location, 3 agenda, 4
     * power. The blocks run in order and each one adds or removes its own group. The time filter
     * is removed by the type 0 and 1 blocks and by the type 3 block, and added back only for types
     * 2 and 4. Week slots are shown for types 0 and 1 and removed for 2, 3 and 4.
     */
    final void refreshVisibility() {
        int eventType = profile.getType();
        // The list value is the type as decimal text, so type 3 selects the entry whose value is
        // "3".
        eventTypePref.setValue(Integer.toString(eventType));
        String summary = "";
        // A type outside 0 to 4 leaves the summary empty.
        switch (eventType) {
            case 0:
                if (profile.hasStartTime()) {
                    summary =  getString(R.string.manual_with_time);
                }
                else {
                    summary = getString(R.string.manual);
                }
                break;
            case 1:
                summary = getString(R.string.Time);
                break;
            case 2:
                summary = getString(R.string.Location);
                break;
            case 3:
                summary = getString(R.string.Agenda);
                break;
            case 4:
                summary = getString(R.string.power);
                break;
        }
        eventTypePref.setSummary(summary);
        // In manual mode the week slots follow hasStartTime, while type 1 below always enables
        // them.
        if (eventType == 0) {
            preferenceScreen.addPreference(canOverridePref);
            canOverridePref.setChecked(profile.canOverride());

            preferenceScreen.addPreference(manualTimedEnbPref);
            manualTimedEnbPref.setChecked(profile.isManualTimedEnabled());
            preferenceScreen.addPreference(manualTimedTimerPref);
            manualTimedTimerPref.setTime(profile.getTimerHours(), profile.getTimerMinutes());
            preferenceScreen.removePreference(timeFilterPref);
            for (weekSlot = 0; weekSlot < 4; weekSlot++) {
                preferenceScreen.addPreference(weekTimePrefs[weekSlot]);
                int days[] = new int[10];
                for (int j = 0; j < 7; j++) {
                    if (profile.isScheduled(j, weekSlot)) {
                        days[j] = 1;
                    } else {
                        days[j] = 0;
                    }
                }
                days[7] = profile.getHour(weekSlot);
                days[8] = profile.getMinute(weekSlot);
                days[9] = weekSlot;
                weekTimePrefs[weekSlot].setValues(days);
                weekTimePrefs[weekSlot].setEnabled(profile.hasStartTime());
            }
        }
        else {
            // The timer preferences are hidden for every type except 0.
            preferenceScreen.removePreference(manualTimedEnbPref);
            preferenceScreen.removePreference(manualTimedTimerPref);
        }
        if (eventType == 1) {
            preferenceScreen.addPreference(canOverridePref);
            canOverridePref.setChecked(profile.canOverride());
            preferenceScreen.removePreference(timeFilterPref);
            for (weekSlot = 0; weekSlot < 4; weekSlot++) {
                preferenceScreen.addPreference(weekTimePrefs[weekSlot]);
                int days[] = new int[10];
                for (int j = 0; j < 7; j++) {
                    if (profile.isScheduled(j, weekSlot)) {
                        days[j] = 1;
                    } else {
                        days[j] = 0;
                    }
                }
                days[7] = profile.getHour(weekSlot);
                days[8] = profile.getMinute(weekSlot);
                days[9] = weekSlot;
                weekTimePrefs[weekSlot].setValues(days);
                weekTimePrefs[weekSlot].setEnabled(true);
            }
        }
        if (eventType == 2) {
            preferenceScreen.addPreference(canOverridePref);
            canOverridePref.setChecked(profile.canOverride());
            preferenceScreen.addPreference(locationPref);
            preferenceScreen.addPreference(locMgrPref);
            preferenceScreen.addPreference(timeFilterPref);
            for (weekSlot = 0; weekSlot < 4; weekSlot++) {
                preferenceScreen.removePreference(weekTimePrefs[weekSlot]);
            }
        } else {
            preferenceScreen.removePreference(locationPref);
            preferenceScreen.removePreference(locMgrPref);
        }
        if (eventType == 3) {
            preferenceScreen.addPreference(canOverridePref);
            canOverridePref.setChecked(profile.canOverride());
            preferenceScreen.addPreference(calendarPref);
            preferenceScreen.addPreference(calSubPref);
            preferenceScreen.addPreference(calLocPref);
            preferenceScreen.addPreference(calStatePref);
            preferenceScreen.removePreference(timeFilterPref);
            // The busy/available filter can be set only when onCreate found a Google calendar.
            calStatePref.setEnabled(hasGoogleCalendar);
            for (weekSlot = 0; weekSlot < 4; weekSlot++) {
                preferenceScreen.removePreference(weekTimePrefs[weekSlot]);
            }
        } else {
            preferenceScreen.removePreference(calendarPref);
            preferenceScreen.removePreference(calSubPref);
            preferenceScreen.removePreference(calLocPref);
            preferenceScreen.removePreference(calStatePref);
        }
        if (eventType == 4) {
            preferenceScreen.addPreference(canOverridePref);
            canOverridePref.setChecked(profile.canOverride());
            preferenceScreen.addPreference(connPowerPref);
            preferenceScreen.addPreference(connHeadsetPref);
            preferenceScreen.addPreference(connDockPref);
            preferenceScreen.addPreference(connBatteryPref);
            preferenceScreen.addPreference(connWifiPref);
            preferenceScreen.addPreference(btDevicePref);
            preferenceScreen.addPreference(nfcTagPref);
            preferenceScreen.addPreference(timeFilterPref);
            for (weekSlot = 0; weekSlot < 4; weekSlot++) {
                preferenceScreen.removePreference(weekTimePrefs[weekSlot]);
            }
            // The tag picker was added with its group just above, and here it is removed again
            // when no tags were read.
            if (nfcTagCount <= 0) preferenceScreen.removePreference(nfcTagPref);
        } else {
            preferenceScreen.removePreference(connPowerPref);
            preferenceScreen.removePreference(connHeadsetPref);
            preferenceScreen.removePreference(connDockPref);
            preferenceScreen.removePreference(connBatteryPref);
            preferenceScreen.removePreference(connWifiPref);
            preferenceScreen.removePreference(btDevicePref);
            preferenceScreen.removePreference(nfcTagPref);
        }
    }
	/**
	 * Maps a stored calendar state to its summary text: 0 busy, 1 available, 2 ignore. Any other
	 * value gives an empty string.
	 */
	String calStateName(int state) {
		String rtnVal = "";
		switch (state) {
		case 0:
			rtnVal = getString(R.string.busy);
			break;
		case 1:
			rtnVal = getString(R.string.available);
			break;
		case 2:
			rtnVal = getString(R.string.ignore);
			break;
		}
		return rtnVal;
	}

	/**
	 * Summary text for power states 0 to 4; any other value gives an empty string.
	 */
	String powerName(int state) {
		String rtnVal = "";
		switch (state) {
		case 0:
			rtnVal = getString(R.string.ignore);
			break;
		case 1:
			rtnVal = getString(R.string.battery);
			break;
		case 2:
			rtnVal = getString(R.string.external);
			break;
		case 3:
			rtnVal = getString(R.string.externalac);
			break;
		case 4:
			rtnVal = getString(R.string.externalusb);
			break;
		}
		return rtnVal;
	}

	/**
	 * Summary text for headset states 0 to 4; any other value gives an empty string.
	 */
	String headsetName(int state) {
		String rtnVal = "";
		switch (state) {
		case 0:
			rtnVal = getString(R.string.ignore);
			break;
		case 1:
			rtnVal = getString(R.string.none);
			break;
		case 2:
			rtnVal = getString(R.string.bluetooth);
			break;
		case 3:
			rtnVal = getString(R.string.cable);
			break;
		case 4:
			rtnVal = getString(R.string.any);
			break;
		}

		return rtnVal;
	}

	/**
	 * Summary text for dock states 0 to 4; any other value gives an empty string.
	 */
	String dockName(int state) {
		String rtnVal = "";
		switch (state) {
		case 0:
			rtnVal = getString(R.string.ignore);
			break;
		case 1:
			rtnVal = getString(R.string.none);
			break;
		case 2:
			rtnVal = getString(R.string.deskdock);
			break;
		case 3:
			rtnVal = getString(R.string.cardock);
			break;
		case 4:
			rtnVal = getString(R.string.any);
			break;
		}

		return rtnVal;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 triggers work here: the location names and checks are rebuilt from
		// the stored data. Other codes are ignored.
		if (requestCode == 1) {
			updateLocationSummary();
		}
	}
}
