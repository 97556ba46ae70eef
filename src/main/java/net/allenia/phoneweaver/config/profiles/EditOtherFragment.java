/*
 * Builds the editing screen for one profile, whose id comes from the launching activity's intent.
 * onCreate loads the profile through ProfileManager, inflates the preferences from XML, seeds each
 * one from the profile and attaches a listener object that holds this fragment. Those listeners
 * write straight into the package-visible profile field, log failures through errorLogger and
 * refresh summaries with the describe methods. A wallpaper image result arrives in
 * onActivityResult, which resolves the returned URI to a file path and then stores it or clears
 * it. onCreate must run before any listener fires, because it sets every field the listeners read.
 */
package net.allenia.phoneweaver.config.profiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.widget.Toast;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import net.allenia.phoneweaver.config.preferences.AppPreference;
import net.allenia.phoneweaver.config.preferences.IconPreference;
import net.allenia.phoneweaver.config.preferences.LinkPreference;
import net.allenia.phoneweaver.config.preferences.SeekBarPreference;
import net.allenia.phoneweaver.logic.Profile;
import net.allenia.phoneweaver.logic.ProfileManager;
import net.allenia.phoneweaver.util.Logger;
import net.allenia.store.phoneweaver.R;

//ERROR CODES 7xx
@SuppressLint("NewApi")
public class EditOtherFragment extends PreferenceFragment implements ActivityResultCallback {
	
	/**
	 * Static, so every instance shares it; the latest onCreate call sets it, and the
	 * invalid-image toast uses it.
	 */
	static private Context appContext;
	@SuppressWarnings("deprecation")
	private PreferenceScreen preferenceScreen;
	
	/**
	 * These are package-visible so listeners in this package can reach them; AutoRotateListener
	 * updates autoRotatePref's summary this way.
	 */
	ListPreference screenTimeoutPref;
	ListPreference autoLockPref;
	ListPreference autoRotatePref;
	private LinkPreference wallpaperPref;
	@SuppressWarnings("rawtypes")
	private CheckBoxPreference carModePref;
	@SuppressWarnings("rawtypes")
	private CheckBoxPreference nightModePref;
	@SuppressWarnings("rawtypes")
	private CheckBoxPreference runAppPref;
	private AppPreference appToRunPref;
	@SuppressWarnings("rawtypes")
	private CheckBoxPreference closeOnChangePref;
	private IconPreference iconPref;
	private SeekBarPreference brightnessPref;
	/**
	 * The profile being edited. Each listener writes into it directly, and each onCreate replaces
	 * it.
	 */
	Profile profile;
	private ProfileManager profileManager;
	/**
	 * Shared with the listeners, which log their failures with 7xx codes such as 702, 703 and 707.
	 */
	Logger errorLogger;
	
    @SuppressWarnings("unused")
	private String getImagePath(Uri uri) throws Exception {
    	String resultPath;
    	
    	try {
    		resultPath = uri.getPath();
    		
    		if(!resultPath.contains("sdcard")) {
    			
		    	String[] projection = { MediaStore.Images.Media.DATA }; //Data FROM MEDIA DATABASE
		    	Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
		    	int columnId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    	cursor.moveToFirst();
		    	resultPath = cursor.getString(columnId);
    		}
    	} catch (Exception e) { throw e; }  
    	
    	return resultPath;
    }
    
    /**
     * Takes the text between the last '/' and the last '.', e.g. "/sdcard/pics/beach.jpg" gives
     * "beach". A path with no '.' after its last '/' gives the whole last part.
     */
    private String getFileName(String imagePath) {
    	int start = imagePath.lastIndexOf("/")+1;
    	int end = imagePath.lastIndexOf(".");
    	// With no '/' at all, start is 0, so "beach.jpg" gives "beach".
    	String fileName = imagePath.substring(start, end < start ? imagePath.length() : end);
    	return fileName;
    }
    
    /**
     * Turns a timeout in seconds into summary text. 0 means no change and 1 has its own string.
     * Values under 60 show seconds with two quote marks, so 45 gives 45''. Larger values show
     * whole minutes with one quote mark, so 150 gives 2' because integer division drops the
     * remainder.
     */
    String describeTimeout(int screenTimeoutSecs) {
    	String resultText;
    	
    	if (screenTimeoutSecs == 0) resultText = getString(R.string.no_change);
    	else {
    		if (screenTimeoutSecs == 1) resultText = getString(R.string.s_1);
    		else {
    			if (screenTimeoutSecs < 60) resultText = Integer.toString(screenTimeoutSecs)+ "''";
    			else resultText = Integer.toString(screenTimeoutSecs / 60) + "'";
    		}
    	}
    	return resultText;
    }
    
    /**
     * Maps lock-screen modes 0, 1 and 2 to their strings; any other value gives an empty summary.
     */
    String describeAutoLock(int autoLock) {
    	String resultText = "";
    	switch (autoLock) {
    		case 0: resultText = getString(R.string.no_change); break;
    		case 1: resultText = getString(R.string.dontautolock); break;
    		case 2: resultText = getString(R.string.doautolock); break;
    	}
    	return resultText;
    }
    
