/*
 * Lets tests seed rows that app code then reads back through a ContentResolver, all kept in one
 * in-memory SQLite database per provider instance. Query and update hand the caller's projection,
 * selection and order straight to SQLite. Delete reports zero rows and getType returns null. Later
 * inserts into a table reuse the columns of its first row.
 */
package net.allenia.phoneweaver;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * A content provider on an in-memory database, standing for the phone's own providers: a uri's
 * first path segment names the table, which the first insert creates with that row's columns.
 */
public class FakeProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null path gives a database held only in memory, so each provider instance starts
		// empty.
		db = SQLiteDatabase.create(null);
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return db.query(table(uri), projection, selection, args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		StringBuilder columns = new StringBuilder();
		for (String column : values.keySet())
			columns.append(columns.length() == 0 ? "" : ", ").append(column);
		// Columns are declared without types, so keys begin and title give "(begin, title)" and
		// each value keeps the storage class it was put with.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table(uri) + " (" + columns + ")");
		db.insert(table(uri), null, values);
		return uri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri), values, selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}
}
