/*
 * Draws the single-profile home-screen widget: an icon, a padlock, and either the running
 * profile's name or the time it ends. Each update reloads the profiles through ProfileManager and
 * reads the running index and lock flag from default shared preferences, so the widget shows
 * whatever other parts of the app last stored there. A broadcast with the custom update action
 * refreshes every instance of this provider, while other intents go to the standard
 * AppWidgetProvider dispatch. Tapping an instance opens the PhoneWeaver activity.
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

import java.util.Date;

/* Implementation of App Widget functionality. */
public class PhWidget extends AppWidgetProvider {
	
	/**
	 * All four fields are reassigned at the start of each onUpdate and only read within that call.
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
	     // This lets the app request a refresh without knowing any widget ids: the ids for this
	     // provider class are looked up and passed to onUpdate.
	     if ("net.allenia.intent.action.INTENT_UPDATE_WIDGET".equals(intent.getAction())) {
	        AppWidgetManager manager = AppWidgetManager.getInstance(context);
	        ComponentName thisWidget = new ComponentName(context, PhWidget.class);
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
    	this.profileManager.loadProfiles();
    	
    	// get the running profile
    	this.runningProfile = this.prefs.getInt("running_profile", -1);
    	// An index outside 0..count-1, including the -1 default, means no running profile, and the
    	// lock flag is then forced off; e.g. a stored 5 with 5 profiles becomes -1.
    	if (this.runningProfile < ProfileManager.getProfileCount() && this.runningProfile >= 0) {
    		this.profileLocked = this.prefs.getBoolean("profile_locked", false);
    	} else {
			this.runningProfile = -1;
			this.profileLocked = false;
		}
    	
    	// selectedProfile is only read in branches where runningProfile is not -1.
    	Profile selectedProfile = ProfileManager.getProfile(this.runningProfile);

        // check whether the widget should hide the profile details
        boolean privacyMode = prefs.getBoolean(context.getString(ResString.pref_privacy_mode), false);
        if (privacyMode) {
            // For packages whose name contains "store", a ConfigStatus status above zero turns
            // privacy mode off even when the preference is set.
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
            RemoteViews views = new RemoteViews(context.getPackageName(), LayoutRes.widget);
            // update the image
            if (this.runningProfile != -1)
            {
				if (!privacyMode)
				{
					// The running profile's icon is drawn with style 0; privacy mode instead draws
					// the fixed icon id 144, so the real icon is not shown.
					views.setImageViewBitmap(IdRes.widget_icon, IconLoader.getIconBitmap(
							context, selectedProfile.getIcon(), 0));
				} else {
                    views.setImageViewBitmap(IdRes.widget_icon, IconLoader.getIconBitmap(
                            context, 144, 0));
				}
            	
            	// update the lock
            	if (this.profileLocked) {
                    views.setImageViewResource(IdRes.widget_lock, DrawableRes.lock);
            	} else {
            		views.setImageViewResource(IdRes.widget_lock, DrawableRes.blank);
            	}
            	
            	if (!privacyMode)
            	{
	            	// update profile name
	    	        if (this.prefs.getBoolean("profile_timed", false)) {
	    	        	// For a timed profile the name is replaced by ">" and the end time: now
	    	        	// plus getTimeRemaining() seconds, formatted as k:mm with hours 1-24; e.g.
	    	        	// 14:05 plus 1800 seconds shows >14:35.
	    	        	String appendText = ">";
	    	        	Date date = new Date();
	    	        	date.setTime(date.getTime() + (this.profileManager.getTimeRemaining() * 1000));
	    	        	views.setTextViewText(IdRes.widget_name, appendText + android.text.format.DateFormat.format("k:mm", date));
					} else {
						views.setTextViewText(IdRes.widget_name, selectedProfile.getName());
					}
            	} else {
                    views.setTextViewText(IdRes.widget_name, context.getString(ResString.privacy_label));
            	}
            } else {
				// update the image
				if (!privacyMode) {
                    // With no running profile the widget shows a blank icon and the fixed label,
                    // unless privacy mode replaces both.
                    views.setImageViewResource(IdRes.widget_icon,
							DrawableRes.blank);
				} else {
                    views.setImageViewBitmap(IdRes.widget_icon, IconLoader.getIconBitmap(
                            context, 144, 0));
				}
				// update the padlock
                views.setImageViewResource(IdRes.widget_lock, DrawableRes.blank);
				// update the profile name
				if (!privacyMode) {
                    views.setTextViewText(IdRes.widget_name,
							"PhWeaver");
				} else {
                    views.setTextViewText(IdRes.widget_name, context.getString(ResString.privacy_label));
				}
			}
            
            // set the pending intent for the button onClick
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
    	        new Intent(context, PhoneWeaver.class), 0);
            // The whole widget layout is the click target.
            views.setOnClickPendingIntent(IdRes.widget_layout, pendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
