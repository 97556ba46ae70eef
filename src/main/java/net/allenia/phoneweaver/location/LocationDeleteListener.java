/*
 * Deletes the long-tapped place by its list position, which equals its index in ProfileManager's
 * place list because showPlaces adds rows in that order. It then saves and redraws. Returning true
 * consumes the long tap.
 */
package net.allenia.phoneweaver.location;

import android.view.View;
import android.widget.AdapterView;

/**
 * A long tap on a place deletes it.
 */
class LocationDeleteListener implements AdapterView.OnItemLongClickListener {

	final LocEdit activity;

	LocationDeleteListener(LocEdit owner) {
		activity = owner;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		activity.profileManager.getLocations().remove(position);
		activity.profileManager.saveState();
		activity.showPlaces();
		return true;
	}
}
