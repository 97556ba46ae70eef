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
	Context context;
	private Logger logger;
	private SharedPreferences prefs;
	private ProfileManager profile;

	public Notifier(Context _context, Logger _logger,
			SharedPreferences prefs2, ProfileManager profile2) {
		context = _context;
		logger = _logger;
		prefs = prefs2;
		profile = profile2;
	}

	private void notifyProviderChanged() {
		String uristr = "content://net.allenia.phoneweaver.provider/profiles";
		if (context.getPackageName().contains("store"))
			uristr = "content://net.allenia.store.phoneweaver.provider/profiles";

		context.getContentResolver().notifyChange(Uri.parse(uristr), null);

		Log.d("PhoneWeaver", "Notified changes on content provider");
	}

	private void sendToWearable(String profileName, int profileId) {
		new WearableNotifier(context, profileName, profileId);

	}

	@SuppressLint("NewApi")
	private void showNotification(Profile profile, boolean expired,
			boolean profile_lock) {

		String ticker_text = null;
		if (profile == null && expired)
			ticker_text = context.getString(R.string.expired);
		else
			ticker_text = profile.getName();

		// add timed profile information
		boolean timed = prefs.getBoolean("profile_timed", false);
		if (timed && !expired) {
			Date date = new Date();
			ticker_text += " (" + context.getString(R.string.until) + " "
					+ DateFormat.format("k:mm", date.getTime() + this.profile.getTimerRemaining() * 1000) + ")";
			logger.log("Manual Timed profile : " + ticker_text);
		}

		CharSequence text = ticker_text;

		Intent intent = new Intent(context, PhoneWeaver.class);
		PendingIntent notificationIntent = PendingIntent.getActivity(context, 0,
				intent, 0);

		int icon;
		if (profile_lock && !expired)
			icon = IconLoader.getLockIconId(profile.getIcon());
		else {
			if (!expired)
				icon = IconLoader.getIconId(profile.getIcon());
			else
				icon = IconLoader.getIconId(144);
		}

		sendToWearable(text.toString(), profile == null ? -1 : profile.getId());

		Notification.Builder tBuilder = new Notification.Builder(context)
				.setContentText(text)
				.setContentTitle(context.getString(R.string.app_name))
				.setTicker(text).setContentIntent(notificationIntent)
				.setOngoing(true).setSmallIcon(icon);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			tBuilder.setVisibility(Notification.VISIBILITY_SECRET);
		}

		NotificationManager mNotif = (NotificationManager) ((context)
				.getSystemService(Context.NOTIFICATION_SERVICE));

		mNotif.notify(R.string.app_name, tBuilder.getNotification());
	}

	private void playRingtone(boolean play) {
		if (play) {
			RingtoneThread runMethod = new RingtoneThread(this);
			runMethod.start();
		}
	}

	public void update(Profile profile, boolean expired) {

		boolean notify_change = prefs.getBoolean("taskbar_icon", true);
		boolean profile_lock = prefs.getBoolean("profile_locked", false);

		boolean play_ringtone = !prefs.getString("ringtriggerselect", "")
				.equals("");
		playRingtone(play_ringtone);
		
		notifyProviderChanged();

		if (!notify_change && !expired) {
			NotificationManager notif = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notif.cancelAll();
		} else {
			showNotification(profile, expired, profile_lock);
		}

	}
}
