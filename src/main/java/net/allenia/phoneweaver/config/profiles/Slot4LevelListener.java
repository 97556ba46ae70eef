/*
 * Stores a two-int preference value as the enabled flag and the level of volume slot 4 in the
 * owner's profile, and logs code 511 when either profile call throws.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

class Slot4LevelListener implements Preference.OnPreferenceChangeListener {

    Slot4LevelListener(FirstTabFragment o) {
        owner = o;
    }

    final FirstTabFragment owner;

    @Override
    public boolean onPreferenceChange(Preference p, Object o) {
        boolean result = true;

        int[] values = (int[]) o;
        try {
            // Only exactly 1 enables, so {1, 3} turns slot 4 on at level 3.
            owner.profile.setVolumeEnabled(4, values[0] == 1);
            owner.profile.setVolume(4, values[1]);
        } catch (Exception ex) {
            owner.logger.log("ERROR 511:" + ex.getMessage());
            result = false;
        }
        return result;
    }

}
