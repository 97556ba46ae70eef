/*
 * Writes each message to logcat at once and starts a LogWriterThread to append it to the log file,
 * so log never waits on file I/O.
 */
package net.allenia.phoneweaver.util;

import android.content.Context;
import android.util.Log;

import net.allenia.phoneweaver.config.AppConfig;

public class Logger {

	private Context context;
	AppConfig settings;

	public Logger(Context context) {
		this.context = context;
		settings = AppConfig.getInstance(context);
	}

	public void log(String message) {
		Log.d("PhoneWeaver LOG", message);
		LogWriterThread writer = new LogWriterThread(this, message);
		writer.start();
	}

}
