/*
 * Stand-in for Google Maps v1: the activity that hosts a map view.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
