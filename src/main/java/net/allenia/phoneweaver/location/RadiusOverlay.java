package net.allenia.phoneweaver.location;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;

import net.allenia.store.phoneweaver.R;

/**
 * Draws a circle of a given radius in meters around each item. items and distances are parallel
 * lists, so index i in one matches index i in the other.
 */
public class RadiusOverlay extends ItemizedOverlay {

		private final Context context;

		private final ArrayList items = new ArrayList();
		private final ArrayList distances = new ArrayList();

		public RadiusOverlay(Drawable marker, Context context) {
			super(boundCenterBottom(marker));
			this.context = context;

			int pingSize = this.context.getResources().getDrawable(
					R.drawable.ping).getIntrinsicWidth();

			// A marker as wide as the ping icon selects the ping style
			if (pingSize == marker.getIntrinsicWidth()) {
				this.pingStyle = true;
			} else {
				this.pingStyle = false;
			}

		}

		/**
		 * radius is in meters. Both lists grow together, and populate() must follow so the base
		 * class reads the new item through createItem.
		 */
		public void addItem(OverlayItem item, Double radius) {
			items.add(item);
			distances.add(radius);
			populate();
		}

		private boolean pingStyle;

		@Override
		protected OverlayItem createItem(int i) {
			return (OverlayItem) items.get(i);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Initialize circle drawing commands

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(2.0f);

			Point mapPoint = new Point();
			Point boxPoint = new Point();

			// Since we're accessing the radius by pixel maths, need to
			// calculate in relation to map projection on the meridian.
			Projection mapProjection = mapView.getProjection();
			float[] meterDistance = new float[1];
			// Meters in one degree of longitude on the equator, about 111,320. A degree shrinks with
			// the cosine of the latitude: 500 m is about 0.0045 degrees there, 0.009 at 60 degrees.
			Location.distanceBetween(0.0, 0.0, 0.0, 1.0, meterDistance);
			final float conversion = meterDistance[0];

			for (int i = 0; i < this.size(); i++) {
				GeoPoint circleOrigin = ((OverlayItem) items.get(i))
						.getPoint();

				// The edge point lies due west of the origin on the same latitude, so the pixel
				// radius is the horizontal gap between the two points.
				double circleEdgeLong = ((double) circleOrigin
						.getLongitudeE6() / 1e6)
						- ((Double)distances.get(i)
								/ (conversion * Math.cos(Math.toRadians(circleOrigin.getLatitudeE6() / 1e6))));

				GeoPoint circleEdge = new GeoPoint(
						circleOrigin.getLatitudeE6(), (int) (circleEdgeLong * 1000000));

				mapProjection.toPixels(circleEdge, boxPoint);
				mapProjection.toPixels(circleOrigin, mapPoint);

				// Finally calculate the radius in pixels.
				int radius = mapPoint.x - boxPoint.x;

				// Ping style is green and the other style is red. The fill uses the same hue with
				// alpha 0x18, so the map shows through.
				int paintColor = (pingStyle ? 0xFF66FF66 : 0xFFFF6666);
				int fillColor = (pingStyle ? 0x1866FF66 : 0x18FF6666);
				paint.setColor(paintColor);
				paint.setStyle(Paint.Style.STROKE);
				// The outline is drawn first, then the translucent fill over the same circle.
				canvas.drawCircle(mapPoint.x, mapPoint.y, radius, paint);
				paint.setColor(fillColor);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(mapPoint.x, mapPoint.y, radius, paint);
			}

			// Markers are drawn after the circles so they sit on top.
			super.draw(canvas, mapView, shadow);

		}

		@Override
		protected boolean onTap(int index) {
			// Ping-style markers don't open a dialog
			if (!pingStyle) {
				OverlayItem item = (OverlayItem) items.get(index);
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle(item.getTitle());
				dialog.setMessage(item.getSnippet());
				dialog.show();
			}
			// The tap is consumed even when no dialog opens.
			return true;
		}

		@Override
		public int size() {
			return items.size();
		}
	}
