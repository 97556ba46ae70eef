/*
 * Stores a two-int preference value as the enabled flag and the level of volume slot 2 in the
 * owner's profile, and logs code 505 when either profile call throws.
 */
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

        int[] values = (int[]) o;
        try {
            // Only exactly 1 enables, so {0, 4} turns slot 2 off but still stores level 4.
            owner.profile.setVolumeEnabled(2, values[0] == 1);
            owner.profile.setVolume(2, values[1]);
        } catch (Exception ex) {
            owner.logger.log("ERROR 505:" + ex.getMessage());
            result = false;
        }
        return result;
    }

}
