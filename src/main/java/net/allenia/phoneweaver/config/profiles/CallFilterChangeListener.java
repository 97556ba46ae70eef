/*
 * Replaces the profile's call-filter flags with the multi-select's new selection, one flag per
 * item in list order.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

class CallFilterChangeListener implements OnPreferenceChangeListener {
	final ProfileEditFragment fragment;

	CallFilterChangeListener(ProfileEditFragment parent) {
		fragment = parent;
	}

	@SuppressWarnings("boxing")
	@Override
	public boolean onPreferenceChange(Preference pref, Object data) {
    	boolean retval = false;
    	try {
			// The cast comes before the clear, so data that is not a boolean array leaves the
			// stored filters untouched and the change is rejected.
			boolean array[] = (boolean[]) data;
			int arraySize = array.length;
			fragment.profile.clearCallFilters();
			for (int i=0; i<arraySize; i++)	{
				fragment.profile.addCallFilter(array[i]);
			}
			retval = true;
    	}
    	catch (Exception e) {
    		fragment.logger.log("ERROR 610:"+e.getMessage());
    	}
    	return retval;
	}
}
