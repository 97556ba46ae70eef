package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

class Slot1LevelListener implements Preference.OnPreferenceChangeListener {

    Slot1LevelListener(FirstTabFragment o) {
        owner = o;
    }

    final FirstTabFragment owner;

    @Override
    public boolean onPreferenceChange(Preference p, Object o) {
        boolean result = true;

        // Index 0 equal to 1 enables slot 1. Index 1 is the level. The flag is stored before the
        // level.
        int[] settings = (int[]) o;
        try {
            owner.settings.setVolumeEnabled(1, settings[0] == 1);
            owner.settings.setVolume(1, settings[1]);
        } catch (Exception ex) {
            owner.logger.log("ERROR 504:" + ex.getMessage());
            result = false;
        }
        return result;
    }

}
