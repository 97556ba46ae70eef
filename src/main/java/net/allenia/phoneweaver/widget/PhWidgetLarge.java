/*
 * Draws the resizable widget: a header with the running profile's name, lock and timer icons, a
 * row of up to seven profile buttons, and an automatic-selection button. When a widget is resized,
 * its minimum width picks one of three layouts, saved under "Widget_id_" plus its id. onUpdate
 * reads that key back to decide how many buttons to fill, and onDeleted removes it. onUpdate
 * computes the header and button icons once, then builds views per widget id, since each id may
 * use a different layout.
 */
package net.allenia.phoneweaver.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Date;

import net.allenia.icons.IconLoader;
import net.allenia.phoneweaver.GenericReceiver;
import net.allenia.phoneweaver.PhoneWeaver;
import net.allenia.phoneweaver.config.LicenseChecker;
import net.allenia.phoneweaver.logic.HardwareManager;
import net.allenia.phoneweaver.logic.Profile;
import net.allenia.phoneweaver.logic.ProfileManager;
import net.allenia.store.phoneweaver.R;

public class PhWidgetLarge extends AppWidgetProvider {

    private boolean locked;
    private int runningProfile;
    private ProfileManager profiles;
    private SharedPreferences preferences;

    /**
     * Returns the largest n for which 70n - 30 is below width, but never less than 1. Width 100
     * gives 1, 180 gives 2 and 250 gives 3.
     */
    private static int columnCount(int width) {
        int cols = 2;
        while (cols * 70 - 30 < width) {
            cols++;
        }
        return --cols;
    }

    private void refreshAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Only the width decides the layout. onUpdate reads the saved key back, and onDeleted removes
     * it.
     */
    private void saveWidgetLayout(Context context, int id, int portMinWidth, int portMinHeight) {
        int cols = columnCount(portMinWidth);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // One or two columns take the smallest layout and three its own. Four and more fall to
        // appwidget4.
        switch (cols) {
            case 1 :
            case 2 :
                editor.putInt("Widget_id_"+id, R.layout.appwidget2);
                break;
            case 3 :
                editor.putInt("Widget_id_"+id, R.layout.appwidget3);
                break;
            default:
                editor.putInt("Widget_id_"+id, R.layout.appwidget4);
                break;
        }
        editor.commit();
    }