    /**
     * Uses the same 0, 1 and 2 scheme for rotation mode. AutoRotateListener also calls it after
     * each change.
     */
    String describeAutoRotate(int autoRotate) {
    	String resultText = "";
    	switch (autoRotate) {
    		case 0: resultText = getString(R.string.no_change); break;
    		case 1: resultText = getString(R.string.dontrotate); break;
    		case 2: resultText = getString(R.string.rotate); break;
    	}
    	return resultText;
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
	        // Only request code 1 is handled, as an image pick for the wallpaper. If getImagePath
	        // throws, the path stays empty and the invalid-image branch runs.
	        if (requestCode == 1){
	            Uri imageUri = data.getData();
	            String imagePath = "";

	            try {
	            	imagePath = getImagePath(imageUri);
	            } catch (Exception e) {}
                // A media record with no file path gives null, which is an invalid image too.
                if (imagePath != null && !imagePath.equals("")) {
                	profile.setWallpaper(imagePath);
                	wallpaperPref.setSummary(getFileName(imagePath));
                } else {
                	wallpaperPref.setSummary(R.string.no_change);
                	profile.setWallpaper("");
                	Toast.makeText(appContext, R.string.invalid_image, Toast.LENGTH_SHORT).show();
                }
	        }
		} else {
	        // A cancelled or failed pick for request 1 clears the wallpaper rather than keeping
	        // the previous one.
	        if (requestCode == 1){
            	wallpaperPref.setSummary(R.string.no_change);
            	profile.setWallpaper("");
            }
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent;

		intent = getActivity().getIntent();
		// Stored before ProfileManager and Logger are built, since both take it.
		appContext = getActivity().getApplicationContext();

		// If the extra is missing, the profile id is 0.
		int profileId = intent.getIntExtra("net.allenia.phoneweaver.ProfileID", 0);
		profileManager = new ProfileManager(appContext);
		errorLogger = new Logger(appContext);

		profile = profileManager.getProfile(profileId);		

		// Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.editother);     
		// Each key looked up below must exist in that XML. A missing key gives null, and the first
		// call on it throws.
		preferenceScreen = getPreferenceScreen();
		
        //NIGHT MODE MODE
        nightModePref = (CheckBoxPreference)preferenceScreen.findPreference("nightmode");
        nightModePref.setChecked(profile.isNightMode());
        nightModePref.setOnPreferenceChangeListener(new NightModeListener(this));
        
        //CARMODE
        carModePref = (CheckBoxPreference)preferenceScreen.findPreference("carmode");
        carModePref.setChecked(profile.isCarMode());
        carModePref.setOnPreferenceChangeListener(new CarModeListener(this));
        // Below API level 8 the checkbox still shows the profile value but cannot be changed.
        carModePref.setEnabled(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO);
        
        //RUN A APP IN PROFILE CHANGE MODE
        runAppPref = (CheckBoxPreference)preferenceScreen.findPreference("runapp");
        runAppPref.setChecked(profile.hasLaunchApp());
        runAppPref.setOnPreferenceChangeListener(new RunAppListener(this));
        //GET APP TO RUN ON PROFILE CHANGE
        appToRunPref = (AppPreference)preferenceScreen.findPreference("apptorun");
        appToRunPref.setValue(profile.getLaunchLabel());
        appToRunPref.setOnPreferenceChangeListener(new AppToRunListener(this));
        //CLOSE APP ON PROFILE CHANGE
        closeOnChangePref = (CheckBoxPreference)preferenceScreen.findPreference("runcloseonchgprf");
        closeOnChangePref.setChecked(profile.isCloseOnExit());
        closeOnChangePref.setOnPreferenceChangeListener(new CloseOnChangeListener(this));

        //GET ICON STATUS BAR
        iconPref = (IconPreference)preferenceScreen.findPreference("profileicon");
        iconPref.setIconIndex(profile.getIcon());
        iconPref.setOnPreferenceChangeListener(new ProfileIconListener(this));
        
        //BRIGHTNESS
        brightnessPref = (SeekBarPreference)preferenceScreen.findPreference("brightness");
        //BRIGHTNESS SET, BRIGHTNESS VALUE, AUTOMATIC
        brightnessPref.setValuesWithAutomatic(profile.hasBrightness() ? 1 : 0, profile.getBrightness(), profile.isAutoBrightness() ? 1 : 0);
        
        brightnessPref.setOnPreferenceChangeListener(new BrightnessListener(this));
        
        //SCREEN TIMEOUT
        screenTimeoutPref = (ListPreference)preferenceScreen.findPreference("screentimeout");
        int screenTimeoutSecs = profile.getScreenTimeout();
        // ListPreference values are strings, so the seconds are stored as decimal text. The list
        // shows a selection only if that text matches one of its entry values.
        screenTimeoutPref.setValue(Integer.toString(screenTimeoutSecs));
        screenTimeoutPref.setSummary(describeTimeout(screenTimeoutSecs));
        screenTimeoutPref.setOnPreferenceChangeListener(new ScreenTimeoutListener(this));
        
        //AUTOLOCK
        autoLockPref = (ListPreference)preferenceScreen.findPreference("autolock");
        int autoLock = profile.getLockScreenMode();
        autoLockPref.setValue(Integer.toString(autoLock));
        autoLockPref.setSummary(describeAutoLock(autoLock));
        autoLockPref.setOnPreferenceChangeListener(new AutoLockListener(this));
        
        //AUTOROTATE
        autoRotatePref = (ListPreference)preferenceScreen.findPreference("autorotate");
        int autoRotate = profile.getRotationMode();
        autoRotatePref.setValue(Integer.toString(autoRotate));
        autoRotatePref.setSummary(describeAutoRotate(autoRotate));
        autoRotatePref.setOnPreferenceChangeListener(new AutoRotateListener(this));

        wallpaperPref = (LinkPreference)getPreferenceScreen().findPreference("wallpaper");
        String wallpaperPath = profile.getWallpaperPath();
        // An empty path means the profile leaves the wallpaper unchanged.
        if (wallpaperPath.equals("")) wallpaperPref.setSummary(R.string.no_change);
        else wallpaperPref.setSummary(getFileName(wallpaperPath));
        // Clicks go to a WallpaperClickListener that is given this fragment.
        wallpaperPref.setOnPreferenceClickListener(new WallpaperClickListener(this));
	}
}
