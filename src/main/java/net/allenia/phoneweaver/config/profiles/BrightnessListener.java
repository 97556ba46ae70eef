package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

//BRIGHTNESS
class BrightnessListener implements Preference.OnPreferenceChangeListener {
	final EditOtherFragment fragment; 
	
	BrightnessListener(EditOtherFragment eof) {
		fragment = eof;
	}
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The values are {set (1) or no change (0), level, automatic (1) or not (0)}; the light
        // mode is 0 no change, 1 the level, 2 automatic.
        boolean result = false;
        try {
	        int[] values = (int[]) newValue;
	        fragment.profile.setLightMode(values[0] == 0 ? 0 : (values[2] == 1 ? 2 : 1));
	        fragment.profile.setBrightness(values[1]);
	        result = true;
        } catch (Exception e) { fragment.errorLogger.log("ERROR 701:"+e.getMessage()); };
        return result;	
	}
}
