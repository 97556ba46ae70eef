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
            // Non-numeric input is logged and rejected before anything is stored.
            int value = Integer.valueOf(o.toString());
            owner.settings.setSoundMode(0, value);
            // The summary and applyInt use the value read back from setting 0, not the parsed
            // input.
            owner.intPref.setSummary(owner.formatInt(owner.settings.getSoundMode(0)));
            owner.applyInt(0, owner.settings.getSoundMode(0));
            result = true;
        } catch (Exception ex) {
            owner.logger.log("ERROR 501:" + ex.getMessage());
        }
        return result;
    }

}
