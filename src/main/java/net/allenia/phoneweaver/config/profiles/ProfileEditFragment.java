/*
 * Builds the screen that edits one stored profile: onCreate loads the profile named by the
 * launching intent's ProfileID extra, inflates the editcomm preferences and sets each list from
 * the profile. The list listeners in this package write changes straight into the shared profile
 * field and call summaryForState or summaryForSync for the new label. Lists are removed or greyed
 * by installed packages, platform version and phone type, and the call-filter list is filled from
 * an external content provider. The phone list's state decides which other lists stay enabled
 * through updateDependentPrefs, called at setup and after each phone change.
 */
package net.allenia.phoneweaver.config.profiles;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import java.util.ArrayList;
import java.util.Arrays;

import net.allenia.phoneweaver.util.Logger;
import net.allenia.phoneweaver.config.preferences.MultiSelectPreference;
import net.allenia.phoneweaver.logic.Profile;
import net.allenia.phoneweaver.logic.ProfileManager;
import net.allenia.store.phoneweaver.R;

/**
 * Fields without private are package-visible so the listener classes in this package can read and
 * change them.
 */
@SuppressLint("NewApi") public class ProfileEditFragment extends PreferenceFragment implements ActivityResultCallback {

    Logger logger;
    /**
     * The profile being edited; listeners write into it directly, so it must be loaded before any
     * listener can fire.
     */
    Profile profile;
    private ProfileManager profileStore;
    private PreferenceScreen screen;
    /**
     * Set in onCreate from whether a package lookup succeeds; decides whether the GPS list stays.
     */
    private boolean hasSecHoleUtils;
    private static Context appContext;
    
    /**
     * Kept so the listeners and updateDependentPrefs can reach the lists after onCreate.
     */
    ListPreference wifiPref;
    ListPreference gpsPref;
    ListPreference dataPref;
    ListPreference mmsPref;
    ListPreference bluetoothPref;
    ListPreference answerPref;
    ListPreference speakerPref;
    ListPreference autoSyncPref;

    CheckBoxPreference callFilterEnabledPref;
    MultiSelectPreference callFilterPref;
    /**
     * Starts true and is cleared in onCreate when neither call-filter package lookup succeeds; the
     * toggle listener checks it on each tick.
     */
    boolean hasCallWeaver = true;
    /**
     * Names of offered filters only; rows of type 4 and -1 are left out.
     */
    private CharSequence[] filterNames;
    /**
     * Enabled flags for every provider row, offered or not, indexed by row.
     */
    private byte[] filterEnabled;

    ListPreference phonePref;
    private ListPreference radio4gPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Intent intent = getActivity().getIntent();
        appContext = getActivity().getApplicationContext();

        // A missing extra falls back to profile id 0.
        int profileId = intent.getIntExtra("net.allenia.phoneweaver.ProfileID",0);
        profileStore = new ProfileManager(appContext);
        profile = profileStore.getProfile(profileId);
        
		// Preferences must be inflated before the findPreference calls below; each result is cast
		// and used at once, so every key looked up must exist in that resource.
		addPreferencesFromResource(R.xml.editcomm);
		screen = getPreferenceScreen();
        ContentResolver cr;

        logger = new Logger(getActivity());
  

        hasSecHoleUtils = false;
        try {
        	// Only whether the lookup succeeds matters; the returned info is discarded and a
        	// missing package leaves the flag false.
        	appContext.getPackageManager().getPackageInfo("com.beemer.secholeutils", PackageManager.GET_META_DATA);
        	hasSecHoleUtils = true;
        } catch (NameNotFoundException e) {
        }

        
        wifiPref = (ListPreference) screen.findPreference("radiowifi");
        // Radio slot 0 backs the wifi list; the stored value is set as text so the list shows it
        // selected.
        wifiPref.setValue(Integer.toString(profile.getRadioState(0)));
        wifiPref.setSummary(summaryForState(profile.getRadioState(0)));
        wifiPref.setOnPreferenceChangeListener(new WifiChangeListener(this));


        gpsPref = (ListPreference) screen.findPreference("radiogps");
        gpsPref.setValue(Integer.toString(profile.getRadioState(5)));
        gpsPref.setSummary(summaryForState(profile.getRadioState(5)));
        gpsPref.setOnPreferenceChangeListener(new GpsChangeListener(this));
        // GPS is dropped only when the package is missing and the platform is API 16 or later; on
        // older platforms the list stays.
        if (!hasSecHoleUtils) {
        	// Remove this setting if SecHoleUtils is not installed
        	if (android.os.Build.VERSION.SDK_INT >= 16)
        		screen.removePreference(gpsPref);
        }

