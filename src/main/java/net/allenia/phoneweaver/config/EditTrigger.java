/*
 * Edits the trigger settings of one stored profile through a preference screen. onCreate loads the
 * profile whose ID arrives in the intent and looks up each preference declared in the edit_trigger
 * XML. It fills each one from the profile and from device data: calendars, configured WiFi
 * networks, paired Bluetooth devices, NFC tags and time filters. It then attaches a change
 * listener that is built with this activity. refreshForEventType adds to the top-level screen only
 * the preferences that apply to the profile's event type and removes the others, so it must run
 * after all those fields are set. The label helpers turn stored integer states into display
 * strings, and loadLocations rebuilds the location list at start and again when a child activity
 * returns with request code 1.
 */
package net.allenia.phoneweaver.config;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import net.allenia.phoneweaver.CalendarHelper;
import net.allenia.phoneweaver.CalendarProvider;
import net.allenia.phoneweaver.BluetoothHelper;
import net.allenia.phoneweaver.CrashHandler;
import net.allenia.phoneweaver.Profile;
import net.allenia.phoneweaver.ProfileManager;
import net.allenia.phoneweaver.ResString;
import net.allenia.phoneweaver.XmlRes;
import net.allenia.phoneweaver.location.LocationEntry;

/**
 * Most fields are package-visible rather than private, so other classes in this package can reach
 * them; every listener constructed in onCreate receives this activity.
 */
public class EditTrigger extends PreferenceActivity {

    /**
     * Created in onCreate with this activity as its context; it supplies the profile being edited
     * and the list of known locations.
     */
    ProfileManager profileManager;
    //Global reference to the Profile this Activity is editing
    Profile myProfile;
    
    //Top-level preferences screen
    private PreferenceScreen prefs;
    
    
    //The first category are available for every type of Profile action
    private CheckBoxPreference override;
    private CheckBoxPreference manualEnable;
    TimePickerPreference manualTimed;
    private ListPreference eType;           //Profile type for this Event
    //The next categories are specific to the Event's type
    //Weekly time settings categories
    WeekTimePickerPreference[] weekTimes = new WeekTimePickerPreference[4];
    //Index of the week time manager currently being updated
    int weekIndex;
    //AC, Battery, Headset and Dock Preferences
    ListPreference connPower;
    ListPreference connHeadset;
    ListPreference connDock;
    SeekBarPreference connBattery;
    //Location
    MultiSelectPreference setLocation;
    private LinkPreference locMgr;
    /**
     * Names of all known locations, in the order getLocations returns them; index i here is item i
     * of setLocation.
     */
    CharSequence[] locationNames;
    //Calendar Event preferences
    MultiSelectPreference cal;
    /**
     * Its list positions do not equal the stored calendar states; onCreate remaps the state before
     * selecting an index.
     */
    ListPreference calState;
    private TextPreference calStringA;
    private TextPreference calStringB;
    /**
     * Set in onCreate when any calendar has ID 99 or the type value tested there;
     * refreshForEventType enables calState only while it is true.
     */
    private boolean havecal;
    //Bluetooth
    MultiSelectPreference btDevice;
    /**
     * Number of Bluetooth list items: paired devices plus the two fixed Ignore and Any entries, or
     * 0 when the adapter is unavailable or off.
     */
    private int numbt;
    /**
     * Holds Hashtables read by the keys name, _id and type; it is a raw ArrayList, so each element
     * is cast where it is used.
     */
    private ArrayList calendars;
    //NFC
    ListPreference nfcTag;
    /**
     * Number of NFC tags read from the content provider in onCreate; refreshForEventType hides the
     * NFC preference while this is zero or less.
     */
    private int nfcTagCount = 0;
    //WiFi
    MultiSelectPreference connWiFi;
    //Time filter
    MultiSelectPreference timeFilter;

    
    
