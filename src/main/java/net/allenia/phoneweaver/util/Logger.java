package net.allenia.phoneweaver.util;

import android.content.Context;
import android.util.Log;

import net.allenia.phoneweaver.config.AppConfig;

public class Logger {

	private Context context;
	AppConfig settings;

	public Logger(Context _context) {
		context = _context;
		settings = AppConfig.getInstance(context);
	}

	public void log(String message) {
		Log.d("PhoneWeaver LOG", message);
		LogWriterThread runMethod = new LogWriterThread(this, message);
		runMethod.start();
	}

}
