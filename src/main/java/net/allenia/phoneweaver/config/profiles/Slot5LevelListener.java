/*
 * Stores a two-int preference value as the enabled flag and the level of volume slot 5 in the
 * owner's profile, and logs code 512 when either profile call throws.
 */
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

        int[] values = (int[]) o;
        try {
            // Only exactly 1 enables, so {2, 6} leaves slot 5 off and stores level 6.
            owner.profile.setVolumeEnabled(5, values[0] == 1);
            owner.profile.setVolume(5, values[1]);
        } catch (Exception ex) {
            owner.logger.log("ERROR 512:" + ex.getMessage());
            result = false;
        }
        return result;
    }

}
