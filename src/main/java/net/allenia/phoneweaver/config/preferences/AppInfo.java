package net.allenia.phoneweaver.config.preferences;

import android.graphics.drawable.Drawable;

/**
 *
 * This class represents information about an application.
 *
 * This information should be enough to identify an icon for the dialog to display and set the
 * preference value.
 */
class AppInfo {
	final AppPreference preference;
	Drawable icon;
	String title;
	String packageName;
	String activityName;
	
	/**
	 * The strings start empty rather than null. icon stays null until it is set.
	 */
	AppInfo(AppPreference preference) {
		this.preference = preference;
		title = "";
		packageName = "";
		activityName = "";
	}
};
