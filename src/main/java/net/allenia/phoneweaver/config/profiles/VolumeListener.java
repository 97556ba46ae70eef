/*
 * Parses the preference value as an int, stores it as the profile's repeat-alarm setting and shows
 * it in the repeat summary.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

class VolumeListener implements Preference.OnPreferenceChangeListener {

    VolumeListener(FirstTabFragment o) {
        owner = o;
    }

    final FirstTabFragment owner;

    @Override
    public boolean onPreferenceChange(Preference p, Object o) {
        boolean result = true;

        try {
            // Non-numeric input such as "x" throws here, so neither the profile nor the summary
            // changes and code 514 is logged.
            int value = Integer.valueOf(o.toString());
            owner.profile.setRepeatAlarms(value);
            owner.repeatPref.setSummary(owner.formatRepeat(value));
        } catch (Exception ex) {
            owner.logger.log("ERROR 514:" + ex.getMessage());
            result = false;
        }
        return result;
    }

}
