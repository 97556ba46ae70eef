/*
 * Stand-in for Google Maps v1: moves and zooms the map view.
 */
package com.google.android.maps;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	/**
	 * Moves the centre at once with no animation, unlike Maps v1, which pans there smoothly.
	 */
	public void animateTo(GeoPoint point) {
		if (point != null)
			map.center = point;
		map.invalidate();
	}
}
