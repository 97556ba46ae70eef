package net.allenia.phoneweaver.logic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.allenia.phoneweaver.GenericReceiver;
import net.allenia.phoneweaver.util.CrashReporter;
import net.allenia.phoneweaver.util.EditorCompat;
import net.allenia.phoneweaver.util.Logger;
import net.allenia.phoneweaver.config.LicenseChecker;
import net.allenia.phoneweaver.notify.Notifier;

/**
 * Decides which profile has to be activated for an incoming action and hands it over to the HardwareManager activity.
 */
public class ProfileSwitcher {

	/** Context of the caller */
	private Context context;

	/** Shared preferences */
	private static SharedPreferences prefs;

	/** Editor for shared preferences */
	private SharedPreferences.Editor editor;

	/** Class that manages access to profile variables */
	private static ProfileManager profiles;

	/** Logging */
	private Logger logger;

	/** Profile Applier */
	private Notifier profileApplier;

	/** Time profile found for the current time */
	private int timedProfileId;
	private boolean bootSchedule, timeProfileType, manualSelected;
	private int [] manualTime;

	/** Variables for triggering calculation of profile */
	private boolean agendaRecalc, locRecalc, connRecalc, refreshed ;

	/**
	 * Constructor, to process auto update of profile
	 *
	 * @param contextOuterClass
	 */
	public ProfileSwitcher(Context contextOuterClass) {

		context = contextOuterClass;

		// Install our global exception handler
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(context));