    @TargetApi(16)
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // The sizes are read from the manager's current options under the framework's minimum
        // width and height keys, in dp.
        Bundle opt = appWidgetManager.getAppWidgetOptions(appWidgetId);
        saveWidgetLayout(context, appWidgetId, opt.getInt("appWidgetMinWidth"), opt.getInt("appWidgetMinHeight"));
        // This must follow the save, because onUpdate picks each widget's layout from the stored
        // key. Every instance of this provider is then redrawn.
        refreshAllWidgets(context);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removes each deleted widget's saved layout key. An id without a key falls back to
        // appwidget2 in onUpdate.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (int i = 0; i < appWidgetIds.length; i++) {
            editor.remove("Widget_id_"+appWidgetIds[i]);
        }
        editor.commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Does the same refresh as refreshAllWidgets, but looks up ids for PhWidgetLarge itself
        // rather than for the runtime class.
        if ("net.allenia.intent.action.INTENT_UPDATE_WIDGET".equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisAppWidget = new ComponentName(context.getPackageName(), PhWidgetLarge.class.getName());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            onUpdate(context, appWidgetManager, appWidgetIds);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        int N = appWidgetIds.length;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        profiles = new ProfileManager(context);
        ArrayList<Profile> list = profiles.getProfiles();

        runningProfile = preferences.getInt("running_profile", -1);
        // The stored id must lie between 0 and count - 1. Otherwise nothing counts as running and
        // the lock flag is ignored.
        if (runningProfile >= profiles.getProfileCount() || runningProfile < 0) {
            runningProfile = -1;
            locked = false;
        } else {
            locked = preferences.getBoolean("profile_locked", false);
        }
        Profile profile = profiles.getProfile(runningProfile);

        // A store package with a license state above 0 clears the flag. While the flag stays set,
        // the header shows the expired text and no time.
        boolean registered = preferences.getBoolean(context.getString(R.string.registered), false);
        if (registered && context.getPackageName().contains("store")) {
            if (new LicenseChecker().getLicenseState(context) > 0) {
                registered = false;
            }
        }

        String description;
        String timeString;
        // Both icons default to blank. The lock shows only for a locked running profile, and the
        // timer only for a timed one when not registered.
        int padlockId = R.drawable.blank;
        int timerIconId = R.drawable.blank;

        if (runningProfile != -1) {
            if (locked) {
                padlockId = R.drawable.widget_lock_icon;
            }
            if (!registered) {
                description = profile.getName();
                if (preferences.getBoolean("profile_timed", false)) {
                    // This is the clock time at which the timer ends: now plus the remaining count
                    // times 1000 ms. With 600 remaining at 9:50, it shows 10:00.
                    timeString = ""+DateFormat.format("k:mm", new Date().getTime() + profiles.getTimerRemaining() * 1000);
                    timerIconId = R.drawable.widget_timer_icon;
                } else {
                    timeString = "";
                }
            } else {
                description = context.getString(R.string.expired);
                timeString = "";
            }
        } else {
            if (!registered) {
                description = "PhoneWeaver";
                timeString = "";
            } else {
                description = context.getString(R.string.expired);
                timeString = "";
            }
        }

        // Filled from the first seven visible, selectable profiles in list order. Entries past
        // profilesCount are drawn blank with no click handler.
        int[] profileIconIds = new int[7];
        int[] profileIconModes = new int[7];
        int profilesCount = 0;

        Bitmap bmIcon;

        // Icon mode 0 marks the running profile, 1 the others
        for (Profile listed : list) {
            // Disabled or hidden profiles take no position, so position j holds the j-th
            // selectable profile in list order.
            if ((listed.isEnabled() && listed.isVisible())) {
                if (listed.getId() == runningProfile) {
                    profileIconModes[profilesCount] = 0;
                    if (!registered) {
                        profileIconIds[profilesCount] = listed.getIcon();
                    } else {
                        // Only the running profile's icon changes to index 144 when registered.
                        // The other profiles keep their own icons.
                        profileIconIds[profilesCount] = 144;
                    }
                } else {
                    profileIconModes[profilesCount] = 1;
                    profileIconIds[profilesCount] = listed.getIcon();
                }
                profilesCount++;
            }
            // Stops once seven entries are filled, which matches the seven button views of the
            // widest layout.
            if (profilesCount >= 7) {
                break;
            }
        }

        int[] profileImageViewIdsIcons = {
                R.id.widget_icon40p,
                R.id.widget_icon41p,
                R.id.widget_icon42p,
                R.id.widget_icon43p,
                R.id.widget_icon44p,
                R.id.widget_icon45p,
                R.id.widget_icon46p
        };

        int[] profileImageViewIdsButtons = {
                R.id.widget_icon40,
                R.id.widget_icon41,
                R.id.widget_icon42,
                R.id.widget_icon43,
                R.id.widget_icon44,
                R.id.widget_icon45,
                R.id.widget_icon46
        };

        // Each button's profile id comes from slot position j through getSlotProfileId. It is read
        // separately from the icon list built above.
        int[] profileImageViewProfileId = new int[7];
        for (int i = 0; i < 7; i++) {
            profileImageViewProfileId[i]=profiles.getSlotProfileId(i, -1);
        }

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            int maxProfileCount;
            // A widget that was never resized has no key and gets appwidget2, so it shows 3
            // buttons. appwidget3 shows 5, and any other layout shows 7.
            int savedLayout = PreferenceManager.getDefaultSharedPreferences(context).getInt("Widget_id_"+appWidgetId, R.layout.appwidget2);
            switch (savedLayout) {
                case R.layout.appwidget2 :
                    maxProfileCount = 3;
                    break;
                case R.layout.appwidget3 :
                    maxProfileCount = 5;
                    break;
                default:
                    maxProfileCount = 7;
                    break;
            }
            RemoteViews views = new RemoteViews(context.getPackageName(), savedLayout);
            views.setImageViewResource(R.id.widget_lock4, padlockId);
            views.setImageViewResource(R.id.widget_timer4, timerIconId);
            views.setTextViewText(R.id.widget_name, description);
            views.setTextViewText(R.id.widget_time, timeString);
            for (int j = 0; j < maxProfileCount; j++) {
                if (j < profilesCount) {
                    bmIcon = IconLoader.loadIcon(context, profileIconIds[j], profileIconModes[j]);

                    Intent intent = new Intent(context, HardwareManager.class);
                    // The position is appended to the action because PendingIntents with the same
                    // request code are matched on action, not extras. Without it, all buttons
                    // would share one intent, and FLAG_UPDATE_CURRENT would leave every button
                    // carrying the last profile id.
                    intent.setAction("net.allenia.intent.action.INTENT_ACTIVATE_PROFILE" + j);
                    intent.putExtra("net.allenia.phoneweaver.ProfileID", profileImageViewProfileId[j]);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    intent.putExtra("net.allenia.phoneweaver.SourceID", "Source WIDGET MANUAL PROFILE" + Integer.toString(j));

                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    views.setOnClickPendingIntent(profileImageViewIdsButtons[j], pendingIntent);

                } else {
                    // Unused positions decode the blank drawable each time, so a position emptied
                    // since the last update is overwritten.
                    bmIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.blank);
                }
                views.setImageViewBitmap(profileImageViewIdsIcons[j], bmIcon);

            }

            // The widget4 view opens the main PhoneWeaver activity through one shared
            // PendingIntent with request code 0.
            Intent myIntent = new Intent(context, PhoneWeaver.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent, 0);
            views.setOnClickPendingIntent(R.id.widget4, pendingIntent);

            Intent intent = new Intent(context, GenericReceiver.class);
            intent.setAction("net.allenia.intent.action.INTENT_ACTIVATE_AUTO_PROFILE");
            // Id -2 requests automatic selection, the same id the wearable profile list gives its
            // auto entry.
            intent.putExtra("net.allenia.phoneweaver.ProfileID", -2);
            intent.putExtra("net.allenia.phoneweaver.SourceID", "Source WIDGET AUTO PROFILE");

            // The auto button can be tapped again before the next update.
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.widget_icon40a, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

}