    //Utility function to return the correct State name, given an index
    final String labelForCalState(int name) {
        // Codes other than 0 (busy), 1 (free) and 2 (Ignore) match no case and return this initial
        // value unchanged.
        String ret = "";
        
        switch (name) {
        case 0:
            ret = getString(ResString.cal_busy);
            break;
        case 1:
            ret = getString(ResString.cal_free);
            break;
        case 2:
            ret = getString(ResString.ignore);
            break;
        }
        
        return ret;
    }
    
    
    /**
     * Every location starts unchecked, then each name stored in the profile is compared with every
     * known name. A stored name with no match is skipped, and a name that appears twice among
     * known locations checks both entries. The summary lists the matched names, each followed by a
     * space, so Home and Work give "Home Work ".
     */
    final void loadLocations() {
        
        ArrayList locs = profileManager.getLocations();
       
        // The arrays are sized from the current list, so a second call rebuilds the items entirely
        // and drops any locations that no longer exist.
        locationNames = new CharSequence[locs.size()];
        boolean[] isChecked = new boolean[locs.size()];
        
        int i = 0;
        for (Object l : locs) {
            locationNames[i] = ((LocationEntry)l).getName();
            isChecked[i] = false;
            i++;
        }
        // A null list from the profile leaves every location unchecked and the summary empty.
        ArrayList chosen = myProfile.getLocations();
        String summary = "";
        if (chosen != null) {
            for (Object s : chosen) {
                for (i = 0; i < locationNames.length; i++)
                    if (((String)s).equals(locationNames[i])) {
                        isChecked[i] = true;
                        summary = summary + (String)s + " ";
                    }
                }
            }
            
            setLocation.setSummary(summary);
            setLocation.setItems(locationNames, isChecked);
    }
    
    
    /**
     * Power states map 0 to Ignore, 1 to battery, 2 to AC, 3 to USB and 4 to both. onCreate also
     * uses the same number as the list's value index, so the summary and the selection agree only
     * while the list entries follow this order.
     */
    final String labelForPower(int name) {
        String ret = "";
        
        switch (name) {
        case 0:
            ret = getString(ResString.ignore);
            break;
        case 1:
            ret = getString(ResString.power_battery);
            break;
        case 2:
            ret = getString(ResString.power_ac);
            break;
        case 3:
            ret = getString(ResString.power_usb);
            break;
        case 4:
            ret = getString(ResString.power_both);
            break;
        }
        
        return ret;
    }
    
