/*
 * Draws the small widget: one icon, a padlock overlay and a line of text for the running profile,
 * each tapping through to the main PhoneWeaver screen. onUpdate reads the running profile and the
 * lock, timer and registered flags from default preferences. It picks the icon, padlock and text
 * once, then applies the same views to every widget id. onReceive also accepts the app's own
 * update-widget broadcast and redraws all instances of this provider.
 */
package net.allenia.phoneweaver.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Date;

import net.allenia.icons.IconLoader;
import net.allenia.phoneweaver.PhoneWeaver;
import net.allenia.phoneweaver.config.LicenseChecker;
import net.allenia.phoneweaver.logic.Profile;
import net.allenia.phoneweaver.logic.ProfileManager;
import net.allenia.store.phoneweaver.R;

public class PhWidget extends AppWidgetProvider {

    private boolean locked;
    private int runningProfile;
    private ProfileManager profiles;
    private SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The custom action carries no widget ids, so they are looked up from the manager for this
        // provider class before redrawing.
        if ("net.allenia.intent.action.INTENT_UPDATE_WIDGET".equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisAppWidget = new ComponentName(context.getPackageName(), PhWidget.class.getName());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            onUpdate(context, appWidgetManager, appWidgetIds);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        int N = appWidgetIds.length;
        String description;
        int padlockId;
        int iconId;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        profiles = new ProfileManager(context);
        profiles.getProfiles();

        runningProfile = preferences.getInt("running_profile", -1);
        // The stored id is treated as an index. With five profiles, a value of 5 or of -1 both
        // mean nothing runs, and the lock flag is then ignored.
        if (runningProfile >= profiles.getProfileCount() || runningProfile < 0) {
            runningProfile = -1;
            locked = false;
        } else {
            locked = preferences.getBoolean("profile_locked", false);
        }
        Profile profile = profiles.getProfile(runningProfile);

        Log.d("PhW_Widget", "1x1: onUpdate running profile ID "+runningProfile+" Num Widgets "+N );

        // For a package whose name contains "store", a license state above 0 clears the registered
        // flag. Other packages use the stored flag as it is.
        boolean registered = preferences.getBoolean(context.getString(R.string.registered), false);
        if (registered && context.getPackageName().contains("store")) {
            if (new LicenseChecker().getLicenseState(context) > 0) {
                registered = false;
            }
        }

        if (runningProfile != -1) {
            if (!registered) {
                iconId = profile.getIcon();
            } else {
                // When the registered flag is set, the icon is index 144 and the text is the short
                // expired string, whatever the profile.
                iconId = 144;
            }
            if (locked) {
                padlockId = R.drawable.padlock;
            } else {
                padlockId = R.drawable.blank;
            }
            if (registered) {
                description = context.getString(R.string.expired_short);
            } else if (preferences.getBoolean("profile_timed", false)) {
                // The remaining time is multiplied by 1000 to give milliseconds and added to now.
                // At 14:05 with 900 remaining, the text reads ">14:20".
                description = ">"+ DateFormat.format("k:mm", new Date().getTime() + profiles.getTimerRemaining() * 1000 );
            } else {
                description = profile.getName();
            }
        } else {
            // With no running profile, the icon is the blank drawable and the text is "PhWeaver".
            // When the registered flag is set, it is icon 144 and the expired text instead.
            if (!registered) {
                iconId = R.drawable.blank;
            } else {
                iconId = 144;
            }
            padlockId = R.drawable.blank;
            if (!registered) {
                description = "PhWeaver";
            } else {
                description = context.getString(R.string.expired_short);
            }
        }

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];

            // Get the layout for the App Widget and attach an on-click listener
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
            // iconId is an icon index, or the blank drawable itself when no profile runs.
            if (iconId == R.drawable.blank)
                views.setImageViewResource(R.id.widget_icon, iconId);
            else
                views.setImageViewBitmap(R.id.widget_icon, IconLoader.loadIcon(context, iconId, 0));
            views.setImageViewResource(R.id.widget_padlock, padlockId);
            views.setTextViewText(R.id.widget_text, description);

            Intent myIntent = new Intent(context, PhoneWeaver.class);
            // Request code 0 with no flags gives every widget the same PendingIntent, which opens
            // the main activity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent, 0);

            views.setOnClickPendingIntent(R.id.widget, pendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

}
