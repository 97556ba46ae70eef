package net.allenia.phoneweaver.config.profiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import net.allenia.phoneweaver.config.preferences.SeekBarPreference;
import net.allenia.phoneweaver.logic.Profile;
import net.allenia.phoneweaver.logic.ProfileManager;
import net.allenia.phoneweaver.util.EditorCompat;
import net.allenia.phoneweaver.util.Logger;
import net.allenia.store.phoneweaver.R;

/**
 * Editor tab for one profile's tones, ring types and volumes.
 */
public class FirstTabFragment extends PreferenceFragment implements ActivityResultCallback {

	static Context context;
	Profile profile;
	ProfileManager profileManager;
	Logger logger;

	private CheckBoxPreference ringtoneChange;
	private CheckBoxPreference mixVolumes;
	private CheckBoxPreference notifyToneChange;
	ListPreference repeatPref;
	ListPreference phoneRingType;
	ListPreference notifyRingType;
	RingtonePreference primaryRingtonePref;
	RingtonePreference secondaryRingtonePref;
	private SeekBarPreference ringVolume;
	private SeekBarPreference callVolume;
	private SeekBarPreference notifyVolume;
	private SeekBarPreference mediaVolume;
	private SeekBarPreference systemVolume;
	private SeekBarPreference alarmVolume;
	private PreferenceScreen screen;
	private boolean silentSupported;

	/**
	 * Maps ring type to label: 0 no change, 1 ring, 2 ring and vibrate, 3 vibrate, 4 silent. Other
	 * values give an empty summary.
	 */
	final String formatRingType(int value) {
		String labelString = "";
		switch (value) {
		case 0:
			labelString = getString(R.string.no_change);
			break;
		case 1:
			labelString = getString(R.string.ring_type_ring);
			break;
		case 2:
			labelString = getString(R.string.ring_type_ring_vibrate);
			break;
		case 3:
			labelString = getString(R.string.ring_type_vibrate);
			break;
		case 4:
			labelString = getString(R.string.ring_silent);
			break;
		}
		return labelString;
	}

	/**
	 * ringType 0 is the phone and 1 is notifications. Values 3 and 4 disable the matching tone and
	 * volume entries, and 0 to 2 enable them. With silent support the notification type drives the
	 * notification entries. Without it the phone type drives them. Values outside 0 to 4 change
	 * nothing.
	 */
	final void applyRingType(int ringType, int newVal) {
		switch (ringType) {
		case 1:
			switch (newVal) {
			case 0:
			case 1:
			case 2:
				if (silentSupported) {
					notifyToneChange.setEnabled(true);
					secondaryRingtonePref.setEnabled(true);
					notifyVolume.setEnabled(true);
				}
				break;
			case 3:
			case 4:
				// Silent or vibrate only selected - if silent is supported we disable notification
				if (silentSupported) {
					notifyToneChange.setEnabled(false);
					secondaryRingtonePref.setEnabled(false);
					notifyVolume.setEnabled(false);
				}
				break;
			}
			break;
		}
		switch (ringType) {
		case 0:
			switch (newVal) {
			case 0:
			case 1:
			case 2:
				ringtoneChange.setEnabled(true);
				primaryRingtonePref.setEnabled(true);
				ringVolume.setEnabled(true);
				if (!silentSupported) {
					// Without silent support the notification settings follow the ringtone
					notifyToneChange.setEnabled(true);
					secondaryRingtonePref.setEnabled(true);
					notifyVolume.setEnabled(true);
				}
				break;
			case 3:
			case 4:
				ringtoneChange.setEnabled(false);
				primaryRingtonePref.setEnabled(false);
				ringVolume.setEnabled(false);
				if (!silentSupported) {
					// Without silent support the notification settings follow the ringtone
					notifyToneChange.setEnabled(false);
					secondaryRingtonePref.setEnabled(false);
					notifyVolume.setEnabled(false);
				}
				break;
			}
			break;
		}
	}

	final String formatRepeat(int value) {
		String labelString = "";
		switch (value) {
		case 0:
			labelString = getString(R.string.no_change);
			break;
		case 1:
			labelString = getString(R.string.repeat_off);
			break;
		case 2:
			labelString = getString(R.string.repeat_on);
			break;
		}
		return labelString;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity().getApplicationContext();
		logger = new Logger(context);
		int profileID = getActivity().getIntent().getIntExtra("net.allenia.phoneweaver.ProfileID", 0);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		profileManager = new ProfileManager(context);
		profile = profileManager.getProfile(profileID);

		// Written to the default shared preferences under the picker keys before the XML is
		// inflated, so both RingtonePreferences read the profile's tones as their stored values.
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("ringtoneselect", profile.getRingtone(0));
		edit.putString("notifytoneselect", profile.getRingtone(1));
		EditorCompat.apply(edit);

		addPreferencesFromResource(R.xml.editsound);

		screen = getPreferenceScreen();

		// Below API 14 silent mode is taken as supported without asking.
		silentSupported = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			silentSupported = profileManager.supportsNotificationVolume();
		}

		ringtoneChange = (CheckBoxPreference) screen.findPreference("ringtonechange");
		ringtoneChange.setChecked(profile.hasRingtone(0));
		ringtoneChange.setOnPreferenceChangeListener(new Slot0ToggleListener(this));

