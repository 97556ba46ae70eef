package net.allenia.phoneweaver.config.preferences;

import android.view.View;
import android.widget.AdapterView;

/**
 *
 * This class handles selection of application entries in the list of the preference dialog.
 */
class AppItemClickListener implements AdapterView.OnItemClickListener {
	final AppPreference preference;
	
	/**
	 *
	 * Creates a click listener for the prefereince.  
	 *
	 * @param preference associated with the click listener
	 */
	AppItemClickListener(AppPreference preference) {
		this.preference = preference;
	}

	/**
	 *
	 * Handles the click event on an item in the list.
	 *
	 * @param adapterView The adapter view the click came through. 
	 * @param clickedView The view that was clicked
	 * @param which Which item was clicked in the view
	 * @param whichLong The row id of the clicked item, used as index
	 */
	public void onItemClick(AdapterView<?> adapterView, View clickedView, int which, long whichLong) {
		// Call the callback routine and pass the value of the item as the new value of the
		// preference
		String[] values = new String[3];
		// The listener receives {title, packageName, activityName}. whichLong is the row id, which
		// for an ArrayAdapter equals the position, so it indexes apps directly.
		values[0] = ((AppInfo) preference.apps.get((int)whichLong)).title;
		values[1] = ((AppInfo) preference.apps.get((int)whichLong)).packageName;
		values[2] = ((AppInfo) preference.apps.get((int)whichLong)).activityName;
		
		if (preference.callChangeListener(values)) {
			// Exceptions from setting the summary or closing the dialog are swallowed; the
			// listener has already accepted the value.
			try {
				preference.setSummary(((AppInfo) preference.apps.get((int)whichLong)).title);
				// Close the preference dialog
				preference.getDialog().cancel();
			} catch (Exception ex) {
			}
		}
	}

};
