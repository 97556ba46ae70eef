/*
 * Draws the wide widget: the running profile's name, a padlock, a timed profile's end time, five
 * profile icon slots, an auto-profile button and five slot buttons. Like the single widget, it
 * reloads the profiles and reads running_profile, profile_locked and profile_timed from default
 * shared preferences on every update, and the custom update broadcast refreshes all instances of
 * this provider. Slot icons come from the visible, enabled profiles in list order, while the slot
 * buttons' targets come from ProfileManager.getSlotProfile, so the two are worked out separately.
 * Auto taps go as a broadcast to GenericReceiver; slot taps start the Hardware activity with the
 * slot's profile id.
 */
package net.allenia.phoneweaver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import net.allenia.phoneweaver.config.ConfigStatus;

import java.util.ArrayList;
import java.util.Date;

/* Implementation of App Widget functionality. */
public class PhWidget4 extends AppWidgetProvider {
	
	/**
	 * These fields are reassigned at the start of each onUpdate and only read within that call.
	 */
	private SharedPreferences prefs;
	private int runningProfile;
	private boolean profileLocked;
	private ProfileManager profileManager;
	
	@Override
    public void onEnabled(Context context) {	
	    super.onEnabled(context);
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
	     // The ids are looked up for PhWidget4 only, so this broadcast refreshes the wide
	     // instances and the single widget handles its own copy.
	     if ("net.allenia.intent.action.INTENT_UPDATE_WIDGET".equals(intent.getAction())) {
	        AppWidgetManager manager = AppWidgetManager.getInstance(context);
	        ComponentName thisWidget = new ComponentName(context, PhWidget4.class);
	        int[] allWidgetIds = manager.getAppWidgetIds(thisWidget);
	        this.onUpdate(context, manager, allWidgetIds);
	    }
	    else {
	        // otherwise pass the intent along
	        super.onReceive(context, intent);
	    }
 	}
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	final int N = appWidgetIds.length;
    	
    	// load the shared preferences and profile manager
    	this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	this.profileManager = new ProfileManager(context);
		// The returned list is kept because the slot icons below walk it in order.
		ArrayList<Profile> profileList = this.profileManager.loadProfiles();
    	
    	// get the running profile
    	this.runningProfile = this.prefs.getInt("running_profile", -1);
    	// An index outside 0..count-1, including the -1 default, means no running profile, and the
    	// lock flag is then forced off.
    	if (this.runningProfile < ProfileManager.getProfileCount() && this.runningProfile >= 0) {
    		this.profileLocked = this.prefs.getBoolean("profile_locked", false);
    	} else {
			this.runningProfile = -1;
			this.profileLocked = false;
		}
    	
    	Profile selectedProfile = ProfileManager.getProfile(this.runningProfile);
		boolean privacyMode = prefs.getBoolean(context.getString(ResString.pref_privacy_mode), false);
		// For packages whose name contains "store", a ConfigStatus status above zero cancels
		// privacy mode.
		if (privacyMode) {
			if (context.getPackageName().contains("store")) {
				ConfigStatus cstatus = new ConfigStatus();
				if (cstatus.getStatus(context) > 0) {
					privacyMode = false;
				}
			}
		}

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            // Get the layout for the App Widget and attach an on-click listener to the button
            RemoteViews views = new RemoteViews(context.getPackageName(), LayoutRes.widget4);
			if (this.runningProfile != -1) {
				// update the padlock
				if (this.profileLocked) {
					// The wide layout uses its own wide padlock drawable.
					views.setImageViewResource(IdRes.widget4_lock, DrawableRes.lock_wide);
				} else {
					views.setImageViewResource(IdRes.widget4_lock, DrawableRes.blank);
				}
				// update profile name
				if (privacyMode) {
					// In privacy mode the timer text and its icon are also blanked, so neither the
					// name nor the end time is visible.
					views.setTextViewText(IdRes.widget4_name, context.getString(ResString.privacy_label_wide));
					// blank out the timer and its icon
					views.setTextViewText(IdRes.widget4_timer, "");
					views.setImageViewResource(IdRes.widget4_timer_icon, DrawableRes.blank);
				} else {
					views.setTextViewText(IdRes.widget4_name, selectedProfile.getName());
					if (this.prefs.getBoolean("profile_timed", false)) {
						String appendText = "";
						Date date = new Date();
						// The end time is now plus getTimeRemaining() seconds, shown as k:mm with
						// no prefix next to a timer icon; k gives hours 1-24, so 00:10 appears as
						// 24:10.
						date.setTime(date.getTime() + (this.profileManager.getTimeRemaining() * 1000));
						views.setTextViewText(IdRes.widget4_timer, appendText + android.text.format.DateFormat.format("k:mm", date));
						views.setImageViewResource(IdRes.widget4_timer_icon, DrawableRes.timer);
					} else {
						// blank out the timer and its icon
						views.setTextViewText(IdRes.widget4_timer, "");
						views.setImageViewResource(IdRes.widget4_timer_icon, DrawableRes.blank);
					}
				}
			} else {
				// blank out the timer and its icon
				views.setTextViewText(IdRes.widget4_timer, "");
				// With no running profile the timer and padlock are cleared, and the name shows
				// the fixed label or the privacy label.
				views.setImageViewResource(IdRes.widget4_timer_icon, DrawableRes.blank);
				// update the padlock
				views.setImageViewResource(IdRes.widget4_lock, DrawableRes.blank);
				// update the profile name
				if (!privacyMode) {
					views.setTextViewText(IdRes.widget4_name, "PhoneWeaver");
				} else {
					views.setTextViewText(IdRes.widget4_name, context.getString(ResString.privacy_label_wide));
				}
			}

