/*
 * Drives the phone side of the watch link: the data-layer listener that activates a profile chosen
 * on the watch, its ProfileActivator worker, the profile list sender and the notifier. The helpers
 * build data events and a buffer by hand, so onDataChanged can be called without Play services.
 * The list test reads the sender's private lists through reflection. Its last calls only show that
 * connection callbacks on a client that never connected don't throw.
 */
package net.allenia.phoneweaver.wearable;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataMap;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.allenia.phoneweaver.Engine;
import net.allenia.phoneweaver.logic.ProfileManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private ProfileManager manager;

	@Before
	public void freshInstall() {
		manager = new ProfileManager(context);
		manager.refresh(true);
	}

	/** A changed data item as the watch's data layer delivers it. */
	private static DataEvent changed(final String path, final DataMap map) {
		final DataItem item = new DataItem() {
			public Uri getUri() { return Uri.parse("wear://watch" + path); }
			public byte[] getData() { return map.toByteArray(); }
			public DataItem setData(byte[] data) { return this; }
			public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
			public DataItem freeze() { return this; }
			public boolean isDataValid() { return true; }
		};
		return new DataEvent() {
			public DataItem getDataItem() { return item; }
			public int getType() { return DataEvent.TYPE_CHANGED; }
			public DataEvent freeze() { return this; }
			public boolean isDataValid() { return true; }
		};
	}

	private static DataEventBuffer buffer(final DataEvent... events) {
		// The empty holder gives the buffer no rows of its own. iterator is overridden to hand out
		// the given events instead.
		return new DataEventBuffer(DataHolder.empty(0)) {
			@Override
			public Iterator<DataEvent> iterator() {
				return Arrays.asList(events).iterator();
			}
		};
	}

	@Test
	public void aProfileChosenOnTheWatchIsActivated() throws Exception {
		DataMap choice = new DataMap();
		choice.putInt("profile_id", 2);
		WearSelectionListenerService service = Robolectric.setupService(WearSelectionListenerService.class);
		// An event on an unrelated path comes first, so the service has to select /mobile-select
		// by path and pass over the rest.
		service.onDataChanged(buffer(changed("/other", new DataMap()), changed("/mobile-select", choice)));
		// Activation happens off the test thread, so this polls up to 50 times, 20 ms apart (about
		// one second), while the result is still -100. The main looper is then idled so any work
		// posted there finishes.
		for (int i = 0; i < 50 && Engine.runStartedActivities() == -100; i++)
			Thread.sleep(20);
		ShadowLooper.idleMainLooper();
		assertEquals(2, android.preference.PreferenceManager.getDefaultSharedPreferences(context).getInt("running_profile", -1));
	}

	@Test
	public void aWatchChoiceOfAProfileNoLongerListedAppliesNothing() {
		// the service's worker, run on this thread so that a failure reaches the test
		new ProfileActivator(Robolectric.setupService(WearSelectionListenerService.class), 9).run();
		assertEquals(-100, Engine.runStartedActivities());
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	@Test
	public void theListForTheWatchHoldsTheVisibleProfilesAndAuto() throws Exception {
		// Hidden Day and disabled Car are left out of all three lists. Auto is appended last with
		// id -2 and icon -1, and the lists stay aligned by index.
		manager.getProfile(1).setVisible(false);
		manager.getProfile(3).setEnabled(false);
		WearProfileListSender sender = new WearProfileListSender(context);
		assertEquals(Arrays.asList("Mute", "Night", "Airplane", "Auto"), field(sender, "profileNames"));
		assertEquals(Arrays.asList(0, 2, 4, -2), field(sender, "profileIds"));
		assertEquals(Arrays.asList(34, 27, 18, -1), field(sender, "profileIcons"));
		// without Play services the client never connects: nothing is sent, nothing fails
		sender.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
		sender.onConnected(null);
		new WearableNotifier(context, "Night", 2).onConnected(null);
	}
}