    /**
     * Reads the event type from the profile and rebuilds the visible set. Types 0 (manual), 1
     * (timed), 2 (location), 3 (calendar) and 4 (connect) each add the override checkbox and their
     * own preferences, and the else branches remove the preferences of the types not chosen.
     * eType, every preference field and nfcTagCount must already be set, which is why onCreate
     * calls this last.
     */
    final void refreshForEventType() {
        int eventType = myProfile.getEventType();
        eType.setValue(Integer.toString(eventType));
        String summary = "";
        // A type outside 0 to 4 leaves the summary empty and runs only the removal branches below.
        switch (eventType) {
        case 0:
            summary = myProfile.isManualEnabled() ? getString(ResString.manual_on) : getString(ResString.manual_off);
            break;
        case 1:
            summary = getString(ResString.type_timed);
            break;
        case 2:
            summary = getString(ResString.type_location);
            break;
        case 3:
            summary = getString(ResString.type_calendar);
            break;
        case 4:
            summary = getString(ResString.type_connect);
            break;
        }
        
        eType.setSummary(summary);
        
        
        
        //Take care of the "Can Override" Checkbox and the Manual Timer
        if (eventType == 0) {
            
            prefs.addPreference(override);
            override.setChecked(myProfile.canOverride());
            prefs.addPreference(manualEnable);
            manualEnable.setChecked(myProfile.isManualTimedEnabled());
            prefs.addPreference(manualTimed);
            manualTimed.setTime(myProfile.getManualTimedHours(),myProfile.getManualTimedMinutes());
            
            prefs.removePreference(timeFilter);
            //Update the Week Time events
            
            for (weekIndex = 0; weekIndex < 4; weekIndex++) {
                // The loop counter is the weekIndex field itself, so it holds 4 after any of these
                // loops finishes.
                prefs.addPreference(weekTimes[weekIndex]);
                int[] days = new int[10]; //7 Days of the week followed by fromTime, toTime and num
                	for (int j=0; j < 7; j++) {
                		if (myProfile.isWeekDaySet(j,weekIndex)) days[j] = 1;
                		else days[j] = 0;
                	}
                days[7] = myProfile.getWeekFromTime(weekIndex);
                days[8] = myProfile.getWeekToTime(weekIndex);
                days[9] = weekIndex;
                // restoreState gets a fresh array on each pass; for example, slot 2 with only day
                // index 0 set receives {1,0,0,0,0,0,0,from,to,2}.
                weekTimes[weekIndex].restoreState(days);
                weekTimes[weekIndex].setEnabled(myProfile.isManualEnabled());
            }
           
        } else {
            prefs.removePreference(manualEnable);
            prefs.removePreference(manualTimed);
        }
        
        
        
        // Timed profiles show the same four slots as the manual type, always enabled, and hide the
        // time filter.
        if (eventType == 1) {
            prefs.addPreference(override);
            override.setChecked(myProfile.canOverride());

            prefs.removePreference(timeFilter);
            //Update the Week Time events
            for (weekIndex = 0; weekIndex < 4; weekIndex++) {
                prefs.addPreference(weekTimes[weekIndex]);
                int[] days = new int[10]; //7 Days of the week followed by fromTime, toTime and num
                    for (int j=0; j < 7; j++) {
                        if (myProfile.isWeekDaySet(j,weekIndex)) days[j] = 1;
                        else days[j] = 0;
                    }
                days[7] = myProfile.getWeekFromTime(weekIndex);
                days[8] = myProfile.getWeekToTime(weekIndex);
                days[9] = weekIndex;
                weekTimes[weekIndex].restoreState(days);
                weekTimes[weekIndex].setEnabled(true);
            }
        }
        
        //Take care of the Location-based settings
        if (eventType == 2) {
            prefs.addPreference(override);
            override.setChecked(myProfile.canOverride());

            prefs.addPreference(setLocation);
            prefs.addPreference(locMgr);
            
            prefs.addPreference(timeFilter);
            
            for (weekIndex = 0; weekIndex < 4; weekIndex++) {
                prefs.removePreference(weekTimes[weekIndex]);
            }
        } else {
            prefs.removePreference(setLocation);
            prefs.removePreference(locMgr);
        }
        
        
        //Take care of the Calendar-based settings
        if (eventType == 3) {
            prefs.addPreference(override);
            override.setChecked(myProfile.canOverride());

            prefs.addPreference(cal);
            prefs.addPreference(calStringA);
            prefs.addPreference(calStringB);
            prefs.addPreference(calState);

            
            prefs.removePreference(timeFilter);

            
            // The busy/free list is usable only when onCreate found a qualifying calendar.
            calState.setEnabled(havecal);
            
            for (weekIndex = 0; weekIndex < 4; weekIndex++) {
                prefs.removePreference(weekTimes[weekIndex]);
            }
        } else {
            prefs.removePreference(cal);
            prefs.removePreference(calStringA);
            prefs.removePreference(calStringB);
            prefs.removePreference(calState);
        }
        
        
        //Take care of the Connect-based settings
        if (eventType == 4) {
            prefs.addPreference(override);
            override.setChecked(myProfile.canOverride());

            prefs.addPreference(connPower);
            prefs.addPreference(connHeadset);
            prefs.addPreference(connDock);
            prefs.addPreference(connBattery);
            
            prefs.addPreference(connWiFi);
            prefs.addPreference(btDevice);
            
            prefs.addPreference(timeFilter);

            
            for (weekIndex = 0; weekIndex < 4; weekIndex++) {
                prefs.removePreference(weekTimes[weekIndex]);
            }
            
            // The NFC selector is only ever removed here, and only when no tags were loaded; this
            // method never adds it back.
            if (nfcTagCount <= 0) {
            	prefs.removePreference(nfcTag);
            }
        } else {
            prefs.removePreference(connPower);
            prefs.removePreference(connHeadset);
            prefs.removePreference(connDock);
            prefs.removePreference(connBattery);
            prefs.removePreference(connWiFi);
            prefs.removePreference(btDevice);
            
        }
        
    }
    
    
    /*
     * Returns a string matching the Preference screen label associated with the
     * current Headset state
     */
    final String labelForHeadset(int name) {
        // Headset states map 0 to Ignore, 1 to removed, 2 to wired, 3 to Bluetooth and 4 to any;
        // other codes return the empty initial label.
        String ret = "";
        
        switch (name) {
        case 0:
            ret = getString(ResString.ignore);
            break;
        case 1:
            ret = getString(ResString.removed);
            break;
        case 2:
            ret = getString(ResString.headset_wired);
            break;
        case 3:
            ret = getString(ResString.headset_bluetooth);
            break;
        case 4:
            ret = getString(ResString.any);
            break;
        }
        
        return ret;
    }
    
    
    /**
     * Dock states map 0 to Ignore, 1 to removed, 2 to desk, 3 to car and 4 to any; other codes
     * return the empty initial label.
     */
    final String labelForDock(int name) {
        String ret = "";
        
        switch (name) {
        case 0:
            ret = getString(ResString.ignore);
            break;
        case 1:
            ret = getString(ResString.removed);
            break;
        case 2:
            ret = getString(ResString.dock_desk);
            break;
        case 3:
            ret = getString(ResString.dock_car);
            break;
        case 4:
            ret = getString(ResString.any);
            break;
        }
        
        return ret;
    }
    
    
    
