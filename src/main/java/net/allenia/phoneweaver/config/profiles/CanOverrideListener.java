/*
 * Copies the can-override checkbox value into the owner's profile and always accepts the change;
 * only the exact text "true" counts as true, and any other value stores false.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

class CanOverrideListener implements Preference.OnPreferenceChangeListener{
    final EditTriggerFragment owner;

    CanOverrideListener ( EditTriggerFragment owner) {
        this.owner = owner;
    }
    @Override
    public boolean onPreferenceChange(Preference prefrence, Object newValue) {
        boolean value = false;
        if (newValue.toString().equals("true")) {
            value = true;
        }
        owner.profile.setCanOverride(value);
        return true;
    }
}
