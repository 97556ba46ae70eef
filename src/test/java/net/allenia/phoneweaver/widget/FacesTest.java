/*
 * Checks what the home-screen widgets and the profiles content provider show after activations,
 * using Robolectric's ShadowAppWidgetManager to create widgets and inflate their current views.
 * Each check fetches the view again with getViewFor after an activation or a click, so it reads
 * the latest update. Clicks on large-widget buttons are checked through
 * Engine.runStartedActivities and the running_profile preference.
 */
package net.allenia.phoneweaver.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import net.allenia.icons.IconLoader;
import net.allenia.phoneweaver.Engine;
import net.allenia.phoneweaver.logic.ProfileManager;
import net.allenia.store.phoneweaver.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class FacesTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	private ShadowAppWidgetManager widgets;
	private ProfileManager manager;

	@Before
	public void freshInstall() {
		manager = new ProfileManager(context);
		manager.refresh(true);
		widgets = Shadows.shadowOf(AppWidgetManager.getInstance(context));
	}

	@Test
	public void theSmallWidgetShowsTheRunningProfileAndItsLock() {
		int id = widgets.createWidget(PhWidget.class, R.layout.appwidget);
		View view = widgets.getViewFor(id);
		// Before any activation the small widget shows the text PhWeaver.
		assertEquals("PhWeaver", ((TextView) view.findViewById(R.id.widget_text)).getText().toString());
		Engine.activate(2);
		view = widgets.getViewFor(id);
		assertEquals("Night", ((TextView) view.findViewById(R.id.widget_text)).getText().toString());
		assertNotNull(((ImageView) view.findViewById(R.id.widget_icon)).getDrawable());
		// An unlocked running profile gets the blank drawable in the padlock slot, and a locked
		// one gets the padlock.
		assertEquals(R.drawable.blank, Shadows.shadowOf(((ImageView) view.findViewById(R.id.widget_padlock)).getDrawable()).getCreatedFromResId());
		manager.getProfile(3).setLocked(true);
		Engine.activate(3);
		view = widgets.getViewFor(id);
		assertEquals("Car", ((TextView) view.findViewById(R.id.widget_text)).getText().toString());
		assertEquals(R.drawable.padlock, Shadows.shadowOf(((ImageView) view.findViewById(R.id.widget_padlock)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aLargeWidgetButtonActivatesItsSlotsProfile() {
		// With Mute hidden, the buttons follow Day, Night, Car, Airplane, so widget_icon40 starts
		// Day (id 1) and widget_icon42 starts Car (id 3).
		manager.getProfile(0).setVisible(false);
		manager.getProfile(1).setIconIndex(0);
		int id = widgets.createWidget(PhWidgetLarge.class, R.layout.appwidget2);
		View view = widgets.getViewFor(id);
		view.findViewById(R.id.widget_icon40).performClick();
		assertEquals(1, Engine.runStartedActivities());
		assertEquals(1, prefs.getInt("running_profile", -1));
		view = widgets.getViewFor(id);
		assertEquals("Day", ((TextView) view.findViewById(R.id.widget_name)).getText().toString());
		view.findViewById(R.id.widget_icon42).performClick();
		assertEquals(3, Engine.runStartedActivities());
	}

	@Test
	public void aLargeWidgetOfOneColumnTakesTheSmallestLayout() {
		int id = widgets.createWidget(PhWidgetLarge.class, R.layout.appwidget3);
		android.os.Bundle options = new android.os.Bundle();
		// A minimum width of 100 counts as one column. The layout picked is stored under
		// Widget_id_ plus the widget id, and it is appwidget2 even though the widget was created
		// with appwidget3.
		options.putInt("appWidgetMinWidth", 100);
		AppWidgetManager.getInstance(context).updateAppWidgetOptions(id, options);
		assertEquals(R.layout.appwidget2, prefs.getInt("Widget_id_" + id, 0));
	}

	@Test
	public void theProviderGivesTheSlotProfilesAndTheRunningOne() {
		Engine.activate(4);
		Cursor c = context.getContentResolver().query(Uri.parse("content://net.allenia.store.phoneweaver.provider/profiles"), null, null, null, null);
		// Five rows come back. Rows 0, 3 and 4 carry those profile ids, and column 1 holds
		// IconLoader's alternate icon for every row whose id isn't negative.
		assertEquals(5, c.getCount());
		int[] ids = new int[5];
		for (int i = 0; c.moveToNext(); i++) {
			ids[i] = c.getInt(0);
			if (ids[i] >= 0)
				assertEquals(IconLoader.getAltIconId(manager.getProfile(ids[i]).getIcon()), c.getInt(1));
		}
		assertEquals(0, ids[0]);
		assertEquals(3, ids[3]);
		assertEquals(4, ids[4]);
		c.close();
	}
}
