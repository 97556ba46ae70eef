/*
 * A map screen for managing places. onCreate builds the layout, starts the own-location overlay,
 * wires the record button and the long-tap delete on the list, then calls showPlaces. Listeners in
 * the same package use the activity's package-private fields directly. They change the
 * ProfileManager's shared place list, save it and call showPlaces again, which keeps the list and
 * the map in step. List rows follow the order of the stored places, and the delete listener relies
 * on that order to find a place by its index.
 */
package net.allenia.phoneweaver.location;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import net.allenia.phoneweaver.logic.ProfileManager;
import net.allenia.phoneweaver.util.CrashReporter;
import net.allenia.store.phoneweaver.R;

/**
 * The places that location profiles are triggered by: records where the phone is under a name,
 * lists and deletes places, and shows them on the map with their radius.
 */
public class LocEdit extends MapActivity implements GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener {

	/** Radius in metres of a newly recorded place. */
	static final double DEFAULT_RADIUS = 200.0;

	ProfileManager profileManager;
	MapController mapController;
	MyLocationOverlay myLocationOverlay;
	LocMapView mapView;
	EditText nameText;
	ArrayAdapter<String> placeList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This is installed before the rest of setup, so a crash during setup reaches
		// CrashReporter. It replaces the default handler for every thread in the process.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

		setContentView(R.layout.locedit);
		ActionBar bar = getActionBar();
		bar.setTitle(R.string.locmgr_title);
		bar.setDisplayHomeAsUpEnabled(true);

		profileManager = new ProfileManager(this);
		mapView = (LocMapView) findViewById(R.id.loc_map);
		mapController = mapView.getController();
		myLocationOverlay = new MyLocationOverlay(this, mapView);
		// Location updates start here and onPause turns them off again; CenterLocationTask centres
		// the map when the first fix arrives.
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.runOnFirstFix(new CenterLocationTask(this));

		nameText = (EditText) findViewById(R.id.loc_name);
		((Button) findViewById(R.id.loc_record)).setOnClickListener(new LocationRecordListener(this));

		placeList = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.loc_list);
		list.setAdapter(placeList);
		list.setOnItemLongClickListener(new LocationDeleteListener(this));
		showPlaces();
	}

	/** Fills the list and the map from the stored places. */
	final void showPlaces() {
		placeList.clear();
		// A new overlay is built on each call, so deleted places disappear. Each item carries the
		// place's third coordinate, its radius, for RadiusOverlay to draw.
		RadiusOverlay places = new RadiusOverlay(getResources().getDrawable(R.drawable.place), this);
		for (LocationFingerprint place : profileManager.getLocations()) {
			placeList.add(place.getLabel());
			double[] c = place.getCoordinates();
			// Degrees become the microdegree integers that GeoPoint takes, e.g. 51.5 becomes
			// 51500000. The cast truncates towards zero.
			places.addItem(new OverlayItem(new GeoPoint((int) (c[0] * 1e6), (int) (c[1] * 1e6)), place.getLabel(),
					place.getBssids().size() + " Wi-Fi, " + place.getCellIds().size() + " cells"), c[2]);
		}
		// Clearing first keeps a single places overlay on the map after repeated calls.
		mapView.getOverlays().clear();
		mapView.getOverlays().add(places);
		mapView.invalidate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		myLocationOverlay.disableMyLocation();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow, enabled in onCreate, only closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}

	// The map view hands its gestures here; a tap reaches the places' overlay through the view.

	@Override
	public boolean onDown(MotionEvent e) {
		// Every callback returns false, so no gesture is consumed here and the map's own handling
		// goes on.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
}
