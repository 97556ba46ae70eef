/*
 * Map view that routes touches through a gesture detector before the map's own handling.
 */
package net.allenia.phoneweaver.location;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

/**
 * Custom MapView that passes each MotionEvent to a gesture detector whose
 * listeners are the hosting context.
 */
public class LocMapView extends MapView {

	private GestureDetector gestureDetector;

	private Context context;

	public LocMapView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;
		// The context must implement both OnGestureListener and OnDoubleTapListener, or these
		// casts throw ClassCastException during construction.
		this.gestureDetector = new GestureDetector((GestureDetector.OnGestureListener) this.context);
		this.gestureDetector.setOnDoubleTapListener((GestureDetector.OnDoubleTapListener) this.context);
	}

	public LocMapView(Context context, String mapKey) {
		super(context, mapKey);
		this.context = context;
		this.gestureDetector = new GestureDetector((GestureDetector.OnGestureListener) this.context);
		this.gestureDetector.setOnDoubleTapListener((GestureDetector.OnDoubleTapListener) this.context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When the detector reports the event as handled, MapView's own touch handling is skipped
		// for that event.
		return this.gestureDetector.onTouchEvent(event) ? true : super.onTouchEvent(event);
	}
}
