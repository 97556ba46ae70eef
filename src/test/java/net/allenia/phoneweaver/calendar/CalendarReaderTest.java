/*
 * Checks CalendarReader and the agenda matching in ProfileManager against a FakeProvider
 * registered under a calendar authority. Rows are seeded with put into calendars and instances
 * tables. Each test then compares the reader's lists, or asks getAgendaProfile(false) which
 * profile a running event selects. The last test does the same through the TouchDown provider's
 * own authority and column names.
 */
package net.allenia.phoneweaver.calendar;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.net.Uri;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.Hashtable;
import net.allenia.phoneweaver.FakeProvider;
import net.allenia.phoneweaver.logic.ProfileManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CalendarReaderTest {
	/**
	 * Takes alternating key and value arguments, so an odd count runs past the end of the array.
	 * Long values stay numbers, and everything else, ints included, is stored as text, so _id 1
	 * becomes "1".
	 */
	private void put(FakeProvider p, String table, Object... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] instanceof Long)
				v.put((String) kv[i], (Long) kv[i + 1]);
			else
				v.put((String) kv[i], String.valueOf(kv[i + 1]));
		p.insert(Uri.parse("content://com.android.calendar/" + table), v);
	}

	@Test
	public void listsSyncedCalendarsAndTodaysTimedEventsOfThem() {
		FakeProvider p = Robolectric.setupContentProvider(FakeProvider.class, "com.android.calendar");
		put(p, "calendars", "_id", 1, "sync_events", 1, "calendar_displayName", "Work", "name", "me@work");
		// This calendar has an empty display name, so the list shows its account name me@home
		// instead.
		put(p, "calendars", "_id", 2, "sync_events", 1, "calendar_displayName", "", "name", "me@home");
		// sync_events 0 leaves this calendar out, so two of the three remain.
		put(p, "calendars", "_id", 3, "sync_events", 0, "calendar_displayName", "Off", "name", "off");
		long now = System.currentTimeMillis();
		// Of the four instances only Meeting survives: Holiday is all-day, Past has ended and
		// Unsynced belongs to calendar 3.
		put(p, "instances", "_id", 10, "title", "Meeting", "begin", now, "end", now + 3600000,
				"eventLocation", "Room 1", "allDay", 0, "calendar_id", 1, "availability", 0);
		put(p, "instances", "_id", 11, "title", "Holiday", "begin", now, "end", now + 3600000,
				"allDay", 1, "calendar_id", 1, "availability", 1);
		put(p, "instances", "_id", 12, "title", "Past", "begin", now - 7200000, "end", now - 3600000,
				"allDay", 0, "calendar_id", 1, "availability", 0);
		put(p, "instances", "_id", 13, "title", "Unsynced", "begin", now, "end", now + 3600000,
				"allDay", 0, "calendar_id", 3, "availability", 0);

		ArrayList calendars = CalendarReader.appendCalendarIds(RuntimeEnvironment.getApplication(), new ArrayList());
		assertEquals(2, calendars.size());
		assertEquals("Work", ((Hashtable) calendars.get(0)).get("name"));
		assertEquals("me@home", ((Hashtable) calendars.get(1)).get("name"));

		ArrayList events = CalendarReader.collectEvents(RuntimeEnvironment.getApplication(), new ArrayList());
		assertEquals(1, events.size());
		Hashtable event = (Hashtable) events.get(0);
		assertEquals("Meeting", event.get("title"));
		// Keys come back lowercased, and calendar_id comes back as the text "1" that put stored.
		assertEquals("Room 1", event.get("eventlocation"));
		assertEquals("1", event.get("calendar_id"));
	}

	private ProfileManager agendaProfile(String subject) throws Exception {
		ProfileManager manager = new ProfileManager(RuntimeEnvironment.getApplication());
		manager.refresh(true);
		manager.getProfile(4).setType(3);
		// Makes profile 4 an agenda profile with calendar state 2 and the given subject; the
		// changes are not saved and live only in the returned manager.
		manager.getProfile(4).setCalendarState(2);
		manager.getProfile(4).setCalendarSubject(subject);
		return manager;
	}

	@Test
	public void anUntitledEventDoesNotHideTheEventsAfterIt() throws Exception {
		FakeProvider p = Robolectric.setupContentProvider(FakeProvider.class, "com.android.calendar");
		put(p, "calendars", "_id", 1, "sync_events", 1, "calendar_displayName", "Home", "name", "me");
		long now = System.currentTimeMillis();
		// Null title, location and availability come before the matching event, to check that
		// reading them does not stop the scan.
		ContentValues untitled = new ContentValues();
		untitled.put("_id", "20");
		untitled.putNull("title");
		untitled.put("begin", now - 60000);
		untitled.put("end", now + 60000);
		untitled.putNull("eventLocation");
		untitled.put("allDay", "0");
		untitled.put("calendar_id", "1");
		untitled.putNull("availability");
		p.insert(Uri.parse("content://com.android.calendar/instances"), untitled);
		put(p, "instances", "_id", 21, "title", "Workout", "begin", now, "end", now + 3600000,
				"allDay", 0, "calendar_id", 1, "availability", 0);
		// Lower-case workout still matches the title Workout, so profile 4 is chosen.
		assertEquals(4, agendaProfile("workout").getAgendaProfile(false));
	}

	@Test
	public void anEventInATouchDownCalendarAppliesItsAgendaProfile() throws Exception {
		// The test installs a package under the TouchDown name and registers the fake under that
		// provider's authority; the rows use its column names, such as displayname, event_id and
		// fbstatus.
		PackageInfo touchDown = new PackageInfo();
		touchDown.packageName = "com.nitrodesk.droid20.nitroid";
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(touchDown);
		FakeProvider p = Robolectric.setupContentProvider(FakeProvider.class, "com.nitrodesk.dataproviders.TouchDownExt");
		ContentValues cal = new ContentValues();
		cal.put("_id", 1);
		cal.put("url", "");
		cal.put("displayname", "Exchange");
		cal.put("name", "me");
		p.insert(Uri.parse("content://com.nitrodesk.dataproviders.TouchDownExt/calendars"), cal);
		long now = System.currentTimeMillis();
		ContentValues event = new ContentValues();
		event.put("event_id", 5);
		event.put("title", "Board meeting");
		event.put("begin", now - 60000);
		event.put("end", now + 3600000);
		event.put("eventLocation", "HQ");
		event.put("allDay", 0);
		event.put("calendar_id", 1);
		event.put("fbstatus", 2);
		p.insert(Uri.parse("content://com.nitrodesk.dataproviders.TouchDownExt/allevents"), event);
		// board matches Board meeting, so the TouchDown event applies profile 4.
		assertEquals(4, agendaProfile("board").getAgendaProfile(false));
	}
}
