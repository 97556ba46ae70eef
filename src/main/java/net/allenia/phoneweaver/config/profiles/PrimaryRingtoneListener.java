package net.allenia.phoneweaver.config.profiles;

import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;

class PrimaryRingtoneListener implements Preference.OnPreferenceChangeListener {

    PrimaryRingtoneListener(FirstTabFragment o) {
        owner = o;
    }

    final FirstTabFragment owner;

    @Override
    public boolean onPreferenceChange(Preference p, Object o) {
        boolean result = false;

        try {
            String value = o.toString();
            // Index 0 is the primary ringtone. It is stored before the summary is built, so a
            // failed title lookup still keeps it in the profile but rejects the change.
            owner.profile.setRingtone(0, value);
            // An empty value is labelled Silent only from API 14. Below that it takes the title
            // lookup path.
            if (value.equals("") && Build.VERSION.SDK_INT >= 14) {
                owner.primaryRingtonePref.setSummary("Silent");
            } else {
                Uri setUri = Uri.parse(value);
                owner.primaryRingtonePref.setSummary(
                        RingtoneManager.getRingtone(FirstTabFragment.context, setUri).getTitle(FirstTabFragment.context));
            }
            result = true;
        } catch (Exception ex) {
            owner.logger.log("ERROR 503:" + ex.getMessage());
        }
        return result;
    }

}
