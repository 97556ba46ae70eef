/*
 * Reads calendars and events from a third-party content provider into the same Hashtable shapes
 * the device calendar reader uses. loadCalendarIds scans installed package names and, on a match,
 * queries the external calendar table and sets a static flag. loadEvents checks that flag before
 * querying events for the coming day. Every external calendar is recorded under the fixed id "99",
 * so the event filter only checks that some calendar was read. collectEvents runs both loads in
 * order and appends the caller's earlier entries.
 */
package net.allenia.phoneweaver.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class TouchDownCalendarReader {

	private static final String TAG = CalendarReader.class.getSimpleName();
	private static ArrayList calendarIds = new ArrayList();
	private static ArrayList events = new ArrayList();
	/**
	 * Set true once the calendar query returns a cursor and never reset, so later loadEvents calls
	 * keep querying even if a later scan finds no match.
	 */
	private static boolean touchDownFound = false;
	private static String touchDownUri;
	
	public static java.util.ArrayList loadCalendarIds(Context context) {
		 
		ContentResolver cr = context.getContentResolver();
		
		Uri uri ;

		Cursor cursor = null;
		
		calendarIds.clear();
		
		// Only the first package whose lowercased name contains the substring is tried; the break
		// ends the scan whether or not the query succeeds.
		List < PackageInfo > packList = context.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packList.size(); i++) {
			PackageInfo pi = packList.get(i);
			if(pi.packageName.toLowerCase().contains("nitrodesk"))
			{
				try {
					touchDownUri="content://com.nitrodesk.dataproviders.TouchDownExt/calendars";
					uri = Uri.parse(touchDownUri);
					String[] columns = new String[]{
						"_id",
						"url",
						"displayname",
						"name"
					};
					cursor = cr.query(uri, columns, null, null, null);
					if (cursor != null) {
						readCalendars(cursor, true, false);
						// The flag is set for any non-null cursor, even one with no rows.
						touchDownFound=true;
					}
				}catch(Exception e){
					Log.d(TAG, "Exception raised on getCalendarIDList : " + e.getMessage());
				}finally{
					if(cursor != null)
						cursor.close();
				}
				break;
			}
		}
		
		return calendarIds;
	}
	
	public static java.util.ArrayList collectEvents(Context context, java.util.ArrayList prevValue){
		
		// Calendars load first because loadEvents reads the flag that loadCalendarIds sets.
		calendarIds = loadCalendarIds(context);
		events = loadEvents(context);
		
		Iterator it=prevValue.iterator();
        while(it.hasNext()){
        	
        	Hashtable hash = (Hashtable)it.next();
        	events.add(hash);
        }
		return events;
	}
	
	private static void readCalendars(Cursor cursor, boolean available, boolean strict) {

	    try{
	       String owner="";
	       String calendarId = "";
		   String type="touchdown";
		   String displayName ="";
		   String url;
		   
		   while (cursor.moveToNext()) {
		   
				  calendarId = cursor.getString(cursor.getColumnIndex("_id"));
				  url = cursor.getString(cursor.getColumnIndex("url"));
				  displayName = cursor.getString(cursor.getColumnIndex("displayname"));
				  owner = cursor.getString(cursor.getColumnIndex("name"));
				  
				  // All TouchDown calendars share the fixed id "99"
				  Hashtable oCal = new Hashtable();
				  oCal.put("_id", "99");
				  
				  if(displayName.equals(""))
					  oCal.put("name", owner);
				  else
					  oCal.put("name", displayName);
				  
				  oCal.put("url", url);
				  oCal.put("type", type);
				  
				  calendarIds.add(oCal);
			   
		   }
		} catch (Exception e) {
			Log.d(TAG, "Exception raised on getCalendarID : " + e.getMessage());
		}
		
	}	

	private static void readEvents(Cursor cursor, boolean avail, boolean str, Context pContext) {
        
	try{
		   int allday ;
		   boolean found = false;
			
		   if (cursor.moveToFirst()) {
			   do{

				  // allDay is read as an integer here, and any non-zero value counts as all-day.
				  allday = cursor.getInt(cursor.getColumnIndex("allDay"))!=0 ? 1 : 0;
				  if (PreferenceManager.getDefaultSharedPreferences(pContext).getBoolean("allday_events", false))
					  allday=0;
				  if(allday == 0){
					  
					  found = false;
					  
					  // Every calendar entry has id "99", so this only tests that the calendar
					  // list is non-empty; each event gets that same calendar id.
					  for(Iterator i= calendarIds.iterator(); i.hasNext(); ) {
						   Hashtable item = (Hashtable)i.next(); 
						   if(((String)item.get("_id")).equals("99")){
							   found= true;
							   break;
						   }						   
					  }
				  
					  if(found){
							
							Hashtable oEvent = new Hashtable();
							// Numeric columns are turned into strings so these maps carry text
							// values like the device calendar reader's.
							oEvent.put("event_id", Integer.toString(cursor.getInt(cursor.getColumnIndex("event_id"))));
							oEvent.put("begin", Long.toString(cursor.getLong(cursor.getColumnIndex("begin"))));
							oEvent.put("end", Long.toString(cursor.getLong(cursor.getColumnIndex("end"))));
							int colTitle = cursor.getColumnIndex("title");
							oEvent.put("title", (cursor.getString(colTitle) != null ? cursor.getString(colTitle): ""));
							
							int colEventLoc = cursor.getColumnIndex("eventLocation");
							oEvent.put("eventlocation", (cursor.getString(colEventLoc) != null ? cursor.getString(colEventLoc): ""));
							
							oEvent.put("calendar_id", "99");
							
						    int colAvailability = cursor.getColumnIndex("fbstatus"); 
							// fbstatus 2 gives transparency "0", any other value gives "1" (0
							// gives "1"), and a missing column gives "2".
							if(colAvailability!=-1){
								int availability = cursor.getInt(colAvailability);
								oEvent.put("transparency", Integer.toString(availability == 2 ? 0 : 1));
							}else
								oEvent.put("transparency", Integer.toString(2));
							
							events.add(oEvent);
				    
				  	   }
				  }
			   
			   }while(cursor.moveToNext());
		    }
	   }catch(Exception e){
		   Log.d(TAG, "Exception raised on getEvents : " + e.getMessage());
	   }

	}	
	
	// Events from now until 24 hours later
	public static java.util.ArrayList loadEvents(Context context){
	
		ContentResolver cr = context.getContentResolver();
		long now = (new Date()).getTime();
		// 1000 * 60 * 60 * 24 is 86,400,000 ms, one day; both bounds are appended as path segments
		// in milliseconds.
		long tomorrow = now + (1000 * 60 * 60 * 24);
		
		events.clear();

		// Without the flag the list stays empty after the clear, so no events are returned.
		if(touchDownFound){
			
			final Uri.Builder builder = Uri.parse("content://com.nitrodesk.dataproviders.TouchDownExt/allevents").buildUpon();
			ContentUris.appendId(builder, now);
			ContentUris.appendId(builder, tomorrow);
			// The selection is null, so the time range comes only from the path; rows are sorted
			// by begin ascending.
			Cursor eventCursor = cr.query(builder.build(), new String[]{"event_id","title","begin","end","eventLocation","allDay","calendar_id","fbstatus"} , null, null, "begin ASC");  
			if(eventCursor != null){
	            readEvents(eventCursor, true, false, context);
	            eventCursor.close();
	        }
		}
	    return events;
	}	
}
