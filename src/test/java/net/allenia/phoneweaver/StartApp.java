/*
 * Prints a text picture of the main screen after the first start has settled: the title, each
 * profile row with its two labels and a star on the running one, then the visible menu titles.
 */
package net.allenia.phoneweaver;

import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import net.allenia.store.phoneweaver.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * The app's start, as README gives it: PhoneWeaver launched under Robolectric, the host of this
 * Android code here, with the app's manifest and resources; it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application phone = RuntimeEnvironment.getApplication();
		// The screen reads the battery as it starts, so a sticky battery broadcast is put in place
		// first.
		phone.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
		Robolectric.buildActivity(PhoneWeaver.class).setup();
		// the first start chooses the automatic profile and applies it
		for (int i = 0; i < 100 && Engine.runStartedActivities() == -100; i++)
			Thread.sleep(10);
		// A second, fresh screen shows the state that the first start left behind.
		PhoneWeaver screen = Robolectric.buildActivity(PhoneWeaver.class).setup().get();

		System.out.println("== " + screen.getActionBar().getTitle());
		ListView list = (ListView) screen.findViewById(R.id.profiles_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			// The profile at row i, looked up with the running id, counts as running when its own
			// id equals that id.
			boolean running = screen.profileManager.getProfile(i, screen.runningProfile).getId() == screen.runningProfile;
			System.out.println((running ? " * " : "   ") + ((TextView) row.findViewById(R.id.label1)).getText()
					+ "  (" + ((TextView) row.findViewById(R.id.label2)).getText() + ")");
		}
		RoboMenu menu = new RoboMenu(screen);
		// The screen's own onCreateOptionsMenu fills the menu, and hidden items are left out of
		// the print.
		screen.onCreateOptionsMenu(menu);
		StringBuilder items = new StringBuilder("Menu:");
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible())
				items.append("  [").append(item.getTitle()).append(']');
		}
		System.out.println(items);
	}
}
