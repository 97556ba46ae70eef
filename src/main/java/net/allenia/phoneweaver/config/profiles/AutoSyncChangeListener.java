/*
 * Parses a picked sync mode, stores it in the edited profile and shows its label as the summary;
 * returning false on failure makes the preference keep its old value.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

class AutoSyncChangeListener implements OnPreferenceChangeListener {

    final ProfileEditFragment fragment;

	AutoSyncChangeListener(ProfileEditFragment parent) {
		fragment = parent;
	}

	@SuppressWarnings("boxing")
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean retval = false;
		try {
			int i = Integer.valueOf(newValue.toString());
			fragment.profile.setSyncMode(i);
			// Example: "1" gives the dontsync string as the summary.
			fragment.autoSyncPref.setSummary(fragment.summaryForSync(i));
			retval = true;
		} catch (Exception e) {
    		fragment.logger.log("ERROR 611:"+e.getMessage());
		}
		return retval;
	}
	
}
