/*
 * Stand-in for Google Maps v1's map view: it draws its overlays on a plain background, no map
 * tiles, and hands a tap to the overlays as a point.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 15;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Overlays get only the non-shadow pass, unlike Maps v1's MapView, which calls draw with
		// shadow true first and then false.
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP)
			return true;
		GeoPoint point = getProjection().fromPixels((int) event.getX(), (int) event.getY());
		for (int i = overlays.size() - 1; i >= 0; i--)
			if (overlays.get(i).onTap(point, this))
				return true;
		return false;
	}
}
