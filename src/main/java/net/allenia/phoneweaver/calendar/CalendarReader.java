/*
 * Reads the device calendar provider into lists of Hashtable maps keyed by strings.
 * loadCalendarIds fills a static list with the calendars whose sync_events value is not "0".
 * loadTodayEvents then queries event instances over a span of Julian days. It keeps only rows that
 * are not all-day (unless the allday_events preference is on) and whose calendar_id matches one of
 * those calendars. The event filter reads the shared calendar list, so calendars must be loaded
 * first; collectEvents does this before appending the caller's earlier entries.
 */
package net.allenia.phoneweaver.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

public class CalendarReader {

	private static final String TAG = CalendarReader.class.getSimpleName();
	/**
	 * Shared by readCalendars and readEvents, cleared on each loadCalendarIds call and returned by
	 * reference, so a list handed out earlier changes on the next load.
	 */
	private static ArrayList calendarIds = new ArrayList();
	/**
	 * Cleared by loadTodayEvents, filled by readEvents and returned as is; collectEvents appends
	 * the caller's entries to this same object.
	 */
	private static ArrayList events = new ArrayList();

    /**
     * Both bounds go into one path segment as Julian day numbers; for example, start 100 and end
     * 102 give .../whenbyday/100/102.
     */
    private static Uri buildInstancesUri(int start, int end) {
        return Uri.withAppendedPath(Uri.parse("content://com.android.calendar/instances/whenbyday"), start + "/" + end);
    }

