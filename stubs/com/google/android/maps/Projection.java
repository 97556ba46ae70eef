/*
 * Stand-in for Google Maps v1: turns points into pixels of the map view, Mercator-free, by
 * degrees around the map's centre at 2^zoom pixels a degree.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView map;

	Projection(MapView map) {
		this.map = map;
	}

	private double scale() {
		return Math.pow(2, map.getZoomLevel()) / 1e6;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		GeoPoint centre = map.getMapCenter();
		out.x = (int) Math.round(map.getWidth() / 2 + (in.getLongitudeE6() - centre.getLongitudeE6()) * scale());
		out.y = (int) Math.round(map.getHeight() / 2 - (in.getLatitudeE6() - centre.getLatitudeE6()) * scale());
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint centre = map.getMapCenter();
		return new GeoPoint((int) Math.round(centre.getLatitudeE6() - (y - map.getHeight() / 2) / scale()),
				(int) Math.round(centre.getLongitudeE6() + (x - map.getWidth() / 2) / scale()));
	}
}
