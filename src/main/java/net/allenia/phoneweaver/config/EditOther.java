/*
 * Builds a preference screen for the remaining settings of one stored profile, chosen by the
 * integer ProfileID extra. onCreate loads the profile through a ProfileManager, fills checkboxes,
 * custom preferences and list preferences from it, and gives each one a listener built with this
 * activity. A click on the wallpaper entry goes to WallpaperClickListener. Its result comes back
 * through onActivityResult with request code 1, where the picked image URI is turned into a file
 * path that is stored in the profile. The file name part of that path becomes the entry's summary.
 */
package net.allenia.phoneweaver.config;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.widget.Toast;

import net.allenia.phoneweaver.CrashHandler;
import net.allenia.phoneweaver.Profile;
import net.allenia.phoneweaver.ProfileManager;
import net.allenia.phoneweaver.ResString;
import net.allenia.phoneweaver.XmlRes;

public class EditOther extends PreferenceActivity {

	Profile profileSettings;
	ProfileManager profileManager;
	private PreferenceScreen screen;
	private CheckBoxPreference nightMode;
	private CheckBoxPreference carMode;
	private CheckBoxPreference runApp;
	private AppPreference appToRun;
	private CheckBoxPreference runCloseOnProfileChange;
	private IconPreference profileIcon;
	private SeekBarPreference brightness;
	ListPreference screenTimeout;
	ListPreference autoLock;
	ListPreference autoRotate;
	private LinkPreference wallpaper;

	/**
	 * Turns a stored timeout into a summary: 0 means no change, 1 means never, below 60 is seconds
	 * (30 gives 30''), and 60 or more is whole minutes rounded down (90 gives 1').
	 */
	private String formatTimeout(int time) {
		String res = "";

		if (time == 0) {
			res = getString(ResString.noChange);
		}
		else if (time == 1) {
			res = getString(ResString.timeoutNever);
		}
		else {
			if (time < 60) {
				res = Integer.toString(time) + "''";
			}
			else {
				int mins = time / 60;
				res = Integer.toString(mins) + "'";
			}
		}
		return res;
	}

	/**
	 * Uses the URI's own path when it contains "sdcard". Otherwise it reads the DATA column of the
	 * first media store row for that URI. A null column value returns null, which onActivityResult
	 * treats like an empty path.
	 */
	private String getPathFromUri(Uri data) {
		String s = "";
		// Get the file path of the image
		try {
			s = data.getPath();
			if (!s.contains("sdcard")) {
				// Look up the file path in the media store
				Cursor c = managedQuery(data, new String[] { MediaStore.Images.Media.DATA }, null, null, null);

				int index = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

				// this moves the cursor to the first item
				c.moveToFirst();

				// retrieves the file path of the image
				s = c.getString(index);
			}
		} catch (Exception exception) {
			throw exception;
		}
		return s;
	}

	/**
	 * Returns the text between the last slash and the last dot. For example,
	 * "/sdcard/pics/beach.jpg" gives "beach". With no dot after the last slash, the whole last part.
	 */
	private static String getFileName(String s) {
		// With no slash the start is 0, so "beach.jpg" gives "beach".
		int start = s.lastIndexOf("/") + 1;
		int end = s.lastIndexOf(".");
		return s.substring(start, end < start ? s.length() : end);
	}

	/**
	 * Maps 0, 1 and 2 to the auto-lock summaries. Any other value gives "".
	 */
	final String getAutoLockLabel(int value) {
		String labelString = "";
		switch (value) {
		case 0:
			labelString = getString(ResString.noChange);
			break;
		case 1:
			labelString = getString(ResString.autoLockOn);
			break;
		case 2:
			labelString = getString(ResString.autoLockOff);
			break;
		}
		return labelString;
	}

