/*
 * Keeps the profile and place lists in static fields, so every instance in the process works on
 * the same objects; each constructor calls load, which fills them only while they are null. A
 * profile's id is always its list position, and renumber restores this after every load, insert,
 * removal or move. saveState serialises both lists to the files directory, then recomputes the
 * triggers the background service listens for. The choosing methods combine the lists with values
 * kept in the default shared preferences and return a profile id or -1. The timer and agenda code
 * also set alarms aimed at GenericReceiver.
 */
package net.allenia.phoneweaver.logic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import net.allenia.phoneweaver.calendar.CalendarReader;
import net.allenia.phoneweaver.calendar.TouchDownCalendarReader;
import net.allenia.phoneweaver.location.LocationFingerprint;
import net.allenia.phoneweaver.util.EditorCompat;

/**
 * The profiles and places of the app. Every instance in the process shares one list, so a change
 * made through one instance (a lock, a timer, an editor) is seen by all the others; saveState
 * writes it to the app's own storage, where the next process reads it.
 */
public class ProfileManager {

	public static final String PROFILES_FILE = "profiles.dat";
	public static final String LOCATIONS_FILE = "locations.dat";

	/**
	 * These are shared by all instances. They are null until the first load, and only
	 * refresh(true) sets them back to null.
	 */
	private static ArrayList<Profile> profiles;
	private static ArrayList<LocationFingerprint> locations;

	private final Context context;
	private final SharedPreferences prefs;

	public ProfileManager(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Each new instance calls load, but the disk is read only while the static lists are still
		// null.
		load();
	}

	// Storage

	/** Reads the stored profiles once a process; before the first save they are the starter profiles. */
	@SuppressWarnings("unchecked")
	public synchronized void load() {
		if (profiles == null) {
			// A missing or unreadable file reads as null, and then the starter profiles are used.
			profiles = (ArrayList<Profile>) read(PROFILES_FILE);
			if (profiles == null)
				profiles = ProfileFactory.createDefaultProfiles(context);
			// Ids are rebuilt from position rather than taken from the file.
			renumber();
		}
		if (locations == null) {
			locations = (ArrayList<LocationFingerprint>) read(LOCATIONS_FILE);
			if (locations == null)
				locations = new ArrayList<LocationFingerprint>();
		}
	}

	public ArrayList<Profile> loadProfiles() {
		load();
		return profiles;
	}

	/** Drops what is in memory and reads the stored profiles again, e.g. after a restore. */
	public synchronized void refresh(boolean force) {
		// With force false the lists in memory are kept and only the service flags are recomputed.
		if (force) {
			profiles = null;
			locations = null;
			load();
		}
		refreshProfiles(force);
	}

	public synchronized void saveState() {
		// Both files are written even if only one list changed. refreshProfiles then updates the
		// listen_ flags.
		write(PROFILES_FILE, profiles);
		write(LOCATIONS_FILE, locations);
		refreshProfiles(false);
	}

