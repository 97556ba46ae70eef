package net.allenia.phoneweaver.config;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;

import net.allenia.phoneweaver.CrashHandler;
import net.allenia.phoneweaver.EditorUtil;
import net.allenia.phoneweaver.Profile;
import net.allenia.phoneweaver.ProfileManager;
import net.allenia.phoneweaver.ResString;
import net.allenia.phoneweaver.XmlRes;

/**
 * Editor screen for one profile's tones, ring types and volumes.
 */
public class EditSound extends PreferenceActivity {

	Profile profileSettings;
	ProfileManager profileManager;

	private CheckBoxPreference ringtoneChange;
	private CheckBoxPreference mixVolumes;
	private CheckBoxPreference notifyToneChange;
	ListPreference repeatNotifications;
	ListPreference phoneRingType;
	ListPreference notifyRingType;
	RingtonePreference ringtoneSelect;
	RingtonePreference notifyToneSelect;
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
	final String getPhoneRingLabel(int value) {
		String labelString = "";
		switch (value) {
		case 0:
			labelString = getString(ResString.noChange);
			break;
		case 1:
			labelString = getString(ResString.ringTypeRing);
			break;
		case 2:
			labelString = getString(ResString.ringTypeRingVibrate);
			break;
		case 3:
			labelString = getString(ResString.ringTypeVibrate);
			break;
		case 4:
			labelString = getString(ResString.ringTypeSilent);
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
	final void updateToneEnabled(int ringType, int newVal) {
		switch (ringType) {
		case 1:
			switch (newVal) {
			case 0:
			case 1:
			case 2:
				if (silentSupported) {
					notifyToneChange.setEnabled(true);
					notifyToneSelect.setEnabled(true);
					notifyVolume.setEnabled(true);
				}
				break;
			case 3:
			case 4:
				// Silent or vibrate only selected - if silent is supported we disable notification
				if (silentSupported) {
					notifyToneChange.setEnabled(false);
					notifyToneSelect.setEnabled(false);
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
				ringtoneSelect.setEnabled(true);
				ringVolume.setEnabled(true);
				if (!silentSupported) {
					// Without silent support the notification settings follow the ringtone
					notifyToneChange.setEnabled(true);
					notifyToneSelect.setEnabled(true);
					notifyVolume.setEnabled(true);
				}
				break;
			case 3:
			case 4:
				ringtoneChange.setEnabled(false);
				ringtoneSelect.setEnabled(false);
				ringVolume.setEnabled(false);
				if (!silentSupported) {
					// Without silent support the notification settings follow the ringtone
					notifyToneChange.setEnabled(false);
					notifyToneSelect.setEnabled(false);
					notifyVolume.setEnabled(false);
				}
				break;
			}
			break;
		}
	}

	final String getRepeatLabel(int value) {
		String labelString = "";
		switch (value) {
		case 0:
			labelString = getString(ResString.noChange);
			break;
		case 1:
			labelString = getString(ResString.repeatOn);
			break;
		case 2:
			labelString = getString(ResString.repeatOff);
			break;
		}
		return labelString;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

		int profileID = getIntent().getIntExtra("net.allenia.phoneweaver.ProfileID", 0);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		profileManager = new ProfileManager(this);
		profileSettings = profileManager.getProfile(profileID);

		// Written to the default shared preferences under the picker keys before the XML is
		// inflated, so both RingtonePreferences read the profile's tones as their stored values.
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("ringtoneselect", profileSettings.getTone(0));
		edit.putString("notifytoneselect", profileSettings.getTone(1));
		EditorUtil.save(edit);

		addPreferencesFromResource(XmlRes.profileEditorSound);

		screen = getPreferenceScreen();

		// Below API 14 silent mode is taken as supported without asking.
		silentSupported = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			silentSupported = profileManager.isSilentModeSupported();
		}

		ringtoneChange = (CheckBoxPreference) screen.findPreference("ringtonechange");
		ringtoneChange.setChecked(profileSettings.isToneChange(0));
		ringtoneChange.setOnPreferenceChangeListener(new RingtoneToggleListener(this));

		ringtoneSelect = (RingtonePreference) screen.findPreference("ringtoneselect");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ringtoneSelect.setShowSilent(true);
		}

		try {
			// From API 14 an empty tone means silent. Below it the empty string is still parsed.
			// Any failure, such as a null ringtone, leaves the summary as the XML set it.
			String ringtoneStr = profileSettings.getTone(0);
			if (ringtoneStr.equals("") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				ringtoneSelect.setSummary(getString(ResString.ringTypeSilent));
			}
			else {
				Uri uri = Uri.parse(ringtoneStr);
				Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
				String name = ringtone.getTitle(this);
				ringtoneSelect.setSummary(name);
			}
		} catch (Exception exc) {
		}

		ringtoneSelect.setOnPreferenceChangeListener(new RingtoneSelectListener(this));

		ringVolume = (SeekBarPreference) screen.findPreference("ringvolume");
		// Volume indices: 0 media, 1 ring, 2 call, 3 notification, 4 system, 5 alarm.
		ringVolume.restoreValues((profileSettings.isVolumeEnabled(1) ? 1 : 0), profileSettings
				.getVolume(1));
		ringVolume.setOnPreferenceChangeListener(new RingVolumeChangeListener(this));

		// Notifications
		notifyToneChange = (CheckBoxPreference) screen.findPreference("notifytonechange");
		notifyToneChange.setChecked(profileSettings.isToneChange(1));
		notifyToneChange.setOnPreferenceChangeListener(new NotifyToneToggleListener(this));

		notifyToneSelect = (RingtonePreference) screen.findPreference("notifytoneselect");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			notifyToneSelect.setShowSilent(true);
		}

		try {
			String nstr = profileSettings.getTone(1);
			if (nstr.equals("") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				notifyToneSelect.setSummary(getString(ResString.ringTypeSilent));
			}
			else {
				Uri uri = Uri.parse(nstr);
				Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
				String name = ringtone.getTitle(this);
				notifyToneSelect.setSummary(name);
			}
		} catch (Exception exc) {
		}

		notifyToneSelect.setOnPreferenceChangeListener(new NotifyToneSelectListener(this));

		notifyVolume = (SeekBarPreference) screen.findPreference("notifyvolume");
		notifyVolume.restoreValues((profileSettings.isVolumeEnabled(3) ? 1 : 0), profileSettings
				.getVolume(3));
		notifyVolume.setOnPreferenceChangeListener(new NotifyVolumeChangeListener(this));

		// Ring type
		phoneRingType = (ListPreference) screen.findPreference("phoneringtype");
		phoneRingType.setValue(Integer.toString(profileSettings.getRingType(0)));
		phoneRingType.setSummary(getPhoneRingLabel(profileSettings.getRingType(0)));

		// Must run after the notification entries are assigned, because without silent support
		// this call toggles them too.
		updateToneEnabled(0, profileSettings.getRingType(0));

		phoneRingType.setOnPreferenceChangeListener(new PhoneRingTypeChangeListener(this));

		callVolume = (SeekBarPreference) screen.findPreference("callvolume");
		callVolume.restoreValues((profileSettings.isVolumeEnabled(2) ? 1 : 0), profileSettings
				.getVolume(2));
		callVolume.setOnPreferenceChangeListener(new CallVolumeChangeListener(this));

		mixVolumes = (CheckBoxPreference) screen.findPreference("mixvolumes");
		mixVolumes.setChecked(profileSettings.isMixVolumes());
		mixVolumes.setOnPreferenceChangeListener(new MixVolumesChangeListener(this));

		notifyRingType = (ListPreference) screen.findPreference("notifyringtype");
		notifyRingType.setValue(Integer.toString(profileSettings.getRingType(1)));
		notifyRingType.setSummary(getPhoneRingLabel(profileSettings.getRingType(1)));
		// Has an effect only with silent support, since the ringType 1 branch checks
		// silentSupported.
		updateToneEnabled(1, profileSettings.getRingType(1));
		notifyRingType.setOnPreferenceChangeListener(new NotifyRingTypeChangeListener(this));

		mediaVolume = (SeekBarPreference) screen.findPreference("mediavolume");
		mediaVolume.restoreValues((profileSettings.isVolumeEnabled(0) ? 1 : 0), profileSettings
				.getVolume(0));
		mediaVolume.setOnPreferenceChangeListener(new MediaVolumeChangeListener(this));

		systemVolume = (SeekBarPreference) screen.findPreference("systemvolume");
		systemVolume.restoreValues((profileSettings.isVolumeEnabled(4) ? 1 : 0), profileSettings
				.getVolume(4));
		systemVolume.setOnPreferenceChangeListener(new SystemVolumeChangeListener(this));

		alarmVolume = (SeekBarPreference) screen.findPreference("alarmvolume");
		alarmVolume.restoreValues((profileSettings.isVolumeEnabled(5) ? 1 : 0), profileSettings
				.getVolume(5));
		alarmVolume.setOnPreferenceChangeListener(new AlarmVolumeChangeListener(this));

		repeatNotifications = (ListPreference) screen.findPreference("repeatnotifications");
		int rptreminder = profileSettings.getRepeatNotifications();
		repeatNotifications.setValue(Integer.toString(rptreminder));
		repeatNotifications.setSummary(getRepeatLabel(rptreminder));
		repeatNotifications.setOnPreferenceChangeListener(new RepeatNotificationsChangeListener(this));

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
