package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

class Slot0ToggleListener implements Preference.OnPreferenceChangeListener {

    Slot0ToggleListener(FirstTabFragment o) {
        owner = o;
    }

    final FirstTabFragment owner;

    @Override
    public boolean onPreferenceChange(Preference p, Object o) {
        boolean result = true;

        try {
            // Only the exact string "true" sets flag 0. Any other value, including "TRUE", clears
            // it.
            owner.profile.setRingtoneEnabled(0, o.toString().equals("true"));
        } catch (Exception ex) {
            owner.logger.log("ERROR 502:" + ex.getMessage());
            result = false;
        }
        return result;
    }

}