    @Override
    protected void onActivityResult (int req, int res, Intent data) {
        // Any child activity that returns with request code 1 causes the location list to be
        // reloaded; the result code and data are not examined.
        if (req == 1) {
            loadLocations();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before any other setup, so an uncaught exception later in this method, or in
        // any thread without its own handler, reaches CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        
        // A missing extra yields profile ID 0.
        int id = getIntent().getIntExtra("net.allenia.phoneweaver.ProfileID", 0);
        profileManager = new ProfileManager(this);
        myProfile = profileManager.getProfile(id);
        
        //Load the trigger preferences
        addPreferencesFromResource(XmlRes.edit_trigger);
        //Load the screen
        prefs = getPreferenceScreen(); 
        
        
        //Handle the "Can Override" checkbox
        override = (CheckBoxPreference)prefs.findPreference("canoverride");
        override.setChecked(myProfile.canOverride());
        override.setOnPreferenceChangeListener(new CanOverrideListener(this));
        //Enable/disable manual timed profile disable
        manualTimed = (TimePickerPreference)prefs.findPreference("manualtimedtimer");
        manualTimed.setTime(myProfile.getManualTimedHours(), myProfile.getManualTimedMinutes());
        // The timer is greyed out unless the profile has manual timing switched on.
        manualTimed.setEnabled(myProfile.isManualTimedEnabled());
        manualTimed.setOnPreferenceChangeListener(new ManualTimedListener(this));
        
        
        manualEnable = (CheckBoxPreference)prefs.findPreference("manualtimedenb");
        manualEnable.setChecked(myProfile.isManualTimedEnabled());
        manualEnable.setOnPreferenceChangeListener(new ManualEnableListener(this));
        
        //Init the starting values for the week time managers
        for (weekIndex = 0; weekIndex < 4; weekIndex++) {
            // Slot keys run from timeweek0 to timeweek3, which matches the four entries of
            // weekTimes.
            weekTimes[weekIndex] = (WeekTimePickerPreference)prefs.findPreference("timeweek" + Integer.toString(weekIndex));
            int[] days = new int[10]; //7 Days of the week followed by fromTime, toTime and num
                for (int j=0; j < 7; j++) {
                    if (myProfile.isWeekDaySet(j,weekIndex)) days[j] = 1;
                    else days[j] = 0;
                }
            days[7] = myProfile.getWeekFromTime(weekIndex);
            days[8] = myProfile.getWeekToTime(weekIndex);
            days[9] = weekIndex;
            weekTimes[weekIndex].restoreState(days);
            // Slots start enabled for a manually enabled profile or a timed (type 1) one;
            // refreshForEventType later applies the per-type rule again.
            boolean enabled = (myProfile.isManualEnabled() || myProfile.getEventType() == 1);
            weekTimes[weekIndex].setEnabled(enabled);
            weekTimes[weekIndex].setOnPreferenceChangeListener(new WeekTimeListener(this));
        }
        setLocation = (MultiSelectPreference)prefs.findPreference("setlocation");
        setLocation.enableSelectAll();
        // Must run after setLocation is found, because loadLocations writes that preference's
        // items and summary.
        loadLocations();
        
        setLocation.setOnPreferenceChangeListener(new SetLocationListener(this));
        
        locMgr = (LinkPreference)getPreferenceScreen().findPreference("locmgr");
        locMgr.setOnPreferenceClickListener(new LocMgrClickListener(this));
        
        cal = (MultiSelectPreference)prefs.findPreference("calendar");
        cal.markHasEntries();
        //Resolve calendar IDs if needed and map Calendar Selection status
        if (calendars != null) calendars.clear();
        calendars = CalendarProvider.getCalendars(this);
        // On API level 14 and above, the list passes through CalendarHelper.resolveCalendars
        // before use.
        if (Build.VERSION.SDK_INT >= 14) calendars = CalendarHelper.resolveCalendars(this, calendars);
        // An extra slot at index 0 holds the Any calendar entry with ID -1, so calendar k of the
        // list sits at index k+1; three calendars give arrays of length 4.
        CharSequence[] calNames = new CharSequence[calendars.size() + 1];
        int[] calNums = new int[calendars.size() + 1];
        boolean[] isChecked = new boolean[calendars.size() + 1];
        calNames[0] = getString(ResString.any_calendar);
        calNums[0] = -1;
        isChecked[0] = false;
        //calendars indexes start at 0, but we'll leave room for an empty "Any calendar" entry
        int i = 1;
        havecal = false;
        for (Object h : calendars) {
            if (i < calNames.length) {
                calNames[i] = (CharSequence)((Hashtable)h).get("name");
                String idString = (String)((Hashtable)h).get("_id");
                // The _id value must be a decimal string, because Integer.valueOf throws
                // NumberFormatException otherwise.
                calNums[i] = Integer.valueOf(idString);
                // havecal becomes true when any calendar has ID 99 or the type value tested on the
                // next line.
                if (idString.equals("99")) havecal = true;
                if (((String)((Hashtable)h).get("type")).equals("google")) havecal = true;
                i++;
            }
        }
        //Loop again and mark the currently enable calendars
        ArrayList cals = myProfile.getCalendarIds();
        // With the filter on, each stored ID is compared with every list ID from index 1 onward,
        // so IDs no longer present match nothing. The stored elements are unboxed by an int cast,
        // so they must be Integers. With the filter off, only the Any entry is checked.
        if (myProfile.isCalendarFilterEnabled()) {
            cal.setSummary(ResString.selected);
            if (cals != null) {
                for (Object c : cals) {
                    for (i = 1; i < calNames.length; i++)
                        if ((int)c == calNums[i]) isChecked[i] = true;
                }
            }
        } else {
            isChecked[0] = true;
            cal.setSummary(ResString.any_calendar);
        }
        
        cal.setItems(calNames, isChecked);
        
        // The listener receives the same position-to-ID array that was used to build the items.
        cal.setOnPreferenceChangeListener(new CalendarListener(this, calNums));
        
        
        calState = (ListPreference)prefs.findPreference("calstate");
        
        int state = myProfile.getCalendarState();
        calState.setSummary(labelForCalState(state));
        state++; //The list entries start with state 2, followed by states 0 and 1
        // Worked through: state 2 (Ignore) becomes index 0, state 0 (busy) becomes index 1 and
        // state 1 (free) becomes index 2.
        if (state == 3) state = 0;
        calState.setValueIndex(state);
        calState.setOnPreferenceChangeListener(new CalStateListener(this));
        
        calStringA = (TextPreference)prefs.findPreference("calendarsub");
        String calSub = myProfile.getCalendarSubject(); 
        calStringA.setText(calSub);
        calStringA.setOnPreferenceChangeListener(new CalSubListener(this));
        
        
        calStringB = (TextPreference)prefs.findPreference("calendarloc");
        calSub = myProfile.getCalendarLocation();
        calStringB.setText(calSub);
        calStringB.setOnPreferenceChangeListener(new CalLocListener(this));
        
        
        
        
        connPower = (ListPreference)prefs.findPreference("connpower");
        
        int prefPower = myProfile.getPowerState();
        connPower.setSummary(labelForPower(prefPower));
        // The stored power state doubles as the list index, so states 0 to 4 select entries 0 to
        // 4.
        connPower.setValueIndex(prefPower);
        connPower.setOnPreferenceChangeListener(new ConnPowerListener(this));
        
        connHeadset = (ListPreference)prefs.findPreference("connheadset");
        
        int prefHeadset = myProfile.getHeadsetState();
        connHeadset.setSummary(labelForHeadset(prefHeadset));
        connHeadset.setValueIndex(prefHeadset);
        // Headset matching, like dock matching below, is disabled below API level 5.
        connHeadset.setEnabled(Build.VERSION.SDK_INT >= 5); 
        connHeadset.setOnPreferenceChangeListener(new ConnHeadsetListener(this));
        
        connDock = (ListPreference)prefs.findPreference("conndock");
        int prefDock = myProfile.getDockState();
        connDock.setSummary(labelForDock(prefDock));
        connDock.setValueIndex(prefDock);
        connDock.setEnabled(Build.VERSION.SDK_INT >= 5); 
        connDock.setOnPreferenceChangeListener(new ConnDockListener(this));
        
        
        connWiFi = (MultiSelectPreference)prefs.findPreference("connwifi");
        CharSequence[] ssids;
        WifiManager wfm = (WifiManager)getSystemService(WIFI_SERVICE);
        // Configured networks are listed only while WiFi is on; otherwise the preference is
        // disabled and the listener receives a one-element array.
        if (wfm.isWifiEnabled()) { 
            List<WifiConfiguration> ssidList = wfm.getConfiguredNetworks();
            // Two fixed entries, Ignore at 0 and Any at 1, come before the networks, so network k
            // is item k+2.
            ssids = new CharSequence[ssidList.size() + 2];
            boolean[] selected = new boolean[ssidList.size() + 2];
            ssids[0] = getString(ResString.ignore);
            ssids[1] = getString(ResString.any);
            selected[0] = false;
            selected[1] = false;
            i = 2;
            for (WifiConfiguration scfg : ssidList) {
                // Configured SSIDs are held in double quotes; dropping the first and last
                // characters turns "Home" in quotes into Home, so it can be compared with the
                // plain names the profile stores.
                ssids[i] = scfg.SSID.substring(1, scfg.SSID.length() - 1);
                selected[i] = false;
                i++;
            }
            ArrayList chosenSSID = myProfile.getWifiNetworks();
            int mode = myProfile.getWifiMode();
            // Mode 0 checks Ignore, mode 1 checks Any, and mode 2 checks each network whose name
            // equals a stored SSID; any other mode leaves everything unchecked and the summary
            // unchanged.
            switch (mode) {
            case 0:
                connWiFi.setSummary(ResString.ignore);
                selected[0] = true;
                break;
            case 1:
                connWiFi.setSummary(ResString.any);
                selected[1] = true;
                break;
            case 2:
                connWiFi.setSummary(ResString.selected);
                if (chosenSSID != null) {
                    for (Object s : chosenSSID) {
                        for (i = 2; i < ssids.length; i++)
                            if (((String)s).equals(ssids[i])) {
                                selected[i] = true;
                            }
                    }
                }
                break;
            }
            connWiFi.setItems(ssids, selected);
        } else {
            connWiFi.setEnabled(false);
            connWiFi.setSummary(ResString.not_available);
            ssids = new CharSequence[1];
        }
        connWiFi.setOnPreferenceChangeListener(new ConnWifiListener(this, ssids));
        
        btDevice = (MultiSelectPreference)prefs.findPreference("bt_device");
        CharSequence[] devAddr = null;
        
        boolean bt = false;
        numbt = 0;
        
        // checkAvailable reports absence by throwing. Any exception leaves bt false and devAddr
        // null, and btDevice keeps its state from the XML.
        try { BluetoothHelper.checkAvailable(); bt = true; } catch (Exception e) {}
        
        if (bt) {
        	BluetoothHelper d;
        	try {
        		d = new BluetoothHelper();
        		// If construction or init throws, d is null and the preference is disabled as not
        		// available.
        		BluetoothHelper.init();
        	} catch (Exception e) { d = null; }
        	
	        //12 is the adapter's "on" state
	        if (d != null && BluetoothHelper.getState() == 12) {
	            ArrayList devices = BluetoothHelper.getPairedDevices();

	            // Two fixed entries come before the paired devices; with no device list there are
	            // only those two.
	            if (devices != null) numbt = devices.size() + 2;
	            else numbt = 2;
	            CharSequence[] devName = new CharSequence[numbt];
	            devAddr = new CharSequence[numbt];
	            boolean[] devChecked = new boolean[numbt];
	            // Ignore and Any share a placeholder address, so devAddr keeps the same length and
	            // positions as devName.
	            devAddr[0] = "address";
	            devAddr[1] = devAddr[0];
	            devName[0] = getString(ResString.ignore);
	            devName[1] = getString(ResString.any);
	            devChecked[0] = false;
	            devChecked[1] = false;
	            i = 2;
	            if (devices != null) {
	                for (Object h : devices) {
	                    devName[i] = (CharSequence)((Hashtable)h).get("name");
	                    devAddr[i] = (CharSequence)((Hashtable)h).get("address");
	                    devChecked[i] = false;
	                    i++;
	                }
	            }
	            // Stored Bluetooth choices are compared with addresses, not names, so matching
	            // uses devAddr while the list shows devName.
	            ArrayList chosenDevice = myProfile.getBluetoothDevices();
	            int mode = myProfile.getBluetoothMode();
	            switch (mode) {
	            case 0:
	                btDevice.setSummary(ResString.ignore);
	                devChecked[0] = true;
	                break;
	            case 1:
	                btDevice.setSummary(ResString.any);
	                devChecked[1] = true;
	                break;
	            case 2:
	                btDevice.setSummary(ResString.selected);
	                if (chosenDevice != null) {
	                    for (Object s : chosenDevice) {
	                        for (i = 2; i < devName.length; i++)
	                            if (((String)s).equals(devAddr[i])) {
	                                devChecked[i] = true;
	                            }
	                    }
	                }
	                break;
	            }
	            btDevice.setItems(devName, devChecked);
	        } else {
	            btDevice.setEnabled(false);
	            btDevice.setSummary(ResString.not_available);
	        }
        }
        // devAddr is null here when Bluetooth is unavailable or off.
        btDevice.setOnPreferenceChangeListener(new BtDeviceListener(this, devAddr));
        
        nfcTag = (ListPreference)prefs.findPreference("nfc_tag_sel");

        String savedKey = myProfile.getNfcTagKey();
        
        
        ContentResolver cr = getContentResolver();
        // Tag keys and names are read from another app's content provider at this URI, asking for
        // the key and name columns.
        Uri database = Uri.parse("content://com.sbsh.provider.tagprovider/data");
        ArrayList keys = new ArrayList<String>();
        ArrayList titles = new ArrayList<String>();

        Cursor c = null;
        try {
          c = cr.query(database, new String[] { "key", "name" }, null, null, null);
          int numTags = c.getCount();
          int keyIdx = c.getColumnIndex("key");
          int nameIdx = c.getColumnIndex("name");
          if (c != null && numTags > 0) {
              while (c.moveToNext()) {
                  keys.add(c.getString(keyIdx));
                  titles.add(c.getString(nameIdx));
              }
          }
        } catch (Exception e) {
            // Any exception during the query or while reading rows hides the NFC selector and
            // leaves the key list empty.
            prefs.removePreference(nfcTag);
        } finally {
          // The cursor is closed whether or not reading succeeded.
          if (c != null) c.close();
        }

        nfcTagCount = keys.size();
        int nfcCurrent = 0;
        String nfcSummary = "";
        // Both arrays reserve index 0 for the Ignore entry with an empty value, so tag k sits at
        // index k+1.
        CharSequence[] nfcValues = new CharSequence[nfcTagCount + 1];
        CharSequence[] nfcEntries = new CharSequence[nfcTagCount + 1];

        if (nfcTagCount > 0) {
          nfcEntries[0] = getResources().getString(ResString.ignore);
          nfcValues[0] = "";
          i = 0;
          for (Object h : keys) {
            
            // Example: keys [a, b] with saved key b match when i is 1, which sets nfcCurrent to 2
            // and the summary to b's title. i is then incremented before the arrays are filled, so
            // value 2 is b and entry 2 is its title.
            if (((String)h).equals(savedKey)) {
              nfcCurrent = i + 1;
              nfcSummary = (String)titles.get(i);
            }
            
            i++;
            nfcValues[i] = (String)h;
            nfcEntries[i] = (CharSequence)titles.get(i - 1);
          }

          nfcTag.setEntries(nfcEntries);
          nfcTag.setEntryValues(nfcValues);
          
          // When no saved key matches, Ignore is both selected and shown.
          if (nfcCurrent == 0) nfcTag.setSummary(nfcEntries[0]);
          else nfcTag.setSummary(nfcSummary);
          
          nfcTag.setValueIndex(nfcCurrent);
        } else {
          prefs.removePreference(nfcTag);
        }
        // When no tags were found, the listener receives arrays of length one whose only element
        // is null.
        nfcTag.setOnPreferenceChangeListener(new NfcTagListener(this, nfcEntries));
        
        connBattery = (SeekBarPreference)prefs.findPreference("connbattery");
        int batPref = 1;
        int batVal = myProfile.getBatteryLevel();
        // A stored level of exactly 100 gives a first value of 0 and any other level gives 1; both
        // values go to restoreValues together with the level.
        if (batVal == 100) batPref = 0;
        connBattery.restoreValues(batPref, batVal);
        // The battery slider is enabled unless the power state is 2, 3 or 4 (AC, USB or both).
        connBattery.setEnabled(myProfile.getPowerState() != 2 && myProfile.getPowerState() != 3 && myProfile.getPowerState() != 4);
        connBattery.setOnPreferenceChangeListener(new ConnBatteryListener(this));
        
       
        timeFilter = (MultiSelectPreference)prefs.findPreference("timefilter");
        timeFilter.markHasEntries();
        ArrayList timeFilters = ProfileManager.getTimeFilterNames();
        // Index 0 is Ignore, so filter name k sits at index k+1.
        CharSequence[] filterEntries = new CharSequence[timeFilters.size() + 1];
        boolean[] filterChecked = new boolean[timeFilters.size() + 1];
        filterEntries[0] = getString(ResString.ignore);
        filterChecked[0] = false;
       
        i = 1;
        for (Object h : timeFilters) {
            filterEntries[i] = (String)h;
            filterChecked[i] = false;
            i++;
        }
        
        
        ArrayList chosenFilter = myProfile.getTimeFilters();
        boolean enabled = myProfile.isTimeFilterEnabled();
        // A disabled filter checks Ignore. An enabled one checks every name that equals a stored
        // filter name, and stored names with no match are skipped.
        if (enabled == false) {
            filterChecked[0] = true;
        }
        
        if (enabled) {
            timeFilter.setSummary(ResString.selected);
            if (chosenFilter != null) {    
                for (Object s : chosenFilter) {
                    for (i = 1; i < filterChecked.length; i++) {
                        if (((String)s).equals(filterEntries[i])) {
                            filterChecked[i] = true;
                        }
                    }
                }
            }   
        } else timeFilter.setSummary(ResString.ignore);
        
        timeFilter.setItems(filterEntries, filterChecked);
        timeFilter.setOnPreferenceChangeListener(new TimeFilterListener(this, filterEntries));
        
        
        // eType is looked up last and refreshForEventType is called after it, because that method
        // reads eType, every preference field and nfcTagCount.
        eType = (ListPreference)prefs.findPreference("eventtype");
        
        refreshForEventType();
        eType.setOnPreferenceChangeListener(new EventTypeListener(this));
        
    }
}
