/*
 * Lazily builds one shared holder of the default shared preferences and reads the log flag from
 * it. The first getInstance call also installs a CrashReporter as the default uncaught-exception
 * handler. Later calls return that same instance and ignore the context they pass.
 */
package net.allenia.phoneweaver.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.allenia.phoneweaver.util.CrashReporter;

/**
 * Application preferences.
 */
public class AppConfig {
    private static AppConfig instance = null;
    private SharedPreferences prefs;
	private Context context;
	
	/**
	 * Singleton Constructor.
	 * @param context Context used to get the application context.
	 */
	private AppConfig(Context context) {
		this.context = context.getApplicationContext();
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(context));
        prefs = PreferenceManager.getDefaultSharedPreferences(context);		
	}
	
    public static AppConfig getInstance(Context context) {
  	   if (instance == null) {
  	      instance = new AppConfig(context);
  	   }
  	   return instance;
    }

	public boolean isLogMode() {
		// Reads the key on every call, so a change made in settings applies at once; it is false
		// when the key was never set.
		return this.prefs.getBoolean("log_mode", false);
	}	

}
