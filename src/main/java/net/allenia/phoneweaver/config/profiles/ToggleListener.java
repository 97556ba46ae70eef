/*
 * Sets whether the owner's profile mixes volumes from a boolean preference; a throw from the
 * profile is logged with code 513 and rejects the change.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

class ToggleListener implements Preference.OnPreferenceChangeListener {

    ToggleListener(FirstTabFragment o) {
        owner = o;
    }

    final FirstTabFragment owner;

    @Override
    public boolean onPreferenceChange(Preference p, Object o) {
        boolean result = true;

        try {
            // Any text other than exactly "true" clears the flag.
            owner.profile.setVolumesMixed(o.toString().equals("true"));
        } catch (Exception ex) {
            owner.logger.log("ERROR 513:" + ex.getMessage());
            result = false;
        }
        return result;
    }

}
