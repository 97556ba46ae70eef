package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

//AUTOLOCK
class AutoLockListener implements Preference.OnPreferenceChangeListener {
	final EditOtherFragment fragment; 
	
	AutoLockListener(EditOtherFragment eof) {
		fragment = eof;
	}
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A non-numeric value is logged as 705 and rejected.
        boolean result = false;
        try {
	        int autoLock = Integer.valueOf(newValue.toString());
	        fragment.profile.setLockScreenMode(autoLock);
	        fragment.autoLockPref.setSummary(fragment.describeAutoLock(autoLock));
	        result = true;
        } catch (Exception e) { fragment.errorLogger.log("ERROR 705:"+e.getMessage()); };
        return result;	
	}
}