			// fill the five profile slots with the visible, enabled profiles
			int arrayPos = 0;
			// arrayPos counts only profiles that are both visible and enabled, so hidden or
			// disabled ones leave no gap; e.g. with A, hidden B and C, slots 1 and 2 show A and C.
			for (Profile profile : profileList) {
				// if the profile is both set for display and enabled
				if (profile.isVisible()) {
					if (profile.isEnabled()) {
						int profId;
						int style;
						// The profile whose getPosition() equals the running index is drawn with
						// style 0, or as the fixed icon id 144 in privacy mode; every other
						// profile uses style 1.
						if (profile.getPosition() == this.runningProfile) {
							if (privacyMode) {
								profId = 144;
								style = 0;
							} else {
								profId = profile.getIcon();
								style = 0;
							}
						} else {
							profId = profile.getIcon();
							style = 1;
						}
						switch (arrayPos) {
							case 0:
								views.setImageViewBitmap(IdRes.slot1_icon, IconLoader.getIconBitmap(context, profId, style));
							case 1:
								views.setImageViewBitmap(IdRes.slot2_icon, IconLoader.getIconBitmap(context, profId, style));
							case 2:
								views.setImageViewBitmap(IdRes.slot3_icon, IconLoader.getIconBitmap(context, profId, style));
							case 3:
								views.setImageViewBitmap(IdRes.slot4_icon, IconLoader.getIconBitmap(context, profId, style));
							case 4:
								views.setImageViewBitmap(IdRes.slot5_icon, IconLoader.getIconBitmap(context, profId, style));
						}
						// arrayPos keeps counting past 4, but the switch has no case above 4, so a
						// sixth eligible profile or later draws nothing.
						arrayPos++;
					}
				}
			}
			// Blank the slots that no profile filled
			if (arrayPos < 5) {
				// Slots from arrayPos up to 4 get the blank drawable; e.g. 3 shown profiles blank
				// slots 4 and 5.
				for (int k = arrayPos; k < 5; k++) {
					switch (k) {
						case 0:
							views.setImageViewResource(IdRes.slot1_icon, DrawableRes.blank);
							break;
						case 1:
							views.setImageViewResource(IdRes.slot2_icon, DrawableRes.blank);
							break;
						case 2:
							views.setImageViewResource(IdRes.slot3_icon, DrawableRes.blank);
							break;
						case 3:
							views.setImageViewResource(IdRes.slot4_icon, DrawableRes.blank);
							break;
						case 4:
							views.setImageViewResource(IdRes.slot5_icon, DrawableRes.blank);
							break;
					}
				}
			}

            // set the pending intent for the button onClick
    		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
        		new Intent(context, PhoneWeaver.class), 0);
            views.setOnClickPendingIntent(IdRes.widget4_layout, pendingIntent);

			// set the pending intent for the auto profile button
			Intent autoIntent = new Intent(context, GenericReceiver.class);
			// The auto button uses a broadcast, not an activity, so GenericReceiver handles the
			// tap with ProfileID -2 and this source tag; FLAG_UPDATE_CURRENT refreshes the extras
			// of a matching existing PendingIntent.
			autoIntent.setAction("net.allenia.intent.action.INTENT_ACTIVATE_AUTO_PROFILE");
			// The auto button sends ProfileID -2, as often as it is tapped.
			autoIntent.putExtra("net.allenia.phoneweaver.ProfileID", -2);
			autoIntent.putExtra("net.allenia.phoneweaver.SourceID", "Source WIDGET AUTO PROFILE");
			PendingIntent broadcastPendingIntent = PendingIntent.getBroadcast(context, 0,
					autoIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(IdRes.auto_button, broadcastPendingIntent);

			// set the intents for manual profiles here
			int[] profArray = new int[5];
			// getSlotProfile is asked for slots 1 to 5; a result of -1 is treated as an empty
			// slot, and that slot gets no click intent below.
			profArray[0] = ProfileManager.getSlotProfile(1);
			profArray[1] = ProfileManager.getSlotProfile(2);
			profArray[2] = ProfileManager.getSlotProfile(3);
			profArray[3] = ProfileManager.getSlotProfile(4);
			profArray[4] = ProfileManager.getSlotProfile(5);
			
			// imgArray maps slot index j to its button view, in the same order as profArray.
			int[] imgArray = { IdRes.slot1_button, IdRes.slot2_button, IdRes.slot3_button, IdRes.slot4_button, IdRes.slot5_button };

			Intent manualIntent;
			for (int j = 0; j < 5; j++) {
				if (profArray[j] != -1) {
					manualIntent = new Intent(context, Hardware.class);
					// The slot number is appended to the action (…PROFILE0 to …PROFILE4) because
					// PendingIntents that differ only in extras compare as equal; with the shared
					// request code 0 and FLAG_UPDATE_CURRENT, a single action would leave all five
					// buttons carrying the last slot's extras.
					manualIntent.setAction("net.allenia.intent.action.INTENT_ACTIVATE_PROFILE" + j);
					manualIntent.putExtra("net.allenia.phoneweaver.ProfileID", profArray[j]);
					// Starting an activity from a PendingIntent outside an activity context
					// requires FLAG_ACTIVITY_NEW_TASK.
					manualIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					manualIntent.putExtra("net.allenia.phoneweaver.SourceID", "Source WIDGET MANUAL PROFILE" + Integer.toString(j));
					pendingIntent = PendingIntent.getActivity(context, 0,
					        manualIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(imgArray[j], pendingIntent);
				}
			}

			// Tell the AppWidgetManager to perform an update on the current app widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