	private Object read(String name) {
		File file = new File(context.getFilesDir(), name);
		if (!file.exists())
			return null;
		// Any read failure, such as a class mismatch in the stream, returns null so that load
		// falls back to its defaults.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		} catch (Exception e) {
			return null;
		}
	}

	private void write(String name, Object value) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), name)))) {
			out.writeObject(value);
		} catch (Exception e) {
			// Errors are only logged. The lists in memory stay as they are and the caller is not
			// told.
			android.util.Log.e("PhoneWeaver", "Saving " + name + ": " + e.getMessage());
		}
	}

	/** Writes the profiles and places to a backup file. */
	public synchronized void exportTo(File file) throws Exception {
		// Profiles are written before locations, and importFrom reads them back in that order.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(profiles);
			out.writeObject(locations);
		}
	}

	/** Replaces the profiles and places with those of a backup file, and stores them. */
	@SuppressWarnings("unchecked")
	public synchronized void importFrom(File file) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			// Both objects are read before the profile list is touched, so a failing read leaves
			// the profiles as they were.
			ArrayList<Profile> read = (ArrayList<Profile>) in.readObject();
			locations = (ArrayList<LocationFingerprint>) in.readObject();
			// The profile list object is kept and refilled, so code holding the list from
			// getProfiles sees the import. The places, by contrast, become a new list object.
			profiles.clear();
			profiles.addAll(read);
		}
		// Imported ids are renumbered from position before saving.
		renumber();
		saveState();
	}

	/** The stored version of the profiles, the versionCode that initialize last ran for. */
	public int getVersion() {
		// Gives 0 when initialize has never run.
		return prefs.getInt("version", 0);
	}

	/** First run or upgrade: starter profiles when there are none, the version, and the saved state. */
	public void initialize() {
		// The constructor's load means profiles is never null here. It is empty only if an empty
		// list was stored.
		if (profiles.isEmpty())
			restoreDefaults();
		int versionCode = 0;
		try {
			// If the package lookup fails, 0 is stored, the same value as never initialised.
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("version", versionCode);
		EditorCompat.apply(editor);
		saveState();
	}

	public synchronized void restoreDefaults() {
		profiles.clear();
		profiles.addAll(ProfileFactory.createDefaultProfiles(context));
		renumber();
	}

	// The list. A profile's id is its place in the list.

	private void renumber() {
		// For example, after removing position 1 of three profiles, the former id 2 becomes id 1.
		for (int i = 0; i < profiles.size(); i++)
			profiles.get(i).setId(i);
	}

	public ArrayList<Profile> getProfiles() {
		return profiles;
	}

	public int getProfileCount() {
		return profiles.size();
	}

	/** The profile with this id, or null. */
	public Profile getProfile(int id) {
		// Out-of-range ids, such as the -1 the finders return for none, give null.
		return id >= 0 && id < profiles.size() ? profiles.get(id) : null;
	}

	/** The row at this position of the main list: enabled, visible profiles and the running one. */
	public Profile getProfile(int position, int runningId) {
		// The running profile is always listed, even when disabled or hidden. For example, with A
		// shown, B hidden and C hidden but running as id 2, position 1 gives C.
		int row = 0;
		for (Profile p : profiles) {
			if (p.isEnabled() && p.isVisible() || p.getId() == runningId) {
				if (row == position)
					return p;
				row++;
			}
		}
		return null;
	}

	/** The profile of a widget or watch slot: the slot-th enabled, visible profile. */
	public Profile getSlotProfile(int slot, int dflt) {
		// Slots count only enabled, visible profiles. Past the last slot, the profile with id dflt
		// is returned, or null if dflt is out of range.
		int row = 0;
		for (Profile p : profiles) {
			if (p.isEnabled() && p.isVisible()) {
				if (row == slot)
					return p;
				row++;
			}
		}
		return getProfile(dflt);
	}

	public int getSlotProfileId(int slot, int dflt) {
		// Passing -1 makes getSlotProfile return null past the end, so dflt is returned here as an
		// id and never looked up.
		Profile p = getSlotProfile(slot, -1);
		return p == null ? dflt : p.getId();
	}

	public int findProfileId(String name) {
		// The first exact name match wins. Because ids are positions, the result indexes profiles
		// directly.
		for (Profile p : profiles)
			if (p.getName().equals(name))
				return p.getId();
		return -1;
	}

	public boolean isTimeProfile(String name) {
		int id = findProfileId(name);
		// Type 1 is a time profile, which getTimeFilterNames also uses.
		return id != -1 && profiles.get(id).getType() == 1;
	}

	public synchronized void addProfile(String name) {
		// A new profile is added at the end with type 0, and renumber gives it the last id.
		Profile p = new Profile(name, 0);
		profiles.add(p);
		renumber();
	}

	public synchronized void deleteProfile(int position) {
		// Every later profile's id drops by one.
		profiles.remove(position);
		renumber();
	}

	/** Other profiles name time profiles in their time filters; those names follow a rename. */
	public void renameProfile(String oldName, String newName) {
		// Matching is by exact name. Every occurrence in every profile's filter list is changed in
		// place.
		for (Profile p : profiles) {
			ArrayList<String> filters = p.getTimeFilters();
			for (int i = 0; i < filters.size(); i++)
				if (filters.get(i).equals(oldName))
					filters.set(i, newName);
		}
	}

	/** Removes a time profile's name from the other profiles' time filters. */
	public void clearProfileData(String name) {
		// remove drops one occurrence per call, so the loop runs until none is left, which also
		// clears duplicates.
		for (Profile p : profiles)
			while (p.getTimeFilters().remove(name))
				;
	}

	/** A profile that stops being a time profile is no longer a time result or a time filter. */
	public void releaseProfile(int id) {
		Profile p = getProfile(id);
		if (p == null)
			return;
		clearProfileData(p.getName());
		// last_profile is cleared only if it points at this profile, so a different time result
		// stays.
		if (prefs.getInt("last_profile", -1) == id) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("last_profile", -1);
			EditorCompat.apply(editor);
		}
	}

	public synchronized boolean moveUp(int position) {
		// Position 0 cannot move up, and out-of-range positions return false with no change.
		if (position <= 0 || position >= profiles.size())
			return false;
		// remove returns the profile, which is reinserted one place earlier. For example, moving
		// up position 2 swaps it with position 1, and their ids swap too.
		profiles.add(position - 1, profiles.remove(position));
		renumber();
		return true;
	}

	public synchronized boolean moveDown(int position) {
		// The last position cannot move down.
		if (position < 0 || position >= profiles.size() - 1)
			return false;
		profiles.add(position + 1, profiles.remove(position));
		renumber();
		return true;
	}

	/** Names of the time profiles, which other profiles can take as time filters. */
	public ArrayList<String> getTimeFilterNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (Profile p : profiles)
			if (p.getType() == 1)
				names.add(p.getName());
		return names;
	}

	public ArrayList<LocationFingerprint> getLocations() {
		return locations;
	}

	// Times

	public int toSecondsOfDay(int hour, int minute) {
		// For example, 7:30 gives 27000 seconds.
		return hour * 3600 + minute * 60;
	}

	public int minutesBetween(int hours, int minutes) {
		return hours * 60 + minutes;
	}

	public String formatTime(int hour, int minute) {
		// Only the minute is padded, so 9 and 5 give 9:05, and 14 and 30 give 14:30.
		return hour + ":" + (minute < 10 ? "0" : "") + minute;
	}

	public String formatMinutes(int minutes) {
		// For example, 605 minutes gives 10:05.
		return formatTime(minutes / 60, minutes % 60);
	}

	public String formatTimeRange(int startMinutes, int endMinutes) {
		return formatMinutes(startMinutes) + " - " + formatMinutes(endMinutes);
	}

	/**
	 * False: every calculation works the time result out from the week slots and sets the next
	 * time alarm again, rather than trusting last_profile to hold it.
	 */
	public boolean hasExactAlarms() {
		return false;
	}

	public boolean supportsNotificationVolume() {
		return Build.VERSION.SDK_INT >= 8;
	}

	// The manual timer: the running profile lasts for hours and minutes, then the automatic
	// choice comes back. timer_end holds when it ends.

	/** An intent for the app's GenericReceiver. */
	private Intent receiverIntent(String action) {
		// The receiver is named by a class string, so renaming that class is not caught at compile
		// time.
		return new Intent(action).setClassName(context, "net.allenia.phoneweaver.GenericReceiver");
	}

	private PendingIntent timerIntent() {
		Intent intent = receiverIntent("net.allenia.intent.action.INTENT_ACTIVATE_AUTO_PROFILE");
		intent.putExtra("net.allenia.phoneweaver.ProfileID", -2);
		intent.putExtra("net.allenia.phoneweaver.SourceID", "Source TIMER END");
		// Request code 2 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call. So
		// set replaces the earlier timer alarm, and cancel finds it.
		return PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void scheduleAlarm(int hours, int minutes) {
		// For example, 1 hour and 30 minutes gives 90 minutes.
		shiftAlarm(minutesBetween(hours, minutes));
	}

	/** Ends the running profile's timer the given minutes from now. */
	public void shiftAlarm(int minutes) {
		// Zero or negative minutes ends any timer instead of setting one.
		if (minutes <= 0) {
			cancelAlarms();
			return;
		}
		// 60000L keeps the product in long arithmetic. For example, 90 minutes is 5400000 ms from
		// now.
		long end = System.currentTimeMillis() + minutes * 60000L;
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, end, timerIntent());
		SharedPreferences.Editor editor = prefs.edit();
		// timer_end is what getTimerRemaining reads, and profile_timed marks that a timer is
		// running.
		editor.putLong("timer_end", end);
		editor.putBoolean("profile_timed", true);
		EditorCompat.apply(editor);
	}

	public void cancelAlarms() {
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(timerIntent());
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("timer_end");
		editor.putBoolean("profile_timed", false);
		EditorCompat.apply(editor);
	}

	/** Seconds until the timer ends, 0 when none runs. */
	public int getTimerRemaining() {
		// A missing timer_end reads as 0, which is long past, so the result is 0.
		long left = prefs.getLong("timer_end", 0) - System.currentTimeMillis();
		return left > 0 ? (int) (left / 1000) : 0;
	}

	public int getTimerMinutes() {
		// Rounds up: 61 seconds left gives 2 minutes, and 0 stays 0.
		return (getTimerRemaining() + 59) / 60;
	}

	/** A timer that has run out no longer marks the running profile as timed. */
	public void checkTimer() {
		// Clears only the preferences and leaves any alarm alone.
		if (prefs.getBoolean("profile_timed", false) && getTimerRemaining() == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("timer_end");
			editor.putBoolean("profile_timed", false);
			EditorCompat.apply(editor);
		}
	}

	// Choosing profiles

	private static int weekDay(Calendar calendar) {
		// Calendar counts Sunday as 1 and Monday as 2, so Monday becomes 0, and Sunday, at -1, is
		// moved to 6.
		int day = calendar.get(Calendar.DAY_OF_WEEK) - 2;
		return day == -1 ? 6 : day;
	}

	/**
	 * The manual profile with week slots whose slot started last today: {id, hour, minute}, or
	 * {-1, 0, 0}.
	 */
	public int[] getManualTime() {
		int[] result = { -1, 0, 0 };
		Calendar now = Calendar.getInstance();
		// The comparison works to the minute, and the current seconds are dropped.
		int nowSeconds = toSecondsOfDay(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		// best starts below every start time, so a slot at 0:00 still counts.
		int best = -1;
		for (Profile p : profiles) {
			if (!p.isEnabled() || p.getType() != 0 || !p.hasStartTime())
				continue;
			// Each profile has four daily slots, and a slot counts when it is scheduled today and
			// has already started. For example, with slots at 8:00 and 13:00 and the time 12:00,
			// 8:00 wins. Because the test is strictly later, a tie goes to the earlier profile in
			// the list.
			for (int slot = 0; slot < 4; slot++) {
				int start = toSecondsOfDay(p.getHour(slot), p.getMinute(slot));
				if (p.isScheduled(weekDay(now), slot) && start <= nowSeconds && start > best) {
					best = start;
					result = new int[] { p.getId(), p.getHour(slot), p.getMinute(slot) };
				}
			}
		}
		return result;
	}

	/** Whether a connection profile may run while the time profile timedProfileId is the time result. */
	private boolean passesTimeFilter(Profile p, int timedProfileId) {
		// A profile without time filters is never held back.
		if (!p.hasTimeFilters())
			return true;
		Profile timed = getProfile(timedProfileId);
		// An unknown time result, such as -1, fails every filter.
		return timed != null && p.getTimeFilters().contains(timed.getName());
	}

	private static String unquote(String ssid) {
		// Drops the first and last characters when the name starts with a quote, so a quoted Home
		// becomes Home. Shorter or unquoted names pass through unchanged.
		return ssid != null && ssid.length() > 1 && ssid.startsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
	}

	/** The first enabled connection profile whose every set trigger matches the phone's state. */
	public int getConnectionProfile(int timedProfileId) {
		// These trigger values come from preferences kept up to date by other components. When a
		// value is missing, the defaults mean on battery, unplugged, no headset, not docked, a
		// full battery and no NFC tag.
		boolean power = prefs.getBoolean("ext_power", false);
		int plugged = prefs.getInt("pluggedtype", 0);
		boolean wired = prefs.getBoolean("wired_headset", false);
		String bt = prefs.getString("bt_headset", "");
		boolean car = prefs.getBoolean("car_docked", false);
		boolean desk = prefs.getBoolean("desk_docked", false);
		int battery = prefs.getInt("batt_level", 100);
		String nfc = prefs.getString("nfc_id", "");
		String ssid = null;
		try {
			WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			// A network id of -1 means not connected, so ssid stays null and Wi-Fi triggers fail.
			if (info != null && info.getNetworkId() != -1)
				ssid = unquote(info.getSSID());
		} catch (Exception e) {
		}
		// Profiles are tried in list order, so the first match wins and moving a profile up gives
		// it priority.
		for (Profile p : profiles) {
			if (!p.isEnabled() || p.getType() != 4 || !passesTimeFilter(p, timedProfileId))
				continue;
			boolean match = true;
			// match starts true, so a trigger in state 0 is ignored. The power switch assigns
			// rather than combines, which has the same effect because it runs first.
			switch (p.getPowerState()) {
			case 1: match = !power; break;
			case 2: match = power; break;
			case 3: match = power && plugged == android.os.BatteryManager.BATTERY_PLUGGED_AC; break;
			case 4: match = power && plugged == android.os.BatteryManager.BATTERY_PLUGGED_USB; break;
			}
			// A level under 100 requires being off power and at or below that level. For example,
			// level 30 matches at 25% unplugged but not at 25% while charging.
			if (p.getBatteryLevel() < 100)
				match &= !power && battery <= p.getBatteryLevel();
			switch (p.getHeadsetState()) {
			// An empty bt_headset means no Bluetooth headset is connected.
			case 1: match &= !wired && bt.equals(""); break;
			case 2: match &= !bt.equals(""); break;
			case 3: match &= wired; break;
			case 4: match &= wired || !bt.equals(""); break;
			}
			switch (p.getDockState()) {
			case 1: match &= !car && !desk; break;
			case 2: match &= desk; break;
			case 3: match &= car; break;
			case 4: match &= car || desk; break;
			}
			if (p.getWifiMode() == 1)
				match &= ssid != null;
			else if (p.getWifiMode() == 2)
				match &= ssid != null && p.getWifiSsids().contains(ssid);
			if (p.getBluetoothMode() == 1)
				match &= !bt.equals("");
			else if (p.getBluetoothMode() == 2)
				match &= p.getBluetoothAddresses().contains(bt);
			// An empty tag is no trigger. Otherwise the last seen tag id must equal it.
			if (!p.getNfcTag().equals(""))
				match &= p.getNfcTag().equals(nfc);
			if (match)
				return p.getId();
		}
		return -1;
	}

	private static boolean contains(Object text, String part) {
		// An empty part matches anything, even a missing field. Otherwise the test is a
		// case-insensitive substring, e.g. meet matches Team Meeting.
		return part.equals("") || text != null && text.toString().toLowerCase().contains(part.toLowerCase());
	}

	/**
	 * The first enabled agenda profile with a calendar event going on now that matches its
	 * calendars, availability, subject and place. The next start or end of today's events is set
	 * as the INTENT_AGENDA_EVENT alarm.
	 */
	public int getAgendaProfile(Boolean begin) {
		int found = -1;
		long now = System.currentTimeMillis();
		long next = Long.MAX_VALUE;
		boolean agenda = false;
		// Without an enabled agenda profile, calendars are not read and the agenda alarm is left
		// as it was.
		for (Profile p : profiles)
			agenda |= p.isEnabled() && p.getType() == 3;
		if (!agenda)
			return -1;
		// Events from both readers arrive in one list of Hashtables with string values.
		ArrayList events = CalendarReader.collectEvents(context, TouchDownCalendarReader.collectEvents(context, new ArrayList()));
		for (Object o : events) {
			Hashtable event = (Hashtable) o;
			long start = Long.parseLong((String) event.get("begin"));
			long end = Long.parseLong((String) event.get("end"));
			// next takes the soonest start of a future event or end of a running one, across all
			// events, even after a profile is found.
			if (start > now)
				next = Math.min(next, start);
			else if (end > now)
				next = Math.min(next, end);
			// Once a profile is found, later events only update next.
			if (found != -1 || start > now || end <= now)
				continue;
			for (Profile p : profiles) {
				if (!p.isEnabled() || p.getType() != 3)
					continue;
				if (p.hasCalendars() && !p.getCalendarIds().contains(Integer.valueOf((String) event.get("calendar_id"))))
					continue;
				// 0 busy, 1 available, 2 either; the event's availability is 0 busy, 1 free.
				String availability = (String) event.get("transparency");
				// Calendar state 2 accepts any event. Otherwise the state's digit must equal the
				// event's transparency string, e.g. state 0 matches 0.
				if (p.getCalendarState() != 2 && !String.valueOf(p.getCalendarState()).equals(availability))
					continue;
				if (contains(event.get("title"), p.getCalendarSubject()) && contains(event.get("eventlocation"), p.getCalendarLocation())) {
					found = p.getId();
					break;
				}
			}
		}
		Intent intent = receiverIntent("net.allenia.intent.action.INTENT_AGENDA_EVENT");
		PendingIntent sender = PendingIntent.getBroadcast(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The alarm is set one second past the change, so the event has already started or ended
		// when the recalculation runs. Request code 3 with FLAG_UPDATE_CURRENT replaces the
		// previous agenda alarm.
		if (next != Long.MAX_VALUE)
			alarms.set(AlarmManager.RTC_WAKEUP, next + 1000, sender);
		else
			alarms.cancel(sender);
		return found;
	}

	public boolean hasLocationProfiles() {
		for (Profile p : profiles)
			if (p.isEnabled() && p.getType() == 2)
				return true;
		return false;
	}

	/** The first enabled location profile that names the place. */
	private int locationProfile(String label, int timedProfileId) {
		for (Profile p : profiles)
			if (p.isEnabled() && p.getType() == 2 && p.getLocations().contains(label) && passesTimeFilter(p, timedProfileId))
				return p.getId();
		return -1;
	}

	/** The newest last known position of the location providers, or null. */
	private Location lastFix() {
		Location best = null;
		// Without location permission a SecurityException is thrown and caught, and the best fix
		// found so far, often null, is returned.
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : manager.getProviders(true)) {
				Location fix = manager.getLastKnownLocation(provider);
				// The newest fix by time wins, whatever its accuracy.
				if (fix != null && (best == null || fix.getTime() > best.getTime()))
					best = fix;
			}
		} catch (SecurityException e) {
		}
		return best;
	}

	/**
	 * The location profile for where the phone is. header is "T" and the place's name when a
	 * proximity alert says the phone entered it, "F" and the name when it left; without a name, the
	 * place is found from the Wi-Fi networks and cells the phone sees now, or from its last known
	 * position within a place's radius.
	 */
	public int getLocationProfile(int timedProfileId, String header) {
		if (header != null && header.length() > 1)
			return header.startsWith("T") ? locationProfile(header.substring(1), timedProfileId) : -1;
		LocationFingerprint here = new LocationFingerprint("");
		here.collectSignals(context);
		Location fix = lastFix();
		// A place matches on any shared BSSID, any shared cell id, or a fix inside its radius.
		for (LocationFingerprint place : locations) {
			boolean match = false;
			for (Object bssid : here.getBssids())
				match |= place.hasBssid((String) bssid);
			for (Object cell : here.getCellIds())
				match |= place.hasCellId((String) cell);
			double[] c = place.getCoordinates();
			// A radius of 0 or less turns off the position test for that place.
			if (fix != null && c[2] > 0) {
				float[] metres = new float[1];
				Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), c[0], c[1], metres);
				match |= metres[0] <= c[2];
			}
			if (match) {
				int id = locationProfile(place.getLabel(), timedProfileId);
				// A matching place that no profile names does not end the search, and later places
				// are still tried.
				if (id != -1)
					return id;
			}
		}
		return -1;
	}

	/** Time alarms are worked out again from the week slots at the next recalculation. */
	public void resetSchedules() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("last_profile", -1);
		EditorCompat.apply(editor);
	}

	/**
	 * Writes what the service listens for, worked out from the enabled connection and agenda
	 * profiles: listen_wifi, listen_battery with bat_cut_level, listen_power, listen_headset,
	 * listen_NFC, connservice and agendaservice, and starts the service when they need it.
	 */
	public void refreshProfiles(boolean force) {
		// Only enabled profiles count. A trigger that no profile uses leaves its flag false, and
		// the cut level stays 0.
		boolean wifi = false, battery = false, power = false, headset = false, nfc = false, conn = false, agenda = false;
		int cut = 0;
		for (Profile p : profiles) {
			if (!p.isEnabled())
				continue;
			agenda |= p.getType() == 3;
			if (p.getType() != 4)
				continue;
			conn = true;
			wifi |= p.getWifiMode() != 0;
			power |= p.getPowerState() != 0;
			headset |= p.getHeadsetState() != 0;
			nfc |= !p.getNfcTag().equals("");
			if (p.getBatteryLevel() < 100) {
				battery = true;
				// The highest threshold is kept, e.g. profiles at 20 and 35 give bat_cut_level 35.
				cut = Math.max(cut, p.getBatteryLevel());
			}
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("listen_wifi", wifi);
		editor.putBoolean("listen_battery", battery);
		editor.putInt("bat_cut_level", cut);
		editor.putBoolean("listen_power", power);
		editor.putBoolean("listen_headset", headset);
		editor.putBoolean("listen_NFC", nfc);
		editor.putBoolean("connservice", conn);
		editor.putBoolean("agendaservice", agenda);
		// apply updates the preferences in memory at once, so the service started below reads the
		// new flags.
		EditorCompat.apply(editor);
		// The service registers the receivers for these triggers.
		if (conn || agenda)
			context.startService(new Intent().setClassName(context, "net.allenia.phoneweaver.PhWeaverService"));
	}
}