	public static java.util.ArrayList loadCalendarIds(Context context) {
		 
		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.parse("content://com.android.calendar/calendars");

		Cursor cursor = null;
		
		String[] columns = new String[]{
			    CalendarContract.Calendars._ID,
			    CalendarContract.Calendars.SYNC_EVENTS,
			    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
			    CalendarContract.Calendars.NAME
		};
		
		// Cleared before querying, so a failed or empty query returns an empty list instead of
		// stale calendars.
		calendarIds.clear();
		
		try{
			cursor = cr.query(uri, columns, null, null, null);
			
			if (cursor != null) {
				readCalendars(cursor, false);
			}
		}catch(Exception e){
			Log.d(TAG, "Exception raised on getCalendarIDList : " + e.getMessage());
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return calendarIds;
	}
	
	public static java.util.ArrayList collectEvents(Context context, java.util.ArrayList prevValue){
		
		// Calendars load first because readEvents keeps only events whose calendar_id is in this
		// freshly loaded list.
		calendarIds = loadCalendarIds(context);
		events = loadTodayEvents(context);
		
		// The caller's earlier entries go after the new events; each must be a Hashtable or the
		// cast throws.
		Iterator it=prevValue.iterator();
        while(it.hasNext()){
        	
        	Hashtable hash = (Hashtable)it.next();
        	events.add(hash);
        }
		return events;
	}
	
	private static void readEvents(Cursor cursor, Context pContext) {

        try{
	       String calendarid;
	       int allday ;
	       
		   boolean found = false;
		   
		   if (cursor.moveToFirst()) {
			   do{

				  // allDay is compared as text, so any value other than "0" counts as all-day.
				  allday = cursor.getString(cursor.getColumnIndex("allDay")).compareTo("0") != 0 ? 1 :0;
				  // With the preference on, the flag is reset so all-day events are kept;
				  // otherwise they are skipped.
				  if (PreferenceManager.getDefaultSharedPreferences(pContext).getBoolean("allday_events", false))
					  allday=0;
				  if(allday == 0){
					  calendarid = cursor.getString(cursor.getColumnIndex("calendar_id"));
					  
					  found = false;
					  
					  // Linear search of the synced calendars; an event from a calendar whose
					  // sync_events is "0" is never added.
					  for(Iterator i= calendarIds.iterator(); i.hasNext(); ) {
						   Hashtable item = (Hashtable)i.next(); 
						   if(((String)item.get("_id")).equals(calendarid)){
							   found= true;
							   break;
						   }						   
					  }
				  
				  	  if(found){
					  
						  Hashtable oEvent = new Hashtable();
						  oEvent.put("event_id", cursor.getString(cursor.getColumnIndex("_id")));
						  oEvent.put("begin", cursor.getString(cursor.getColumnIndex("begin")));
						  oEvent.put("end", cursor.getString(cursor.getColumnIndex("end")));
						  
						  int colEventLoc = cursor.getColumnIndex("eventLocation");
						  // Null location, title and availability are stored as empty strings,
						  // because Hashtable rejects null values.
						  oEvent.put("eventlocation", (cursor.getString(colEventLoc) != null ? cursor.getString(colEventLoc): ""));
						   
						  int colTitle = cursor.getColumnIndex("title");
						  oEvent.put("title", (cursor.getString(colTitle) != null ? cursor.getString(colTitle): ""));
						  oEvent.put("calendar_id", calendarid);
						   
					      int colAvailability = cursor.getColumnIndex("availability"); 
						  oEvent.put("transparency", (cursor.getString(colAvailability) != null ? cursor.getString(colAvailability): ""));
						  
						  events.add(oEvent);
					    
				  	  }
				  }
			   
			   }while(cursor.moveToNext());
		    }
        }catch(Exception e){}
	}	
	
	private static void readCalendars(Cursor cursor, boolean checkDarwin) {

	    try{
	       String owner="";
	       String calendarId = "";
		   String type="google";
		   String displayName ="";
		   int synch=0;
		   
		   while (cursor.moveToNext()) {
		   
				  calendarId = cursor.getString(cursor.getColumnIndex("_id"));
				  String synctemp = cursor.getString(cursor.getColumnIndex("sync_events"));
				  // Any text other than "0" counts as synced; a null value throws, and the catch
				  // ends the loop while keeping the calendars added so far.
				  synch = synctemp.equals("0") ? 0: 1;
				  displayName = cursor.getString(cursor.getColumnIndex("calendar_displayName"));
				  owner = cursor.getString(cursor.getColumnIndex("name"));
				  
				  if(synch==1){
					  Hashtable oCal = new Hashtable();
					  oCal.put("_id", calendarId);
					  
					  if(displayName.equals(""))
						  oCal.put("name", owner);
					  else
						  oCal.put("name", displayName);
					  
					  oCal.put("type", type);
					  
					  calendarIds.add(oCal);
				  }
			   
		   }
		} catch (Exception e) {
			Log.d(TAG, "Exception raised on getCalendarID : " + e.getMessage());
		}
	}	

	public static java.util.ArrayList loadTodayEvents(Context context){
	
		Cursor cursor = null;

		ContentResolver cr = context.getContentResolver();
		
		String[] columns = new String[]{
			    CalendarContract.Instances._ID,
			    CalendarContract.Instances.TITLE,
			    CalendarContract.Instances.BEGIN,
			    CalendarContract.Instances.END,
			    CalendarContract.Instances.EVENT_LOCATION,
			    CalendarContract.Instances.ALL_DAY,
			    CalendarContract.Instances.CALENDAR_ID,
			    CalendarContract.Instances.AVAILABILITY
		};
		
		events.clear();
		
	    Date today = new Date();
	    long todayMillis = today.getTime();
	    // This is the Julian day of now with a zero GMT offset; calling it J, the range below runs
	    // from J-1 to J+1.
	    int firstJulianDay = Time.getJulianDay(todayMillis, 0);
	    firstJulianDay = firstJulianDay -1;
	    int endJulianDay = firstJulianDay + 2;
	    
	    // Instances from todayMillis through tomorrow
	    Uri uri = buildInstancesUri(firstJulianDay ,endJulianDay);
	    
	    long dateNow = System.currentTimeMillis();
	    
	    // Instances that ended before now are dropped, so of the earlier day only events still
	    // running remain.
	    final String selection = CalendarContract.Instances.END + " >= " + dateNow;
		
		try{
			cursor = cr.query(uri, columns, selection, null, CalendarContract.Instances.BEGIN );
			
			if (cursor != null) {
				readEvents(cursor, context);
			} 		
		} catch(Exception e){
			Log.d(TAG, "Exception raised quering when by day: " + e.getMessage());
		}finally{
			if(cursor != null)
				cursor.close();
		}
		
		return events;
	}
	
	public static java.util.ArrayList appendCalendarIds(Context context, java.util.ArrayList prevValue){

		// Each freshly loaded calendar map is appended to prevValue, which is changed in place and
		// returned.
		calendarIds = loadCalendarIds(context);
		
		Iterator it=calendarIds.iterator();
        while(it.hasNext()){
        	
        	Hashtable hash = (Hashtable)it.next();
        	prevValue.add(hash);
        }			

        return prevValue;
	}
}