        dataPref = (ListPreference) screen.findPreference("radiodata");
        dataPref.setValue(Integer.toString(profile.getRadioState(3)));
        dataPref.setSummary(summaryForState(profile.getRadioState(3)));
        dataPref.setOnPreferenceChangeListener(new DataChangeListener(this));

        mmsPref = (ListPreference) screen.findPreference("radiomms");
        mmsPref.setValue(Integer.toString(profile.getRadioState(4)));
        mmsPref.setSummary(summaryForState(profile.getRadioState(4)));
        mmsPref.setOnPreferenceChangeListener(new MmsChangeListener(this));
        // Disable the mms setting on phones that are not GSM
        try {
        	// Any failure getting the phone type is logged and leaves MMS enabled.
        	TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
	        if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM)
	        	mmsPref.setEnabled(false);
        }
        catch (Exception e) {
        	logger.log("ERROR 609:"+e.getMessage());
        }
 
        bluetoothPref = (ListPreference) screen.findPreference("radiobluetooth");
        bluetoothPref.setValue(Integer.toString(profile.getRadioState(1)));
        bluetoothPref.setSummary(summaryForState(profile.getRadioState(1)));
        bluetoothPref.setOnPreferenceChangeListener(new BluetoothChangeListener(this));

        answerPref = (ListPreference) screen.findPreference("phoneanswer");
        answerPref.setValue(Integer.toString(profile.getAnswerMode()));
        answerPref.setSummary(summaryForState(profile.getAnswerMode()));
        answerPref.setOnPreferenceChangeListener(new AnswerChangeListener(this));

        speakerPref = (ListPreference) screen.findPreference("phonespeaker");
        speakerPref.setValue(Integer.toString(profile.getSpeakerMode()));
        speakerPref.setSummary(summaryForState(profile.getSpeakerMode()));
        speakerPref.setOnPreferenceChangeListener(new SpeakerChangeListener(this));

        autoSyncPref = (ListPreference) screen.findPreference("autosync");
        // Sync mode uses its own labels through summaryForSync.
        int autoSync = profile.getSyncMode();
        autoSyncPref.setValue(Integer.toString(autoSync));
        autoSyncPref.setSummary(summaryForSync(autoSync));
        autoSyncPref.setOnPreferenceChangeListener(new AutoSyncChangeListener(this));

       	radio4gPref = (ListPreference) screen.findPreference("radio4g");
       	// The 4G list is always removed and gets no listener.
       	screen.removePreference(radio4gPref);

        callFilterEnabledPref = (CheckBoxPreference) screen.findPreference("call_filter_enabled");
        // Two package names are tried in turn; the flag is cleared only when both lookups fail.
        hasCallWeaver = true;
        try {
        	appContext.getPackageManager().getPackageInfo("net.allenia.callweaver", PackageManager.GET_META_DATA);
        } catch (NameNotFoundException e) {
        	try {
	        	appContext.getPackageManager().getPackageInfo("net.allenia.store.callweaver", PackageManager.GET_META_DATA);
	        } catch (NameNotFoundException e2) {
	        	hasCallWeaver = false;
	        }
        }
        // Without either package the profile's filter flag is forced off so it matches the
        // unchecked box.
        if (hasCallWeaver) {
        	callFilterEnabledPref.setChecked(profile.hasCallFilters());
        } else {
        	callFilterEnabledPref.setChecked(false);
        	profile.setCallFilterEnabled(false);
        }
        callFilterEnabledPref.setOnPreferenceChangeListener(new CallFilterToggleListener(this));

        callFilterPref = (MultiSelectPreference) screen.findPreference("call_filter");
        callFilterPref.setKeepOthersOnFirst(true);
        callFilterPref.setAllSelected(true);
        callFilterPref.setEmptyAllowed(true);
        callFilterPref.setSummary(getString(R.string.call_filter_summary));
        callFilterPref.setPhoneIcons(true);
        // Stored per-filter flags, matched by position to the offered list below.
        ArrayList<Boolean> storedFilters = profile.getCallFilters();

        // Get the filter list from an external content provider

        cr = appContext.getContentResolver();
        Cursor c = null;
        // A throw here is logged and leaves c null, which makes the block below try the second
        // provider.
        try {
        	c = cr.query(Uri.parse("content://net.allenia.callweaver.provider/filters"),
        		new String[] {
        		    "Name",
        		    "Type",
        		    "Enabled" }, null, null, null);
        } catch (Exception e) {
        	logger.log("ERROR Callweaver provider:"+e.getMessage());
        }

        try {
	        // Reached with a null cursor whether the first query returned null or threw.
	        if (c == null) {
	        	c = cr.query(Uri.parse("content://net.allenia.store.callweaver.provider/filters"),
		        		new String[] {
		        		    "Name",
		        		    "Type",
		        		    "Enabled" }, null, null, null);
	        }
	        // Only cursors with at least one row reach this point. The arrays are sized by the
	        // full row count, then cut to the offered filters.
	        if (c != null && c.getCount()>0)
	        {
	        	// Create an array for the values
	        	int size = c.getCount();
	        	filterNames = new CharSequence[size];
	        	boolean[] filterSelected = new boolean[size];
	        	filterEnabled = new byte[size+1];
	        	int i=0;
	        	int j=0;
	        	// Example: rows with types 1, 4, 2, -1 and enabled 1, 0, 0, 1 end with i = 4 and j
	        	// = 2, names from rows 0 and 2 and selections true, false; i counts every row, j
	        	// only offered ones.
	        	while (c.moveToNext()) {
	        		int type = c.getInt(c.getColumnIndex("Type"));
	        		filterEnabled[i] = (byte) c.getInt(c.getColumnIndex("Enabled"));
	        		// Filters of type 4 and -1 are not offered
	        		if (type != 4 && type != -1)
	        		{
		        		filterNames[j] = c.getString(c.getColumnIndex("Name"));
		        		filterSelected[j] = (filterEnabled[i] != 0);
		        		j += 1;
	        		}
	        		i += 1;
	        	}
	        	// Only the j offered filters are listed
	        	size = j;
	        	// Truncates both arrays to the offered count so setItems gets matching lengths.
	        	filterNames = Arrays.copyOf(filterNames, size);
	        	filterSelected = Arrays.copyOf(filterSelected, size);
	
	        	// Set the current settings for the selection array
	        	i = storedFilters.size();
	        	for (j=0; j<size; j++) {
	        		if (j<i)
	        			filterSelected[j] = storedFilters.get(j).booleanValue();
	        		else
	        			profile.addCallFilter(filterSelected[j]);
	        	}
	
		        callFilterPref.setItems(filterNames, filterSelected);
	        } else if (hasCallWeaver) {
	        	// No cursor or no rows hides both call-filter preferences, but only when a
	        	// call-filter package was found; otherwise they stay, with the box unchecked.
	        	screen.removePreference(callFilterPref);
	        	screen.removePreference(callFilterEnabledPref);
	        }
        }
        catch (Exception e)
        {
        }
        finally {
	    	// The cursor is closed on every way out of the block, including an exception while
	    	// reading rows.
	    	if (c!=null)
	    		c.close();
        }
        
        // The listener is attached even when the list was removed above.
        callFilterPref.setOnPreferenceChangeListener(new CallFilterChangeListener(this));


        phonePref = (ListPreference) screen.findPreference("radiophone");
        phonePref.setValue(Integer.toString(profile.getRadioState(2)));
        phonePref.setSummary(summaryForState(profile.getRadioState(2)));
        // Sets the initial enabled state from the stored phone state; the phone listener repeats
        // this after each change.
        updateDependentPrefs();
        phonePref.setOnPreferenceChangeListener(new PhoneChangeListener(this));

    }

    /**
     * Greys the data, MMS, answer and speaker lists when phone slot 2 holds 1, shown as off, and
     * enables them for any other value, including 0 for no change. Bluetooth stays enabled on API
     * 9 and later and follows the phone state below that. Every list field it touches must already
     * be set, so it may only run after onCreate has found them.
     */
    final void updateDependentPrefs() {
    	boolean phoneOn = (profile.getRadioState(2) != 1);
    	dataPref.setEnabled(phoneOn);
    	mmsPref.setEnabled(phoneOn);
    	answerPref.setEnabled(phoneOn);
    	speakerPref.setEnabled(phoneOn);
    	if (android.os.Build.VERSION.SDK_INT >= 9)
    		bluetoothPref.setEnabled(true);
    	else
    		bluetoothPref.setEnabled(phoneOn);
    }

    /**
     * Maps a state code to its label: 0 no_change, 1 off, 2 on; any other value yields an empty
     * summary. Shared by the radio, answer and speaker lists.
     */
    String summaryForState(int val) {
         String retval = "";
         switch (val) {
         case 0:
              retval = getString(R.string.no_change);
              break;
         case 1:
              retval = getString(R.string.off);
              break;
         case 2:
              retval = getString(R.string.on);
              break;
         }
         return retval;
    }
    
    /**
     * Same codes as summaryForState but with sync labels: 0 no_change, 1 dontsync, 2 sync; other
     * values give an empty string.
     */
    String summaryForSync(int val) {
        String retval = "";
        switch (val) {
        case 0:
             retval = getString(R.string.no_change);
             break;
        case 1:
             retval = getString(R.string.dontsync);
             break;
        case 2:
             retval = getString(R.string.sync);
             break;
        }
        return retval;
   }

}