		primaryRingtonePref = (RingtonePreference) screen.findPreference("ringtoneselect");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			primaryRingtonePref.setShowSilent(true);
		}

		try {
			// From API 14 an empty tone means silent. Below it the empty string is still parsed.
			// Any failure, such as a null ringtone, leaves the summary as the XML set it.
			String ringtoneStr = profile.getRingtone(0);
			if (ringtoneStr.equals("") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				primaryRingtonePref.setSummary(getString(R.string.ring_silent));
			}
			else {
				Uri uri = Uri.parse(ringtoneStr);
				Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
				String name = ringtone.getTitle(context);
				primaryRingtonePref.setSummary(name);
			}
		} catch (Exception exc) {
		}

		primaryRingtonePref.setOnPreferenceChangeListener(new PrimaryRingtoneListener(this));

		ringVolume = (SeekBarPreference) screen.findPreference("ringvolume");
		// Volume indices: 0 media, 1 ring, 2 call, 3 notification, 4 system, 5 alarm.
		ringVolume.setValues((profile.hasVolume(1) ? 1 : 0), profile
				.getVolume(1));
		ringVolume.setOnPreferenceChangeListener(new Slot1LevelListener(this));

		// Notifications
		notifyToneChange = (CheckBoxPreference) screen.findPreference("notifytonechange");
		notifyToneChange.setChecked(profile.hasRingtone(1));
		notifyToneChange.setOnPreferenceChangeListener(new Slot1ToggleListener(this));

		secondaryRingtonePref = (RingtonePreference) screen.findPreference("notifytoneselect");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			secondaryRingtonePref.setShowSilent(true);
		}

		try {
			String nstr = profile.getRingtone(1);
			if (nstr.equals("") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				secondaryRingtonePref.setSummary(getString(R.string.ring_silent));
			}
			else {
				Uri uri = Uri.parse(nstr);
				Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
				String name = ringtone.getTitle(context);
				secondaryRingtonePref.setSummary(name);
			}
		} catch (Exception exc) {
		}

		secondaryRingtonePref.setOnPreferenceChangeListener(new SecondaryRingtoneListener(this));

		notifyVolume = (SeekBarPreference) screen.findPreference("notifyvolume");
		notifyVolume.setValues((profile.hasVolume(3) ? 1 : 0), profile
				.getVolume(3));
		notifyVolume.setOnPreferenceChangeListener(new Slot3LevelListener(this));

		// Ring type
		phoneRingType = (ListPreference) screen.findPreference("phoneringtype");
		phoneRingType.setValue(Integer.toString(profile.getSoundMode(0)));
		phoneRingType.setSummary(formatRingType(profile.getSoundMode(0)));

		// Must run after the notification entries are assigned, because without silent support
		// this call toggles them too.
		applyRingType(0, profile.getSoundMode(0));

		phoneRingType.setOnPreferenceChangeListener(new IntSettingListener(this));

		callVolume = (SeekBarPreference) screen.findPreference("callvolume");
		callVolume.setValues((profile.hasVolume(2) ? 1 : 0), profile
				.getVolume(2));
		callVolume.setOnPreferenceChangeListener(new Slot2LevelListener(this));

		mixVolumes = (CheckBoxPreference) screen.findPreference("mixvolumes");
		mixVolumes.setChecked(!profile.isNotificationVolumeSeparate());
		mixVolumes.setOnPreferenceChangeListener(new ToggleListener(this));

		notifyRingType = (ListPreference) screen.findPreference("notifyringtype");
		notifyRingType.setValue(Integer.toString(profile.getSoundMode(1)));
		notifyRingType.setSummary(formatRingType(profile.getSoundMode(1)));
		// Has an effect only with silent support, since the ringType 1 branch checks
		// silentSupported.
		applyRingType(1, profile.getSoundMode(1));
		notifyRingType.setOnPreferenceChangeListener(new NotifyTypeListener(this));

		mediaVolume = (SeekBarPreference) screen.findPreference("mediavolume");
		mediaVolume.setValues((profile.hasVolume(0) ? 1 : 0), profile
				.getVolume(0));
		mediaVolume.setOnPreferenceChangeListener(new Slot0LevelListener(this));

		systemVolume = (SeekBarPreference) screen.findPreference("systemvolume");
		systemVolume.setValues((profile.hasVolume(4) ? 1 : 0), profile
				.getVolume(4));
		systemVolume.setOnPreferenceChangeListener(new Slot4LevelListener(this));

		alarmVolume = (SeekBarPreference) screen.findPreference("alarmvolume");
		alarmVolume.setValues((profile.hasVolume(5) ? 1 : 0), profile
				.getVolume(5));
		alarmVolume.setOnPreferenceChangeListener(new Slot5LevelListener(this));

		repeatPref = (ListPreference) screen.findPreference("repeatnotifications");
		int repeatAlarms = profile.getRepeatAlarms();
		repeatPref.setValue(Integer.toString(repeatAlarms));
		repeatPref.setSummary(formatRepeat(repeatAlarms));
		repeatPref.setOnPreferenceChangeListener(new VolumeListener(this));

		// These entries were still populated above. Removing them only hides them and leaves the
		// profile's values as loaded.
		if (!silentSupported) {
			// Without silent support remove mix volumes, notification ring type and notification volume
			screen.removePreference(mixVolumes);

			screen.removePreference(notifyRingType);

			screen.removePreference(notifyVolume);
		}
	}
}