		// Set main objects
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		editor = prefs.edit();
		profiles = new ProfileManager(context);
		logger = new Logger(context);
		profileApplier = new Notifier(context, logger, prefs, profiles);
	}

	/**
	 * Set the alarm to receive next event. Either next profile time or beginning of next day
	 *
	 * @param updateAlarm
	 */
	@SuppressWarnings("deprecation")
	private int scheduleTimeAlarm(boolean updateAlarm) {

		try {

			ArrayList<Profile> timeProfiles = profiles.getProfiles();
			int nextTimedAlarmId;
			String nextTime;

			if (!timeProfiles.isEmpty()) {

				// Sentinel one above the seconds in a day, so the first upcoming entry always
				// replaces it.
				int secondsToNext = 24 * 60 * 60 + 1;
				boolean dynamicAlarm = false;

				Calendar calendar = new GregorianCalendar();
				long now = System.currentTimeMillis();
				calendar.setTimeInMillis(now);
				int hh = calendar.get(Calendar.HOUR_OF_DAY);
				int mm = calendar.get(Calendar.MINUTE);
				int ss = calendar.get(Calendar.SECOND);

				int nowSeconds = profiles.toSecondsOfDay(hh, mm);

				// DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Subtracting 2 gives Monday=0
				// through Saturday=5 and Sunday=-1, which is remapped to 6, so the index is
				// Monday-based 0..6.
				int today = calendar.get(Calendar.DAY_OF_WEEK) - 2;
				if (today == -1)
					today = 6; // Correct sunday Day

				nextTimedAlarmId = -1;
				nextTime = "";

				// Search for time profile in each DOW, each time entry
				for (Profile profile : timeProfiles) {

					// Only consider enabled time profiles or profiles on hold
					if (profile.isEnabled() && (profile.getType() == 1 || profile.hasStartTime())) {

						for (int i = 0; i < 4; i++)
							if (profile.isScheduled(today, i)) {

								// If not time has not yet passed, do okay, if equal but minute not yet passed also okay.
								if ((profile.getHour(i) > hh) || ((profile.getHour(i) == hh) && (profile.getMinute(i) > mm))) {

									// Remaining seconds to start of this profile, if not positive keep the current best
									int t = profiles.toSecondsOfDay(profile.getHour(i), profile.getMinute(i)) - nowSeconds;

									if (t <= 0)
										t = secondsToNext;

									if (t < secondsToNext) {
										secondsToNext = t;
										nextTimedAlarmId = profile.getId();
										nextTime = Integer.toString(profile.getHour(i)) + ":" + Integer.toString(profile.getMinute(i));
										dynamicAlarm = true;
									}
								}

								// Forward scheduled profile at midnight
								if (updateAlarm) {
									if ((profile.getHour(i) == 0) && (profile.getMinute(i) == 0) && (hh == 0)
											&& (mm == 0)) {
										nextTimedAlarmId = profile.getId();
										dynamicAlarm = true;
										secondsToNext = 0;
										nextTime = "00:00";
									}
								}
							}
					}
				}

				// Set time profile alarm in AlarmManager
				Intent intent;
				intent = new Intent(context, GenericReceiver.class);
				intent.setAction("net.allenia.intent.action.INTENT_ACTIVATE_TIME_PROFILE");
				intent.putExtra("net.allenia.phoneweaver.ProfileID", nextTimedAlarmId);
				// Both alarms use request code 0 but stay separate PendingIntents because their
				// actions differ. FLAG_UPDATE_CURRENT replaces the stored ProfileID extra.
				PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmManager = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));

				if (dynamicAlarm) {

					// Substract current seconds, add a 10 seconds of margin.
					long nextEvent = now - ss * 1000 + (secondsToNext + 10) * 1000;

					// From API 19, set() is inexact and may be batched; setExact keeps the switch
					// at the profile's minute.
					if (android.os.Build.VERSION.SDK_INT >= 19) {
						alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextEvent, sender);
					} else {
						alarmManager.set(AlarmManager.RTC_WAKEUP, nextEvent, sender);
					}

					logger.log("Next Time profile will run at " + nextTime + ". ID:" + Integer.toString(nextTimedAlarmId));
				} else {
					// cancel matches on action and component, not extras, so any pending time
					// alarm is removed.
					alarmManager.cancel(sender);
					logger.log("No more time profiles today.");
				}

				// Set midnight alarm in AlarmManager
				int secondsTillMidnight = 24 * 60 * 60 - (nowSeconds + ss) + 2; // 2 seconds margin
				long nowTime = now + secondsTillMidnight * 1000;
				intent = new Intent(context, GenericReceiver.class);
				intent.setAction("net.allenia.intent.action.INTENT_DAILY_SCHEDULE");
				sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.set(AlarmManager.RTC_WAKEUP, nowTime, sender);
			} else
				nextTimedAlarmId = -1;

			return nextTimedAlarmId;

		} catch (Exception e) {
			logger.log("ERROR 903:" + e.getMessage());
			return -1;
		}
	}

	/**
	 * Calculate the best profile based on priorities: Agenda - Conn - Manual timer - Loc - Time
	 */
	private int calculateAutomaticProfile() {

		// -1 means no profile, and is also returned when the outer block throws. This method reads
		// timedProfileId, so the caller must set it with findTimeProfile beforehand.
		int selectProfileId = -1;

		try {
			int autoProfileId = -1;
			boolean exactAlarms = profiles.hasExactAlarms();

			// This calculation reschedules the time alarm itself only without exact alarms.
			if (!exactAlarms)
				scheduleTimeAlarm(false);

			// Get running profile
			int runningProfileId = prefs.getInt("running_profile", -1);
			int runningType;

			// Get type of current profile
			if (runningProfileId != -1) {
				runningType = -1;
				Profile running = profiles.getProfile(runningProfileId);
				if (running != null)
					runningType = running.getType();
			} else
				runningType = -1;

			// Check Agenda profile
			try {
				// Each source is skipped when the triggering action has already evaluated it, so a
				// source that just gave no usable result is not picked again.
				if (!agendaRecalc) {
				    Boolean begin = false;
					autoProfileId = profiles.getAgendaProfile(begin);
					if (autoProfileId != -1) {
						// Types are 0 manual, 1 time, 2 location, 3 agenda and 4 connection. An
						// agenda profile without override is kept only over a running time,
						// location or agenda profile. With no running profile (runningType -1) it is
						// dropped too.
						if (profiles.getProfile(autoProfileId).canOverride() || runningType == 1 || runningType == 2 || runningType == 3) {

						} else {
							autoProfileId = -1;
							logger.log("Agenda profile dropped because can't override");
						}
					}
				} else {
					autoProfileId = -1;
				}
			} catch (Exception e) {
				logger.log("ERROR 902-1:" + e.getMessage());
			}

			// Check Connection profile
			try {
				if (!connRecalc && autoProfileId == -1) {
					autoProfileId = profiles.getConnectionProfile(timedProfileId);
					if (autoProfileId != -1) {
						// A connection profile without override is kept only over a running time,
						// location or connection profile.
						if (profiles.getProfile(autoProfileId).canOverride() || runningType == 1 || runningType == 2 || runningType == 4) {

						} else {
							autoProfileId = -1;
							logger.log("Connection profile dropped because can't override");
						}
					}
					// last_conn records the latest connection result. onIntentAction compares
					// against it to drop repeated triggers.
					if (autoProfileId >= 0) {
						editor.putInt("last_conn", autoProfileId);
						EditorCompat.apply(editor);
					} else {
						if (prefs.getInt("last_conn", -1) != -1) {
							editor.putInt("last_conn", -1);
							EditorCompat.apply(editor);
						}
					}
				}
			} catch (Exception e) {
				logger.log("ERROR 902-2:" + e.getMessage());
			}

			// Check Manual profile
			try {
				if (autoProfileId == -1) {
					manualTime = profiles.getManualTime();
					// manualTime[0] holds the manual timer profile id. The array stays in the
					// field and is later sent as the MAN_TIME extra.
					autoProfileId = manualTime[0];
					if (autoProfileId != -1) {
						if (profiles.getProfile(autoProfileId).canOverride() || runningType == 1 || runningType == 2) {

						} else {
							// A manual timer profile on hold survives even without override.
							if (!profiles.getProfile(autoProfileId).hasStartTime()) {
								autoProfileId = -1;
								logger.log("Manual timed profile dropped because can't override");
							}
						}
					}
				}
			} catch (Exception e) {
				logger.log("ERROR 902-5:" + e.getMessage());
			}

			// Check Location profile
			if (!locRecalc && autoProfileId == -1)
				try {
					if (profiles.hasLocationProfiles()) {
						if (autoProfileId == -1) {
							autoProfileId = profiles.getLocationProfile(timedProfileId, "");
							if (autoProfileId >= 0) {
								editor.putInt("last_loc", autoProfileId);
								EditorCompat.apply(editor);
							} else {
								if (prefs.getInt("last_loc", -1) != -1) {
									editor.putInt("last_loc", -1);
									EditorCompat.apply(editor);
								}
							}
						}
					}
				} catch (Exception e) {
					logger.log("ERROR 902-3:" + e.getMessage());
				}

			// Check Timed profile
			if (!refreshed)
				profiles.refreshProfiles(false);

			try {
				if (exactAlarms) {
					// With exact alarms, last_profile stands in for the time result unless a
					// manual profile runs with profile_timed off. && binds before ||, so the right
					// side reads (runningType == 0 && profile_timed). profile_timed defaults to true
					// here but to false in onIntentAction.
					if ((autoProfileId == -1)
							&& ((runningType != 0) || (runningType == 0) && (prefs.getBoolean("profile_timed", true)))) {
						autoProfileId = prefs.getInt("last_profile", -1);
					}
				}
			} catch (Exception e) {
				logger.log("ERROR 902-4:" + e.getMessage());
			}

			// If a timed profile got selected, set it
			if (autoProfileId == -1)
				autoProfileId = timedProfileId;

			// Is there a manual profile active that changes the current
			// coming from time alarm (no exact mode), change current
			if ((autoProfileId == -1) && (runningType == 0) && (prefs.getBoolean("profile_timed", true))) {

				Profile currProfile = profiles.getProfile(prefs.getInt("last_profile", -1));
				if ((currProfile != null) && (currProfile.getType() == 0) && (!currProfile.hasStartTime()))
					autoProfileId = currProfile.getId();
			}
			logger.log("Automatic profile calculation result ID:" + Integer.toString(autoProfileId));
			selectProfileId = autoProfileId;

		} catch (Exception e) {
			logger.log("ERROR 902:" + e.getMessage());
		}

		return selectProfileId;
	}

	/**
	 * Get the Id of the profiles to select according to time. Gets selected always, even from auto profiles.
	 *
	 * @return id of the profile to be selected
	 */
	public int findTimeProfile() {

		try {

			ArrayList<Profile> timeProfiles = profiles.getProfiles();

			int timedAlarmId = -1;

			if (!timeProfiles.isEmpty()) {

				// Sentinel above any elapsed distance in a day. t == 0, an entry starting this
				// minute, is accepted.
				int secondsSinceStart = 24 * 60 * 60 + 1;
				boolean timeProfileInTime = false;

				// Get current day and time
				Calendar calendar = new GregorianCalendar();
				Date dt = new Date();
				calendar.setTime(dt);

				// Get seconds from midnight for running check
				int nowSeconds = profiles.toSecondsOfDay(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

				// Calculate current day of the week
				int today = calendar.get(Calendar.DAY_OF_WEEK) - 2;
				if (today == -1)
					today = 6; // Correct sunday Day
				// Monday (0) wraps to Sunday (6).
				int yesterdayDay = today - 1;
				if (yesterdayDay < 0)
					yesterdayDay = 6;

				// Search for time profile in each DOW, each time entry
				for (Profile profile : timeProfiles) {

					// Only consider enabled and time (not agenda) profiles
					if (profile.isEnabled() && (profile.getType() == 1)) {

						// Search for the one that has already passed since the highest time
						// of the day. Check only today
						for (int i = 0; i < 4; i++) {
							if (profile.isScheduled(today, i))
								if ((profile.getHour(i) < calendar.get(Calendar.HOUR_OF_DAY))
										|| ((profile.getHour(i) == calendar.get(Calendar.HOUR_OF_DAY)) && (profile
												.getMinute(i) <= calendar.get(Calendar.MINUTE)))) {

									// Elapsed seconds since start of this profile, if negative keep the current best
									int t = nowSeconds - profiles.toSecondsOfDay(profile.getHour(i), profile.getMinute(i));

									if (t < 0)
										t = secondsSinceStart;

									// If time is in the past
									if (t < secondsSinceStart) {
										secondsSinceStart = t;
										timedAlarmId = profile.getId();
										timeProfileInTime = true;
									}
								}
						}
					}
				}

				// If no entry has started today, fall back to yesterday's entries whose time of
				// day is later than now, keeping the largest distance. At 08:00 with yesterday
				// entries at 22:00 and 10:00, t is 14h against 2h, so 22:00 wins. A yesterday
				// entry at 07:00 is never considered; if it is the only one, -1 is returned.
				if (!timeProfileInTime) {

					int secondsFromStart = 0;

					for (Profile profile : timeProfiles) {

						// Only consider enabled and time (not agenda) profiles
						if (profile.isEnabled() && (profile.getType() == 1)) {

							// Search yesterday's entries that are later than the current time of the day
							for (int i = 0; i < 4; i++) {
								if (profile.isScheduled(yesterdayDay, i))
									if ((profile.getHour(i) > calendar.get(Calendar.HOUR_OF_DAY))
											|| ((profile.getHour(i) == calendar.get(Calendar.HOUR_OF_DAY)) && (profile
													.getMinute(i) > calendar.get(Calendar.MINUTE)))) {

										// Keep the entry with the maximum distance from now
										int t = profiles.toSecondsOfDay(profile.getHour(i), profile.getMinute(i)) - nowSeconds;

										if (t <= 0)
											t = secondsFromStart;

										if (t > secondsFromStart) {
											secondsFromStart = t;
											timedAlarmId = profile.getId();
										}
									}
							}
						}
					}
				}
			} else
				timedAlarmId = -1;

			// -1 when there are no profiles, nothing matched, or an exception occurred.
			return timedAlarmId;

		} catch (Exception e) {
			logger.log("ERROR 904:" + e.getMessage());
			return -1;
		}
	}

	/**
	 * Gets the passed current profile and adjust time for timed profile
	 *
	 * @param profileInput
	 *            Profile to adjust
	 * @return Modified profile
	 */
	public Profile applyTimeOverlay(Profile profileInput) {

		try {
			// This also refreshes the timedProfileId field that calculateAutomaticProfile reads.
			// With no time profile, or on error, the input comes back as given.
			timedProfileId = findTimeProfile();
			if (timedProfileId != -1)	{
			
				Profile timeProfile = profiles.getProfile(timedProfileId);
				profileInput = profileInput.mergeInto(timeProfile, new Profile(profileInput.getName(), profileInput.getType()));
			}
		} catch (Exception e) {
			logger.log("ERROR 906:" + e.getMessage());
		}
		return profileInput;
	}

	/**
	 * Processes which profile should be activated based on the action that launched the event.
	 *
	 * @param action
	 * @param source
	 * @param profileId
	 * @param header
	 */
	@SuppressWarnings("deprecation")
	public void onIntentAction(String action, String source, int profileId, String header) {

		// Selection values: -1 means none, -2 means calculate automatically, and -3 means keep the
		// current profile and change nothing.
		int selectedProfileId, runningProfileId, runningProfileType;
		boolean profileLocked;
		boolean timeProfilesEnabled;
		Profile runningProfile = null;
		boolean timeUpdate = false;
		boolean automaticCalc = false;
		profiles.getProfiles();

		// Log calling process
		if (prefs.getBoolean("log_mode", false)) {

			// If the lookup fails, this empty PackageInfo has null signatures and versionName, so
			// the log shows null and no hash.
			PackageInfo signatureInfo = new PackageInfo();
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
						PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
				signatureInfo = packageInfo;
			} catch (PackageManager.NameNotFoundException e) {
			}

			String storeName;
			if (context.getPackageName().contains("store"))
				storeName = "St";
			else
				storeName = "";

			String signatureHash;
			Signature[] sigs = signatureInfo.signatures;
			if (sigs != null)
				signatureHash = Integer.toString(sigs[0].hashCode());
			else
				signatureHash = "";

			logger.log("BEGIN ******" + signatureInfo.versionName + storeName + " " + Build.VERSION.SDK + signatureHash);
		}

		// Get running profile details
		runningProfileId = prefs.getInt("running_profile", -1);
		// The running id is valid only in 0..count-1. Anything else is treated as no running
		// profile, with the lock and time flags off.
		if ((runningProfileId < profiles.getProfileCount()) && (runningProfileId >= 0)) {
			profileLocked = prefs.getBoolean("profile_locked", false);
			timeProfilesEnabled = prefs.getBoolean("profile_timed", false);
			runningProfile = profiles.getProfile(runningProfileId);
		} else {
			profileLocked = false;
			timeProfilesEnabled = false;
			runningProfileId = -1;
			runningProfile = null;
		}

		logger.log("Action :" + action);
		selectedProfileId = -1;
		manualSelected = false;
		Boolean begin = false;
		boolean previousManualSelection = prefs.getBoolean("manual_selected", false);
		agendaRecalc = false;
		connRecalc = false;
		locRecalc = false;
		refreshed = false;

		/** Activation by Intent (INTENT_ACTIVATE_PROFILE) **/
		if (action.contains("net.allenia.intent.action.INTENT_ACTIVATE_PROFILE")) {

			// If indicated as specific id
			if (profileId != -1) {

				selectedProfileId = profileId;

				// If not ID then from active profile request
			} else {

				selectedProfileId = -2; // Do a recalc in a second
			}

			logger.log("Launched from " + source);

			if (source.equals("Source MANUAL PROFILE") || source.equals("Source LOCK/TIMER PROFILE"))
				manualSelected = true;

			if (source.equals("Source MANUAL AUTO PROFILE") || source.equals("Source EDIT PROFILES EXIT")
					|| source.equals("Source PROFILES RESTORED")) {
				profiles.refreshProfiles(true);
				refreshed = true;
			}

			if (selectedProfileId != -2) {
				Profile selectedProfile = profiles.getProfile(selectedProfileId);

				// If is reported a static profile that is timed, check if still in
				boolean timedProfileInTime = selectedProfile != null && selectedProfile.isTimed();
				// A timed profile whose timer reads 0:00 has run out, so nothing is activated
				// (-1).
				if (timedProfileInTime)
					timedProfileInTime = (selectedProfile.getTimerHours() == 0) && (selectedProfile.getTimerMinutes() == 0);
				if (timedProfileInTime)
					selectedProfileId = -1;
			} else {
				// An explicit recalculation clears the manual and lock state, so the lock check
				// below does not stop it.
				editor.putBoolean("manual_selected", false);
				editor.putBoolean("profile_locked", false);
				profileLocked = false;
				EditorCompat.apply(editor);
			}
		}

		/** Avoid processing if lock mode (INTENT_ACTIVATE_PROFILE with no ID) **/
		if ((profileLocked) && (selectedProfileId != -2))
			logger.log("Current profile locked. No further processing.");
		else {

			// Check time to see if we should activate timed profiles from lower priority ones
			timedProfileId = findTimeProfile();

			/** Activation by Connection (INTENT_ACTIVATE_CONN_PROFILE) Always recalculate to set next one **/
			if ("net.allenia.intent.action.INTENT_ACTIVATE_CONN_PROFILE".equals(action)) {

				logger.log("CONN selection started");

				// Get the Id of the profiles to check, based on the name of connected/disconnected device
				selectedProfileId = profiles.getConnectionProfile(timedProfileId);
				if (selectedProfileId == -1) {
					editor.putInt("last_conn", -1);
					EditorCompat.apply(editor);
				}
				connRecalc = true;
				logger.log("CONN profile selected: " + Integer.toString(selectedProfileId));

				if (runningProfileId != -1) {

					// If the same connection profile is already running, the trigger is dropped.
					// With a manual profile active, a result equal to last_conn is dropped, so
					// only a new connection result goes on.
					if (selectedProfileId != -1) {

						// CONN Type
						if (profiles.getProfile(runningProfileId).getType()==4) {
							if (runningProfileId == selectedProfileId) {
								selectedProfileId = -3;
								logger.log("CONN trigger droped, already active");
							}
						} else {
							if (previousManualSelection) {
								if (selectedProfileId == prefs.getInt("last_conn", -1)) {
									selectedProfileId = -3;
									logger.log("CONN trigger droped, manual active, same previous conn selected");
								}
							}
						}
					} else {
						// With no connection match, recalculate only if the running profile came
						// from a connection; otherwise keep it.
						if (previousManualSelection) {
							selectedProfileId = -3;
							logger.log("CONN trigger droped, manual active, no conn selected");
						} else {
							if (profiles.getProfile(runningProfileId).getType()==4) {
								selectedProfileId = -2;
							} else
								 {
								selectedProfileId = -3;
								logger.log("CONN trigger droped, automatic already active");
							}
						}
					}
				} else {
					// With no running profile, an empty result still forces a recalculation.
					if (selectedProfileId == -1) {
						selectedProfileId = -2;
					}
				}

				if (selectedProfileId >= 0) {
					editor.putInt("last_conn", selectedProfileId);
					EditorCompat.apply(editor);
				}
			}

			/** Activation by Agenda (INTENT_ACTIVATE_AGENDA_PROFILE, INTENT_AGENDA_REFRESH) **/
			if ("net.allenia.intent.action.INTENT_ACTIVATE_AGENDA_PROFILE".equals(action)
					|| "net.allenia.intent.action.INTENT_AGENDA_REFRESH".equals(action)) {

				// If activation by refresh, force recalculation to get next agenda profile
				begin = false;
				selectedProfileId = profiles.getAgendaProfile(begin);
				agendaRecalc = true;
				logger.log("  Recalculate agenda Pr " + selectedProfileId + " Is Begin " + begin
						+ " Previous manual " + previousManualSelection);

				if (runningProfileId != -1) {

					if (selectedProfileId != -1) {

						if (previousManualSelection) {
							// begin is still false here, because a callee cannot reassign the
							// caller's Boolean. So with a manual selection active, every agenda
							// result is dropped.
							if (!begin)
								selectedProfileId = -3; // Not refresh manual with same
						} else {

							// Agenda Type
							if ((profiles.getProfile(runningProfileId).getType()==3)) {
								if (runningProfileId == selectedProfileId)
									selectedProfileId = -3;
							}
						}
					} else {

						if (previousManualSelection) {
							selectedProfileId = -3;
						} else {
							if (profiles.getProfile(runningProfileId).getType()==3) {
								selectedProfileId = -2; // No profile selected and running had prio. Will calc next profile
							} else
								selectedProfileId = -3;
						}
					}
				} else {
					if (selectedProfileId == -1) {
						selectedProfileId = -2;
					}
				}

			}

			/** Activation by Location (INTENT_ACTIVATE_LOCATION_PROFILE) Recalculate always, might be cancelled **/
			boolean locationTrigger = false;
			if ("net.allenia.intent.action.INTENT_ACTIVATE_LOCATION_PROFILE".equals(action)) {
				locationTrigger = true;

				// Get the id of the profiles to check based on the network Ids, different between loc types
				selectedProfileId = profiles.getLocationProfile(timedProfileId, header);
				int lastLocProfileID = prefs.getInt("last_loc", -1);
				if (selectedProfileId == -1) {
					editor.putInt("last_loc", -1);
					EditorCompat.apply(editor);
				}
				runningProfileType = runningProfileId != -1 ? profiles.getProfile(runningProfileId).getType() : -1;
				locRecalc = true;
				logger.log("  Recalculate Location Pr " + selectedProfileId + " iRunningProfileID "
						+ runningProfileId + " Previous manual " + previousManualSelection + " lastLocProfileID "
						+ lastLocProfileID);

				if (runningProfileId != -1) {

					if (selectedProfileId != -1) {

						if (profiles.getProfile(runningProfileId).getType()==2) {
							if (runningProfileId == selectedProfileId)
								selectedProfileId = -3; // Not same location refresh
						} else {
							// While a manual, agenda, connection or on-hold profile runs, a
							// location result equal to last_loc is dropped. A different result
							// still goes on to the override checks.
							if ((previousManualSelection) || (runningProfileType == 3) || (runningProfileType == 4)
									|| (profiles.getProfile(runningProfileId).hasStartTime())) {
								if (selectedProfileId == lastLocProfileID) {
									selectedProfileId = -3;
									logger.log("  LOC trigger droped, higher priority profile active, same previous loc selected");
								}
							}
						}
					} else {

						if (previousManualSelection) {
							selectedProfileId = -3;
							logger.log("  LOC trigger droped, manual active, no loc selected");
						} else {
							// With no location match, recalculate only if a location profile was
							// running; otherwise the value stays -1 and nothing changes.
							if (runningProfileType == 2) {
								selectedProfileId = -2; // No profile selected and running had prio. Will calc next profile
							}
						}
					}
				} else {
					if (selectedProfileId == -1) {
						selectedProfileId = -2;
					}
				}

				if (selectedProfileId >= 0) {
					editor.putInt("last_loc", selectedProfileId);
					EditorCompat.apply(editor);
				}
			}

			bootSchedule = false;

			/** Daily schedule (INTENT_DAILY_SCHEDULE) to RECALC **/
			if ("net.allenia.intent.action.INTENT_DAILY_SCHEDULE".equals(action))
				selectedProfileId = -3;

			/** Boot profile, mark to do update even if different **/
			if ("net.allenia.intent.action.INTENT_BOOT_SCHEDULE".equals(action)) {
				selectedProfileId = -2;
				bootSchedule = true;
			}

			/** Timed profile (INTENT_ACTIVATE_TIME_PROFILE) usually will start time profile even if diff **/
			if ("net.allenia.intent.action.INTENT_ACTIVATE_TIME_PROFILE".equals(action)) {

				// -1 from the alarm means no upcoming profile, so it becomes a recalculation.
				// timeProfileType marks a concrete time profile id for HardwareManager.
				if (profileId == -1)
					profileId = -2; // Recalc in one second

				timeProfileType = false;
				if (profileId != -2)
					timeProfileType = true;

				manualTime = new int[3];
				manualTime[0] = profileId;
				manualTime[1] = 0;
				manualTime[2] = 0;

				selectedProfileId = profileId;
			}

			logger.log("Selected activate profile ID:" + Integer.toString(selectedProfileId));

			// Expiry verification
			LicenseChecker lChecker = new LicenseChecker();
			boolean expiredVersion = false;
			Boolean storePackage = context.getPackageName().contains("store");
			expiredVersion = lChecker.isUnlicensed(context, false);

			if (expiredVersion) {
				selectedProfileId = -3;
				logger.log("PhoneWeaver expired. Not switching profile");
				profileApplier.update(null, true);

				// Unlock widgets
				Intent iw = new Intent("net.allenia.intent.action.INTENT_UPDATE_WIDGET");
				context.sendBroadcast(iw);
			}

			// On a store build with the non-store package also installed, nothing is switched. 128
			// is PackageManager.GET_META_DATA, and only the NameNotFoundException outcome matters.
			if (storePackage && !expiredVersion) {

				// Non-store package also installed
				try {
					context.getPackageManager().getPackageInfo("net.allenia.phoneweaver", 128);
					selectedProfileId = -3;
					logger.log("PhoneWeaver duplicated. Not switching profile");
					profileApplier.update(null, true);

					// Unlock widgets
					Intent iw = new Intent("net.allenia.intent.action.INTENT_UPDATE_WIDGET");
					context.sendBroadcast(iw);
				} catch (PackageManager.NameNotFoundException e) {
				}
			}

			// Only allow selection if exists
			if (selectedProfileId >= 0) {
				// A non-negative id must resolve to a profile; otherwise nothing is switched.
				if (profiles.getProfile(selectedProfileId) == null)
					selectedProfileId = -3;
			}

			// If no recalculations required, get the calculation sorted as if last event changed
			if ((selectedProfileId == -3) && !agendaRecalc && !connRecalc && !locRecalc && !expiredVersion) {

				scheduleTimeAlarm(true);
				editor.putBoolean("agenda_refresh", false);
				editor.commit();
				profiles.refreshProfiles(true);
				refreshed = true;
				profiles.getAgendaProfile(false);
			}

			/** Calculation of Automatic Profiles at boot **/
			if (bootSchedule) {

				editor.putInt("net.allenia.phoneweaver.PREFERENCE_LOCK_SCREEN", 2);

				logger.log("Processing boot initialization...");
				profiles.resetSchedules();
				// The result is discarded; the call runs for its side effects: the time alarm when
				// not exact, and last_conn and last_loc.
				calculateAutomaticProfile();
				editor.putBoolean("agenda_refresh", false);
				editor.commit();
				profiles.refreshProfiles(true);
				refreshed = true;
				profiles.getAgendaProfile(false);

				// A lock that survives a reboot becomes a manual selection of the running profile,
				// so that profile is reactivated and later triggers treat it as manual.
				if (profileLocked) {
					logger.log("Processing boot Relock of current profile...");

					// Relock not automatic profiles
					editor.putBoolean("profile_locked", false);
					if (runningProfileId != -1) {

						// Set profile as manual
						profiles.getProfile(runningProfileId).setLocked(true);
						profileLocked = false;
						manualSelected = true;
						editor.putBoolean("manual_selected", manualSelected);
						selectedProfileId = runningProfileId;
					} else
						profileLocked = false;
				}
				editor.putString("bt_headset", "");
				EditorCompat.apply(editor);

				// Set scheduling for automatic profile in one minute
				long nowTime = SystemClock.elapsedRealtime() + 60000;
				Intent intent = new Intent(context, GenericReceiver.class);
				intent.setAction("net.allenia.intent.action.INTENT_ACTIVATE_AUTO_PROFILE");
				intent.putExtra("net.allenia.phoneweaver.ProfileID", -2);
				PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
						PendingIntent.FLAG_ONE_SHOT);
				AlarmManager alarmManager = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
				if (android.os.Build.VERSION.SDK_INT >= 19) {
					alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, nowTime, sender);
				} else {
					alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nowTime, sender);
				}
				logger.log("Programmed Auto profile for after-booting in 2 minute");
			}

			// Let current profile to continue if profileLocked
			if (profileLocked) {
				logger.log("Current profile locked. Not triggering new profile");
				selectedProfileId = -3;
			}

			// Automatic calculation needed, select based on priority
			if (selectedProfileId == -2) {
				selectedProfileId = calculateAutomaticProfile();
				automaticCalc = true;
			} else {

				// A running profile with time filters lets a time trigger through without the
				// override checks.
				timeUpdate = (runningProfile != null && runningProfile.hasTimeFilters() && "net.allenia.intent.action.INTENT_ACTIVATE_TIME_PROFILE".equals(action));

				// Activate indicated profile
				if ((selectedProfileId != -1) && (selectedProfileId != -3) && (!manualSelected) && (!timeUpdate)) {
					Profile nextProfile = profiles.getProfile(selectedProfileId);
					int nextProfileType = nextProfile.getType();

					int runningType = -1;
					boolean runningOnHold = false;
					if (runningProfile != null) {
						runningType = runningProfile.getType();
						if  (runningType==0)
							runningOnHold = runningProfile.hasStartTime();
					}

					// Override old profile?
					boolean overrideLevel = nextProfile.canOverride();

					switch (nextProfileType) {

					case 0: // Manual
						if (nextProfile.hasStartTime()) {
							if (!overrideLevel) {
								// && binds before ||, so the last term is a running manual profile
								// that is not on hold.
								if ((runningType == 3) || (runningType == 4) || (runningType == 0) && (!runningOnHold)) {
									selectedProfileId = -3;
									logger.log("Manual/Time profile cannot override. Not triggering.");
								}
							}
						}
						break;

					case 1: // Time
						if (!overrideLevel)
							if ((runningType == 3) || (runningType == 4) || (runningType == 0) || (runningType == 2)) {
								selectedProfileId = -3;
								// The blocked time profile still gets the next time alarm
								// scheduled.
								scheduleTimeAlarm(false);
								logger.log("Time profile cannot override. Not triggering.");
							}
						break;

					case 2: // Loc
						if (!overrideLevel)
							if ((runningType == 3) || (runningType == 4) || (runningType == 0)) {
								selectedProfileId = -3;
								logger.log("Location profile cannot override. Not triggering.");
							}
						break;

					case 3: // Agenda
						if (!overrideLevel)
							if ((runningType == 4) || (runningType == 0)) {
								selectedProfileId = -3;
								logger.log("Agenda profile cannot override. Not triggering.");
							}
						break;

					case 4: // Connection
						if (!overrideLevel) {
							if ((runningType == 3) || (runningType == 0)) {
								selectedProfileId = -3;
								logger.log("Connection profile cannot override. Not triggering.");
							}
						}
						break;
					}
				}
			}

			// Same running profile selected with time profiles enabled
			if (runningProfileId == selectedProfileId)
				if (timeProfilesEnabled)
					profiles.resetSchedules();

			// Same profile selected from location, no need to change
			if (locationTrigger)
				if (runningProfileId == selectedProfileId)
					selectedProfileId = -3;

			// Selection of profile is manual, store it as running for next re selections
			if (manualSelected || (!manualSelected) && (selectedProfileId != -3) && (selectedProfileId != -1)) {
				editor.putBoolean("manual_selected", manualSelected);
				EditorCompat.apply(editor);
				logger.log("Manual profile flag- Current: " + manualSelected + " Previous : "
						+ previousManualSelection + " New Prof ID: " + selectedProfileId);
			}

			/** If a profile got selected, programme next alarm and activate it **/
			if ((selectedProfileId != -3) && (selectedProfileId != -1)) {

				// Activate profile through hardware manager
				Profile nextProfile = profiles.getProfile(selectedProfileId);
				if (nextProfile != null) {
					// Time and manual profiles schedule the next time alarm here, unless the
					// selection came from automatic calculation.
					if ((nextProfile.getType() == 1) || (nextProfile.getType() == 0))
						if (!automaticCalc)
							scheduleTimeAlarm(false);

					Intent intent = new Intent(context, HardwareManager.class);
					intent.setAction("net.allenia.intent.action.INTENT_ACTIVATE_PROFILE");
					intent.putExtra("net.allenia.phoneweaver.ProfileID", selectedProfileId);
					// timeProfileType and manualTime are set only by some actions. Otherwise they
					// carry values from an earlier call on this instance.
					intent.putExtra("net.allenia.phoneweaver.ProfileTypeTime", timeProfileType);
					intent.putExtra("net.allenia.phoneweaver.ProfileTypeManual", manualSelected);
					intent.putExtra("net.allenia.phoneweaver.BOOT_SCHEDULE", bootSchedule);
					intent.putExtra("net.allenia.phoneweaver.MAN_TIME", manualTime);
					// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
					// context.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					context.startActivity(intent);
				}

				// At boot with no profile change, apply the running one again
			} else if ((bootSchedule) && (runningProfile != null)) {
				// At boot with no new selection, re-apply the running profile with the current
				// expiry state.
				profileApplier.update(runningProfile, expiredVersion);
			}
		}
	}
}
