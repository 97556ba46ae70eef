/*
 * Stores a two-int preference value as the enabled flag and the level of volume slot 3 in the
 * owner's profile, and logs code 509 when either profile call throws.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

class Slot3LevelListener implements Preference.OnPreferenceChangeListener {

    Slot3LevelListener(FirstTabFragment o) {
        owner = o;
    }

    final FirstTabFragment owner;

    @Override
    public boolean onPreferenceChange(Preference p, Object o) {
        boolean result = true;

        int[] values = (int[]) o;
        try {
            // Only exactly 1 enables, so {1, 5} turns slot 3 on at level 5.
            owner.profile.setVolumeEnabled(3, values[0] == 1);
            owner.profile.setVolume(3, values[1]);
        } catch (Exception ex) {
            owner.logger.log("ERROR 509:" + ex.getMessage());
            result = false;
        }
        return result;
    }

}
