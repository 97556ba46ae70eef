/*
 * Stand-in for Google Maps v1: the phone's own position, from the location manager's last fix.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay {
	private final Context context;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
	}

	/** Updates come from the location manager's own fixes, so there is nothing to start or stop. */
	public boolean enableMyLocation() {
		return true;
	}

	public void disableMyLocation() {
	}

	/** The last known fix of any provider, or null. */
	public GeoPoint getMyLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : manager.getProviders(true)) {
			Location fix = manager.getLastKnownLocation(provider);
			if (fix != null)
				return new GeoPoint((int) (fix.getLatitude() * 1e6), (int) (fix.getLongitude() * 1e6));
		}
		return null;
	}

	/** Runs the task now when there is a fix. */
	public boolean runOnFirstFix(Runnable task) {
		if (getMyLocation() == null)
			return false;
		task.run();
		return true;
	}
}
