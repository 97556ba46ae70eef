/*
 * Reacts to a profile change. update plays the chosen trigger ringtone on a background thread when
 * one is set, tells observers of the profiles content URI that data changed, and then either
 * clears all notifications or posts one ongoing status notification. The notification text is the
 * profile name, or the expired string, with an until-time added for timed profiles. The same text
 * and the profile id are also sent to a wearable. Settings come from the preferences passed in,
 * and the remaining time comes from the ProfileManager.
 */
package net.allenia.phoneweaver.notify;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Date;

import net.allenia.icons.IconLoader;
import net.allenia.phoneweaver.PhoneWeaver;
import net.allenia.phoneweaver.util.Logger;
import net.allenia.phoneweaver.logic.Profile;
import net.allenia.phoneweaver.logic.ProfileManager;
import net.allenia.phoneweaver.wearable.WearableNotifier;
import net.allenia.store.phoneweaver.R;

public class Notifier {
	/**
	 * Package-private because RingtoneThread reads it to build its player.
	 */
	Context context;
	private Logger logger;
	private SharedPreferences prefs;
	private ProfileManager profileManager;

	public Notifier(Context context, Logger logger,
			SharedPreferences prefs, ProfileManager profileManager) {
		this.context = context;
		this.logger = logger;
		this.prefs = prefs;
		this.profileManager = profileManager;
	}

	private void notifyProviderChanged() {
		String uri = "content://net.allenia.phoneweaver.provider/profiles";
		// Packages whose name contains store use that build's provider authority, so the change
		// reaches the matching observers.
		if (context.getPackageName().contains("store"))
			uri = "content://net.allenia.store.phoneweaver.provider/profiles";

		context.getContentResolver().notifyChange(Uri.parse(uri), null);

		Log.d("PhoneWeaver", "Notified changes on content provider");
	}

	private void sendToWearable(String profileName, int profileId) {
		// The constructed object is not kept; creating it is all this method does.
		new WearableNotifier(context, profileName, profileId);

	}

	@SuppressLint("NewApi")
	private void showNotification(Profile profile, boolean expired,
			boolean profileLocked) {

		String tickerText = null;
		// Callers must pass a non-null profile unless expired is true, because every other branch
		// below calls methods on it.
		if (profile == null && expired)
			tickerText = context.getString(R.string.expired);
		else
			tickerText = profile.getName();

		// add timed profile information
		boolean timed = prefs.getBoolean("profile_timed", false);
		if (timed && !expired) {
			Date date = new Date();
			// getTimerRemaining is taken as seconds and added to the current time in milliseconds.
			// For example, 1800 remaining at 14:05 gives " (until 14:35)". The pattern k:mm uses
			// 24-hour time, where midnight is shown as 24.
			tickerText += " (" + context.getString(R.string.until) + " "
					+ DateFormat.format("k:mm", date.getTime() + profileManager.getTimerRemaining() * 1000) + ")";
			logger.log("Manual Timed profile : " + tickerText);
		}

		CharSequence text = tickerText;

		Intent intent = new Intent(context, PhoneWeaver.class);
		PendingIntent notificationIntent = PendingIntent.getActivity(context, 0,
				intent, 0);

		int icon;
		// Locked profiles use the lock variant of their icon; the expired state always uses the
		// fixed icon id 144, whatever the lock setting.
		if (profileLocked && !expired)
			icon = IconLoader.getLockIconId(profile.getIcon());
		else {
			if (!expired)
				icon = IconLoader.getIconId(profile.getIcon());
			else
				icon = IconLoader.getIconId(144);
		}

		sendToWearable(text.toString(), profile == null ? -1 : profile.getId());

		Notification.Builder builder = new Notification.Builder(context)
				.setContentText(text)
				.setContentTitle(context.getString(R.string.app_name))
				.setTicker(text).setContentIntent(notificationIntent)
				.setOngoing(true).setSmallIcon(icon);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop and later, VISIBILITY_SECRET keeps this notification off the secure lock
			// screen.
			builder.setVisibility(Notification.VISIBILITY_SECRET);
		}

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Using app_name as the notification id means each call replaces the previous notification
		// instead of adding another.
		notificationManager.notify(R.string.app_name, builder.getNotification());
	}

	private void playRingtone(boolean play) {
		if (play) {
			RingtoneThread ringtoneThread = new RingtoneThread(this);
			ringtoneThread.start();
		}
	}

	public void update(Profile profile, boolean expired) {

		boolean showIcon = prefs.getBoolean("taskbar_icon", true);
		boolean profileLocked = prefs.getBoolean("profile_locked", false);

		// Any non-empty ringtone setting counts as set; RingtonePlayer reads the same key again to
		// find the sound.
		boolean ringtoneSet = !prefs.getString("ringtriggerselect", "")
				.equals("");
		playRingtone(ringtoneSet);
		
		notifyProviderChanged();

		// The icon is removed only when the user turned it off and the profile has not expired;
		// the expired state always posts the notification.
		if (!showIcon && !expired) {
			NotificationManager notif = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notif.cancelAll();
		} else {
			showNotification(profile, expired, profileLocked);
		}

	}
}
