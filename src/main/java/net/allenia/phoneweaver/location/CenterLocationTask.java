/*
 * Runnable that pans a LocEdit's map to the overlay's current location, then turns location
 * tracking off.
 */
package net.allenia.phoneweaver.location;

class CenterLocationTask implements Runnable {

	final LocEdit maps;

	CenterLocationTask(LocEdit maps) {
		this.maps = maps;
	}

	@Override
	public void run() {
		this.maps.mapController.animateTo(this.maps.myLocationOverlay
				.getMyLocation());
		this.maps.myLocationOverlay.disableMyLocation();
	}
}
