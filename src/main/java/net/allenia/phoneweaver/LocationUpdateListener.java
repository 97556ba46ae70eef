package net.allenia.phoneweaver;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * A new fix asks for the location profile of the place the phone is at.
 */
class LocationUpdateListener implements LocationListener {

	final GenericReceiver owner;

	LocationUpdateListener(GenericReceiver owner) {
		this.owner = owner;
	}

	@Override
	public void onLocationChanged(Location location) {
		owner.startActivation(GenericReceiver.appContext,
				"net.allenia.intent.action.INTENT_ACTIVATE_LOCATION_PROFILE", 0, "");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
