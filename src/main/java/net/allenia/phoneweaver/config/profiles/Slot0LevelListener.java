package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

class Slot0LevelListener implements Preference.OnPreferenceChangeListener {

    Slot0LevelListener(FirstTabFragment o) {
        owner = o;
    }

    final FirstTabFragment owner;

    @Override
    public boolean onPreferenceChange(Preference p, Object o) {
        boolean result = true;

        // Index 0 equal to 1 enables slot 0. Index 1 is the level. The flag is stored before the
        // level.
        int[] settings = (int[]) o;
        try {
            owner.settings.setVolumeEnabled(0, settings[0] == 1);
            owner.settings.setVolume(0, settings[1]);
        } catch (Exception ex) {
            owner.logger.log("ERROR 510:" + ex.getMessage());
            result = false;
        }
        return result;
    }

}
