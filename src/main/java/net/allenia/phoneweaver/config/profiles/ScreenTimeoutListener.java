package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

//SCREEN TIMEOUT
class ScreenTimeoutListener implements Preference.OnPreferenceChangeListener {
	final EditOtherFragment fragment; 
	
	ScreenTimeoutListener(EditOtherFragment eof) {
		fragment = eof;
	}
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Seconds; a non-numeric value is logged as 704 and rejected.
        boolean result = false;
        try {
	        int seconds = Integer.valueOf(newValue.toString());
	        fragment.profile.setDelaySeconds(seconds);
	        fragment.screenTimeoutPref.setSummary(fragment.describeTimeout(seconds));
	        result = true;
        } catch (Exception e) { fragment.errorLogger.log("ERROR 704:"+e.getMessage()); };
        return result;	
	}
}
