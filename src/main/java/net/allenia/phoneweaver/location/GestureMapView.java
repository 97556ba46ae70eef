/*
 * Map view whose touch events go first to a gesture detector and reach normal map handling only
 * when the detector does not consume them.
 */
package net.allenia.phoneweaver.location;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

public class GestureMapView extends MapView {
	private Context context;
	private GestureDetector gestureDetector;

	public GestureMapView(Context context, String mapsKey) {
		super(context, mapsKey);
		this.context = context;
		// The context must implement both OnGestureListener and OnDoubleTapListener, or these
		// casts throw ClassCastException.
		gestureDetector = new GestureDetector((GestureDetector.OnGestureListener) this.context);
		gestureDetector
				.setOnDoubleTapListener((GestureDetector.OnDoubleTapListener) this.context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent mEvent) {
		return (gestureDetector.onTouchEvent(mEvent)) ? true : super
				.onTouchEvent(mEvent);
	}
}
