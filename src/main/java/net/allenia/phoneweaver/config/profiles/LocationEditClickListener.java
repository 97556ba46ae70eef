/*
 * Opens the location editor for a result when clicked, then refreshes the location summary.
 */
package net.allenia.phoneweaver.config.profiles;

import android.content.Intent;
import android.preference.Preference;

import net.allenia.phoneweaver.location.LocEdit;

class LocationEditClickListener implements Preference.OnPreferenceClickListener {

	final EditTriggerFragment owner;

	LocationEditClickListener(EditTriggerFragment p) {
		owner = p;
	}

	@Override
	public boolean onPreferenceClick(final Preference preference) {
		final Intent intent = new Intent(EditTriggerFragment.appContext, LocEdit.class);
		// Request code 1 marks the result. The launch returns at once, so the summary below
		// updates before the editor has finished.
		owner.getActivity().startActivityForResult(intent, 1);
		owner.updateLocationSummary();
		return true;
	}
}
