package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

class Slot5LevelListener implements Preference.OnPreferenceChangeListener {

    Slot5LevelListener(FirstTabFragment o) {
        owner = o;
    }

    final FirstTabFragment owner;

    @Override
    public boolean onPreferenceChange(Preference p, Object o) {
        boolean result = true;

        // Index 0 equal to 1 enables slot 5. Index 1 is the level. A short array is logged and
        // rejected.
        int[] settings = (int[]) o;
        try {
            owner.settings.setVolumeEnabled(5, settings[0] == 1);
            owner.settings.setVolume(5, settings[1]);
        } catch (Exception ex) {
            owner.logger.log("ERROR 512:" + ex.getMessage());
            result = false;
        }
        return result;
    }

}
