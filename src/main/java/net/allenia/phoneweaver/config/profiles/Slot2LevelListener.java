package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

class Slot2LevelListener implements Preference.OnPreferenceChangeListener {

    Slot2LevelListener(FirstTabFragment o) {
        owner = o;
    }

    final FirstTabFragment owner;

    @Override
    public boolean onPreferenceChange(Preference p, Object o) {
        boolean result = true;

        // Index 0 equal to 1 enables slot 2. Index 1 is the level. A short array is logged and
        // rejected.
        int[] settings = (int[]) o;
        try {
            owner.settings.setVolumeEnabled(2, settings[0] == 1);
            owner.settings.setVolume(2, settings[1]);
        } catch (Exception ex) {
            owner.logger.log("ERROR 505:" + ex.getMessage());
            result = false;
        }
        return result;
    }

}
