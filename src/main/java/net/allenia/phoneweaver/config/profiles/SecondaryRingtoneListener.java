package net.allenia.phoneweaver.config.profiles;

import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;

class SecondaryRingtoneListener implements Preference.OnPreferenceChangeListener {

    SecondaryRingtoneListener(FirstTabFragment o) {
        owner = o;
    }

    final FirstTabFragment owner;

    @Override
    public boolean onPreferenceChange(Preference p, Object o) {
        boolean result = true;

        try {
            String value = o.toString();
            // Index 1 is the secondary ringtone. It is stored before the summary is built, so a
            // failed title lookup keeps it in the profile but rejects the change.
            owner.profile.setRingtone(1, value);
            // Below API 14 an empty value also goes through the title lookup.
            if (value.equals("") && Build.VERSION.SDK_INT >= 14) {
                owner.secondaryRingtonePref.setSummary("Silent");
            } else {
                Uri setUri = Uri.parse(value);
                owner.secondaryRingtonePref.setSummary(
                        RingtoneManager.getRingtone(FirstTabFragment.context, setUri).getTitle(FirstTabFragment.context));
            }
        } catch (Exception ex) {
            owner.logger.log("ERROR 508:" + ex.getMessage());
            result = false;
        }
        return result;
    }

}
