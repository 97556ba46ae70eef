/*
 * Parses the chosen auto-rotate entry as an integer and stores it as the profile's rotation mode.
 * It then refreshes the summary with the fragment's describeAutoRotate.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

//AUTOROTATE
class AutoRotateListener implements Preference.OnPreferenceChangeListener {
	final EditOtherFragment fragment; 
	
	AutoRotateListener(EditOtherFragment eof) {
		fragment = eof;
	}
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = false;
        try {
	        // Text that is not a whole number throws here. Nothing is then stored, error 707 is
	        // logged, and returning false keeps the old selection.
	        int autoRotate = Integer.valueOf(newValue.toString());
	        fragment.profile.setRotationMode(autoRotate);
	        fragment.autoRotatePref.setSummary(fragment.describeAutoRotate(autoRotate));
	        result = true;
        } catch (Exception e) { fragment.errorLogger.log("ERROR 707:"+e.getMessage()); };
        return result;	
	}
}
