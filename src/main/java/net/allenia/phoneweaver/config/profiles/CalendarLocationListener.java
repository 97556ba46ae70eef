/*
 * Preference change listener that copies the new calendar-location value, as text, into the owning
 * fragment's profile and always accepts the change.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

class CalendarLocationListener implements Preference.OnPreferenceChangeListener{
    final EditTriggerFragment owner;

    CalendarLocationListener(EditTriggerFragment owner) {
        this.owner = owner;
    }
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        owner.profile.setCalendarLocation(newValue.toString());
        return true;
    }
}
