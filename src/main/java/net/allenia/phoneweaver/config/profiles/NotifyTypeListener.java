package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

class NotifyTypeListener implements Preference.OnPreferenceChangeListener {

    NotifyTypeListener(FirstTabFragment o) {
        owner = o;
    }

    final FirstTabFragment owner;

    @Override
    public boolean onPreferenceChange(Preference p, Object o) {
        boolean result = false;

        try {
            // Non-numeric input is logged and rejected before anything is stored.
            int value = Integer.valueOf(o.toString());
            owner.profile.setSoundMode(1, value);
            // The summary and applyRingType use the value read back from setting 1, not the parsed
            // input.
            owner.notifyRingType.setSummary(owner.formatRingType(owner.profile.getSoundMode(1)));
            owner.applyRingType(1, owner.profile.getSoundMode(1));
            result = true;
        } catch (Exception ex) {
            owner.logger.log("ERROR 506:" + ex.getMessage());
        }
        return result;
    }

}
