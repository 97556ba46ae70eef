/*
 * Stores a picked app in the fragment's profile when the app-to-run preference changes. The new
 * value is read as a string array holding the label, the package and the activity, in that order.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

//GET APP TO RUN ON PROFILE CHANGE
class AppToRunListener implements Preference.OnPreferenceChangeListener {
	final EditOtherFragment fragment; 
	
	AppToRunListener(EditOtherFragment eof) {
		fragment = eof;
	}
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean result = true;
		// If the array has fewer than three items, a setter call inside the try throws. The catch
		// logs error 702 and returns false, so the change is rejected, but setters that already
		// ran are not undone.
		String[] appNames = (String[]) newValue;
		try {
	    	fragment.profile.setLaunchLabel((String)appNames[0]);
	    	fragment.profile.setLaunchPackage((String)appNames[1]);
	    	fragment.profile.setLaunchActivity((String)appNames[2]);
		} catch (Exception e) { result = false; fragment.errorLogger.log("ERROR 702:"+e.getMessage()); }
        return result;
	}
}
