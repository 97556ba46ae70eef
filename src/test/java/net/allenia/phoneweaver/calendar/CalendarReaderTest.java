package net.allenia.phoneweaver.calendar;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.Hashtable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarReaderTest {
	/** A calendar provider on an in-memory database: calendars, and instances by their uri. */
	public static class FakeCalendarProvider extends ContentProvider {
		SQLiteDatabase db;

		@Override public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE calendars (_id TEXT, sync_events TEXT, calendar_displayName TEXT, name TEXT)");
			db.execSQL("CREATE TABLE instances (_id TEXT, title TEXT, begin INTEGER, end INTEGER,"
					+ " eventLocation TEXT, allDay TEXT, calendar_id TEXT, availability TEXT)");
			return true;
		}

		private String table(Uri uri) {
			return uri.getPathSegments().get(0);
		}

		@Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
			return db.query(table(uri), p, sel, args, null, null, order);
		}

		@Override public Uri insert(Uri uri, ContentValues values) {
			db.insert(table(uri), null, values);
			return uri;
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private void put(FakeCalendarProvider p, String table, Object... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2)
			v.put((String) kv[i], String.valueOf(kv[i + 1]));
		p.insert(Uri.parse("content://com.android.calendar/" + table), v);
	}

	@Test
	public void listsSyncedCalendarsAndTodaysTimedEventsOfThem() {
		FakeCalendarProvider p = Robolectric.setupContentProvider(FakeCalendarProvider.class, "com.android.calendar");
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
