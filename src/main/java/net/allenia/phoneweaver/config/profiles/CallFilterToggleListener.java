/*
 * Stores the call-filter checkbox state in the profile when hasCallWeaver is set; otherwise it
 * forces the feature off and rejects the tick.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

class CallFilterToggleListener implements OnPreferenceChangeListener {

    final ProfileEditFragment fragment;

	CallFilterToggleListener(ProfileEditFragment parent) {
		fragment = parent;
	}

	@SuppressWarnings("boxing")
	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		boolean retval = true;
		if (fragment.hasCallWeaver)
		{
	    	try {
	    		fragment.profile.setCallFilterEnabled(newValue.toString().equals("true"));
	    	}
	    	catch (Exception e) {
	    		fragment.logger.log("ERROR 611:"+e.getMessage());
	    		retval = false;
	    	}
		}
		else
		{
			// Keeps the screen and the profile agreeing on off, returns false so the tick is
			// undone, and asks the activity for dialog 1.
			fragment.callFilterEnabledPref.setChecked(false);
			fragment.callFilterPref.setEnabled(false);
			fragment.profile.setCallFilterEnabled(false);
			retval = false;
			fragment.getActivity().showDialog(1);
		}
		return retval;
	}
}
