package net.allenia.phoneweaver.calendar;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.net.Uri;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.Hashtable;
import net.allenia.phoneweaver.FakeProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarReaderTest {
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
		put(p, "calendars", "_id", 2, "sync_events", 1, "calendar_displayName", "", "name", "me@home");
		put(p, "calendars", "_id", 3, "sync_events", 0, "calendar_displayName", "Off", "name", "off");
		long now = System.currentTimeMillis();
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
		assertEquals("Room 1", event.get("eventlocation"));
		assertEquals("1", event.get("calendar_id"));
	}
}
