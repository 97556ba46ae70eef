/*
 * Handles edits to the ring type preference: the value is parsed as an int, stored as sound mode 0
 * of the owner's profile, shown in the summary and applied through the owner.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

class IntSettingListener implements Preference.OnPreferenceChangeListener {

    IntSettingListener(FirstTabFragment o) {
        owner = o;
    }

    final FirstTabFragment owner;

    @Override
    public boolean onPreferenceChange(Preference p, Object o) {
        boolean result = false;

        try {
            // A non-numeric value such as "abc" throws here, so nothing is stored, code 501 is
            // logged and the change is rejected.
            int value = Integer.valueOf(o.toString());
            owner.profile.setSoundMode(0, value);
            // The summary and applyRingType use the value read back from setting 0, not the parsed
            // input.
            owner.phoneRingType.setSummary(owner.formatRingType(owner.profile.getSoundMode(0)));
            owner.applyRingType(0, owner.profile.getSoundMode(0));
            result = true;
        } catch (Exception ex) {
            owner.logger.log("ERROR 501:" + ex.getMessage());
        }
        return result;
    }

}