	/**
	 * Same mapping as getAutoLockLabel with the auto-rotate strings.
	 */
	final String getAutoRotateLabel(int value) {
		String labelString = "";
		switch (value) {
		case 0:
			labelString = getString(ResString.noChange);
			break;
		case 1:
			labelString = getString(ResString.autoRotateOn);
			break;
		case 2:
			labelString = getString(ResString.autoRotateOff);
			break;
		}
		return labelString;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String displayName = "";
		if (resultCode == RESULT_OK) {
			// Request code 1 is the wallpaper image pick. Other request codes are ignored in both
			// branches.
			if (requestCode == 1) {
				// Uri data from onActivityResult
				Uri photoUri = data.getData();
				try {
					// If the lookup throws, displayName stays "" and the else branch clears the
					// wallpaper and shows an error toast.
					displayName = getPathFromUri(photoUri);
				} catch (Exception e) {
				}

				if (displayName != null && !displayName.equals("")) {
					profileSettings.setWallpaper(displayName);
					wallpaper.setSummary(getFileName(displayName));
				}
				else {
					wallpaper.setSummary(ResString.noChange);
					profileSettings.setWallpaper("");
					Toast.makeText(getApplicationContext(), ResString.wallpaperError, Toast.LENGTH_SHORT).show();
				}
			}
		}
		else {
			// Any result other than RESULT_OK for the wallpaper pick, such as a cancel, removes
			// the wallpaper from the profile.
			if (requestCode == 1) {
				// Remove wallpaper from profile
				wallpaper.setSummary(ResString.noChange);
				profileSettings.setWallpaper("");
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

		int profileID = getIntent().getIntExtra("net.allenia.phoneweaver.ProfileID", 0);

		profileManager = new ProfileManager(this);
		profileSettings = profileManager.getProfile(profileID);

		addPreferencesFromResource(XmlRes.profileEditorOther);

		screen = getPreferenceScreen();

		nightMode = (CheckBoxPreference) screen.findPreference("nightmode");
		nightMode.setChecked(profileSettings.isNightMode());
		nightMode.setOnPreferenceChangeListener(new NightModeChangeListener(this));

		// Night mode and car mode can be changed only on API 8 or later, but their stored state is
		// shown either way.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			nightMode.setEnabled(true);
		}
		else {
			nightMode.setEnabled(false);
		}

		carMode = (CheckBoxPreference) screen.findPreference("carmode");
		carMode.setChecked(profileSettings.isCarMode());
		carMode.setOnPreferenceChangeListener(new CarModeChangeListener(this));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			carMode.setEnabled(true);
		}
		else {
			carMode.setEnabled(false);
		}

		runApp = (CheckBoxPreference) screen.findPreference("runapp");
		runApp.setChecked(profileSettings.isRunApp());
		runApp.setOnPreferenceChangeListener(new RunAppChangeListener(this));

		appToRun = (AppPreference) screen.findPreference("apptorun");
		appToRun.setSelectedValue(profileSettings.getAppToRun());
		appToRun.setOnPreferenceChangeListener(new AppToRunChangeListener(this));

		runCloseOnProfileChange = (CheckBoxPreference) screen.findPreference("runcloseonchgprf");
		runCloseOnProfileChange.setChecked(profileSettings.isRunCloseOnProfileChange());
		runCloseOnProfileChange.setOnPreferenceChangeListener(new RunCloseChangeListener(this));

		profileIcon = (IconPreference) screen.findPreference("profileicon");
		profileIcon.setIconIndex(profileSettings.getIcon());
		profileIcon.setOnPreferenceChangeListener(new ProfileIconChangeListener(this));

		brightness = (SeekBarPreference) screen.findPreference("brightness");
		// The two profile booleans are passed as 1 or 0 around the brightness level.
		brightness.restoreValuesWithSecond((profileSettings.isBrightnessEnabled()) ? 1 : 0, profileSettings.getBrightness(),
				(profileSettings.isAutoBrightness()) ? 1 : 0);
		brightness.setOnPreferenceChangeListener(new BrightnessChangeListener(this));

		screenTimeout = (ListPreference) screen.findPreference("screentimeout");
		screenTimeout.setValue(Integer.toString(profileSettings.getScreenTimeout()));
		screenTimeout.setSummary(formatTimeout(profileSettings.getScreenTimeout()));
		screenTimeout.setOnPreferenceChangeListener(new ScreenTimeoutChangeListener(this));

		autoLock = (ListPreference) screen.findPreference("autolock");
		int aval = profileSettings.getAutoLock();
		autoLock.setValue(Integer.toString(aval));
		autoLock.setSummary(getAutoLockLabel(aval));
		autoLock.setOnPreferenceChangeListener(new AutoLockChangeListener(this));

		autoRotate = (ListPreference) screen.findPreference("autorotate");
		int rval = profileSettings.getAutoRotate();
		autoRotate.setValue(Integer.toString(rval));
		autoRotate.setSummary(getAutoRotateLabel(rval));
		autoRotate.setOnPreferenceChangeListener(new AutoRotateChangeListener(this));

		wallpaper = (net.allenia.phoneweaver.config.LinkPreference) getPreferenceScreen().findPreference("wallpaper");
		String s = profileSettings.getWallpaper();
		// An empty wallpaper path means the profile leaves the wallpaper unchanged.
		if (s.equals("")) {
			wallpaper.setSummary(ResString.noChange);
		}
		else {
			wallpaper.setSummary(getFileName(s));
		}
		wallpaper.setOnPreferenceClickListener(new WallpaperClickListener(this));
	}

}
