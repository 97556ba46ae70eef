/*
 * Stores a two-int preference value as the enabled flag and the level of volume slot 1 in the
 * owner's profile, and logs code 504 when either profile call throws.
 */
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

        int[] values = (int[]) o;
        try {
            // Only exactly 1 enables, so {1, 7} turns slot 1 on at level 7.
            owner.profile.setVolumeEnabled(1, values[0] == 1);
            owner.profile.setVolume(1, values[1]);
        } catch (Exception ex) {
            owner.logger.log("ERROR 504:" + ex.getMessage());
            result = false;
        }
        return result;
    }

}
