/*
 * On a tap, builds a fingerprint under the trimmed name, adds it to the shared place list, saves,
 * clears the name field and redraws.
 */
package net.allenia.phoneweaver.location;

import android.view.View;

import com.google.android.maps.GeoPoint;

/**
 * Records the place where the phone is, under the typed name: the Wi-Fi networks and cells it
 * sees, and its position with the default radius.
 */
class LocationRecordListener implements View.OnClickListener {

	final LocEdit activity;

	LocationRecordListener(LocEdit owner) {
		activity = owner;
	}

	@Override
	public void onClick(View v) {
		String name = activity.nameText.getText().toString().trim();
		// A blank or whitespace-only name records nothing.
		if (name.equals(""))
			return;
		LocationFingerprint place = new LocationFingerprint(name);
		place.collectSignals(activity);
		// With no fix yet, the place keeps the coordinates the fingerprint starts with.
		GeoPoint here = activity.myLocationOverlay.getMyLocation();
		if (here != null)
			place.setCoordinates(new double[] { here.getLatitudeE6() / 1e6, here.getLongitudeE6() / 1e6, LocEdit.DEFAULT_RADIUS });
		activity.profileManager.getLocations().add(place);
		activity.profileManager.saveState();
		activity.nameText.setText("");
		activity.showPlaces();
	}
}
