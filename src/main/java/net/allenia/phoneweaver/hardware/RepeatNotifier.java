package net.allenia.phoneweaver.hardware;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.CallLog;

/**
 * Repeats the notification sound while a missed call (type 0), text (1) or MMS (2) is left
 * unseen, through the INTENT_REPEAT_ALARM alarm to GenericReceiver.
 */
public class RepeatNotifier {

	public static final int REPEAT_MINUTES = 5;

	private int count(Context context, Uri uri, String selection) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, null, selection, null, null);
			return cursor == null ? 0 : cursor.getCount();
		} catch (Exception e) {
			return 0;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public int getMissedCallCount(Context context) {
		return count(context, CallLog.Calls.CONTENT_URI, CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE + " AND " + CallLog.Calls.NEW + "=1");
	}

	public int getUnreadMessageCount(Context context) {
		return count(context, Uri.parse("content://sms/inbox"), "read=0");
	}

	private int unseen(int type, Context context) {
		return type == 0 ? getMissedCallCount(context) : getUnreadMessageCount(context);
	}

	public void startRepeat(int type, Context context) {
		Intent intent = new Intent("net.allenia.intent.action.INTENT_REPEAT_ALARM").setClassName(context, "net.allenia.phoneweaver.GenericReceiver");
		intent.putExtra("alarmtype", type);
		PendingIntent sender = PendingIntent.getBroadcast(context, 10 + type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + REPEAT_MINUTES * 60000L, sender);
	}

	/** Sounds again and sets the next alarm while something is still unseen. */
	public void repeatAlarm(int alarmType, Context context) {
		if (alarmType < 0 || unseen(alarmType, context) == 0)
			return;
		try {
			RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
		} catch (Exception e) {
		}
		startRepeat(alarmType, context);
	}
}
