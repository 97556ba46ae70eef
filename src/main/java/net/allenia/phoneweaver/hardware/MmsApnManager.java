/*
 * Marks and unmarks rows of the telephony carriers provider by appending the "apndroid" marker to
 * their apn and type columns, then stripping it again. Query helpers build SQL selections over
 * that table and return ApnEntry lists or counts. The mark and unmark loops update each listed row
 * by its _id. applyMode and changeMarkState choose which set to mark or unmark, and getStatus and
 * getState compare counts to report the result. filterMode and currentOnly shape the selections
 * and keep their initial values, 0 and false, in this class.
 */
package net.allenia.phoneweaver.hardware;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class MmsApnManager {
	
	static final Uri CARRIERS_URI = Uri.parse("content://telephony/carriers");
	static final Uri PREFERAPN_URI = Uri.parse("content://telephony/carriers/preferapn");
	private static final String[] MMS_TYPE_ARGS = new String[] {"mmsapndroid"};
	private int filterMode = 0;
	private boolean currentOnly = false;
	private ContentResolver resolver;
	
	public MmsApnManager (ContentResolver contentResolver) {
	    this.resolver = contentResolver;
	}
	
	/**
	 * A null column becomes just the marker: a null type gives "apndroid", and "internet" gives
	 * "internetapndroid".
	 */
	public static String addMarker(String original) {
	    return original == null ? "apndroid" : original + "apndroid";
	}
	
	/**
	 * Drops the last eight characters, the marker's length, without checking that they are the
	 * marker. "internetapndroid" gives "internet", and a bare "apndroid" gives the empty string.
	 * Null input, or text shorter than the marker, throws.
	 */
	public static String removeMarker(String currentMarker) {
	    return currentMarker.substring(0, currentMarker.length() - "apndroid".length());
	}
	
	// Get Apns...
	
	public List getApns() {
	    // With the initial field values the selection becomes "current is not null and (apn is
	    // null or apn not like ?)" with the argument "%apndroid". That selects current rows whose
	    // apn does not already end in the marker.
	    String selection = null;
	    if (!currentOnly)
	        selection = "current is not null";
	    // A nonzero filterMode also excludes rows typed mms, comparing in lower case and keeping
	    // rows whose type is null.
	    if (filterMode != 0)
	        if (!currentOnly) {
	            selection = "(not lower(type)='mms' or type is null) and " + selection;
	        } else {
	            selection = "(not lower(type)='mms' or type is null)";
	        }
	    // APNs that already carry the marker are left out, so none is marked twice.
	    String unmarked = "(apn is null or apn not like ?)";
	    return queryApns(selection == null ? unmarked : selection + " and " + unmarked, new String[] {
	        "%apndroid"
	    });
	}
	
	/**
	 * The argument has no wildcard, so only types equal to "mmsapndroid" match.
	 */
	public List getMmsApns() {
	    return queryApns("type like ?", MMS_TYPE_ARGS);
	}
	
	/**
	 * Selects rows typed exactly "mms", limited to current rows unless currentOnly is set.
	 */
	public List getMmsCurrent() {
	    return queryApns("type like ?" + currentClause(), new String[] {
	        "mms"
	    });
	}
	
	/**
	 * A row counts as marked when either its apn or its type ends with the marker.
	 */
	public List getMarkedApns() {
	    return queryApns("apn like ? or type like ?", new String[] {
	        "%apndroid", "%apndroid"
	    });
	}
	
	
	// Count apns...
	
	public int countMmsType() {
	    // Counts rows whose type is exactly "mmsapndroid".
	    return countApns("type like ?", MMS_TYPE_ARGS);
	}
	
	/**
	 * Counts rows typed either "mmsapndroid" or "mms", narrowed by currentClause.
	 */
	public int countMmsTyped() {
	    return countApns("(type like ? or type like 'mms')" + currentClause(), MMS_TYPE_ARGS);
	}
	
	public int countMarked() {
	    return countApns("apn like ? or type like ?", new String[] {
	        "%apndroid", "%apndroid"
	    });
	}
	
	/**
	 * Returns 0 only when both counts are positive. Otherwise, including when a count query
	 * returns no row (-1), it returns 1.
	 */
	public int getStatus() {
	    return countMmsTyped() > 0 && countMmsType() > 0 ? 0 : 1;
	}
	
	/**
	 * Gives an empty string when currentOnly is set; otherwise an " and current is not null"
	 * suffix that callers append to their selection.
	 */
	public String currentClause() {
	    return currentOnly ? "" : " and current is not null";
	}
	
	// Read Apns
	
	private List readApns(Cursor cursor) {
	    // Columns are read by position, so callers must project _id, apn and type in that order,
	    // as queryApns does. An empty cursor gives an empty list, because moveToFirst then leaves
	    // it after the last row.
	    List apns = new ArrayList();
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	        long id = cursor.getLong(0);
	        String apn = cursor.getString(1);
	        String type = cursor.getString(2);
	        apns.add(new ApnEntry(id, apn, type));
	        cursor.moveToNext();
	    }
	    return apns;
	}
	
	private List queryApns(String selection, String selectionArgs[]) {
	    Cursor cursor = null;
	    try {
	        // The finally closes the cursor even when reading throws.
	        cursor = resolver.query(CARRIERS_URI, new String[] {
	            "_id", "apn", "type"
	        }, selection, selectionArgs, null);
	
	        return readApns(cursor);
	    } finally {
	        if (cursor != null)
	            cursor.close();
	    
	    }
	}
	
	// Returns -1 when the count query yields no row
	private int countApns(String selection, String selectionArgs[]) {
	    Cursor cursor = null;
	    try {
	        // Projecting count(*) makes the single result row hold the number of rows matching the
	        // selection.
	        cursor = resolver.query(CARRIERS_URI, new String[] {
	            "count(*)"
	        }, selection, selectionArgs, null);
	
	        if (!cursor.moveToFirst())
	            return -1;
	        return cursor.getInt(0);
	    } finally {
	        if (cursor != null)
	            cursor.close();
	    }
	}
	
	
	// Mark Apns
	
	public boolean unmarkAll() {
	    List markedApns = getMarkedApns();
	    return unmarkApns(markedApns);
	}
	
	/**
	 * With nothing left to mark, this reports success only if some rows are already marked. So a
	 * second call after a successful first one also returns true.
	 */
	public boolean markCurrentApns() {
	    List apns = getApns();
	    if (apns.isEmpty()) {
	        int marked = countMarked();
	        return marked > 0;
	    } else {
	        return markApns(apns);
	    }
	}
	
	@SuppressWarnings("unchecked")
	private boolean markApns(List apns) {
	    for (ApnEntry apnEntry : (List<ApnEntry>) apns) {
	        ContentValues values = new ContentValues();
	        // Both columns get the marker, so either one identifies the row as marked and
	        // removeMarker can restore both.
	        values.put("apn", addMarker(apnEntry.apn));
	        values.put("type", addMarker(apnEntry.type));
	        // Rows are updated by _id, and the number of rows changed is not checked; the method
	        // always returns true.
	        resolver.update(CARRIERS_URI, values, "_id=?", new String[] {
	            String.valueOf(apnEntry.id)
	        });
	    }
	    return true;
	}
	
	@SuppressWarnings("unchecked")
	private boolean unmarkApns(List apns) {
	    for (ApnEntry apnEntry : (List<ApnEntry>) apns) {
	        ContentValues values = new ContentValues();
	        values.put("apn", removeMarker(apnEntry.apn));
	        String type = removeMarker(apnEntry.type);
	        // An empty type after stripping, as from a type that was null before marking, is
	        // written back as null.
	        if ("".equals(type))
	            values.putNull("type");
	        else
	            values.put("type", type);
	        resolver.update(CARRIERS_URI, values, "_id=?", new String[] {
	            String.valueOf(apnEntry.id)
	        });
	    }
	    return true;
	}
	
	
	// Controle
	
	public boolean applyMode(int mode) { 
	    // Mode 0 marks the current APNs; any other value unmarks everything.
	    return mode == 0 ? markCurrentApns() : unmarkAll();
	}
	
	/**
	 * State 0 marks current rows typed exactly "mms" and returns false when there are none. Any
	 * other state unmarks the rows typed "mmsapndroid".
	 */
	public boolean changeMarkState(int state) {
	    if (state == 0) {
	        List mmsCurrent = getMmsCurrent();
	        return mmsCurrent.size() == 0 ? false : markApns(mmsCurrent); 
	    } else {
	        List mmsApns = getMmsApns();
	        return unmarkApns(mmsApns);
	    }
	}
	
	/**
	 * Returns 0 when some row is marked and the marked-mms count differs from the mms-or-marked
	 * count or from the total marked count; otherwise 1. For example, with 2 marked rows of which
	 * 1 is typed "mmsapndroid", typed is 1 and marked is 2, so the result is 0.
	 */
	public int getState() {
	    int marked = countMarked();
	    int typed = countMmsType();
	    return (typed != countMmsTyped() || typed != marked) && marked != 0 ? 0 : 1;
	}
	
}
