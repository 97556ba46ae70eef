package net.allenia.phoneweaver.config.preferences;

import android.view.View;
import android.widget.AdapterView;

import net.allenia.icons.IconLoader;

/**
 *
 * This class handles selection of icon entries in the grid of the preference dialog.
 *
 */
class IconItemClickListener implements AdapterView.OnItemClickListener {
	final IconPreference preference;
	
	/**
	 *
	 * Creates a click listener for the icon item 
	 *
	 * @param preference that this listener is for
	 */
	IconItemClickListener(IconPreference preference) {
		this.preference = preference;
	}
	
	/**
	 *
	 * Handles the click event on an item in the grid.
	 *
	 * @param adapterView The adapter view the click came through. 
	 * @param clickedView The view that was clicked
	 * @param which Which item was clicked in the view
	 * @param whichLong The row id of the clicked item
	 */
	public void onItemClick(AdapterView<?> adapterView, View clickedView, int which, long whichLong) {
		// Call the callback routine and pass the value of the item as the new value of the
		// preference
		if (preference.callChangeListener(which)) {
			// The listener receives the grid position. The stored resource id comes from
			// IconLoader for the same position. Exceptions here are ignored, and the dialog still
			// closes.
			try {
				preference.iconResId = IconLoader.getAltIconId(which);
				preference.notifyChanged();
			} catch (Exception ex) {
			}
			// Close the preference dialog
			preference.getDialog().cancel();
		}
	}
}
