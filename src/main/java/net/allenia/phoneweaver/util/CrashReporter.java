/*
 * Uncaught-exception handler. It appends a plain-text report (the exception, its stack trace, and
 * its direct cause with that cause's trace) to a log file on external storage, then passes the
 * exception to the handler that was the default before it. Activities install it in onCreate, and
 * each new instance captures whatever default handler is current at that moment.
 */
package net.allenia.phoneweaver.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;

	public CrashReporter(Context ctx) {
		// Captured at construction, so this is whichever handler was the default just before this
		// instance is installed.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void writeLog(String text) {
		try {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			(new File(path, "PhoneWeaver")).mkdirs();
			path += "/PhoneWeaver";
			File file = new File(path, "PhWeaver.log");
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file, true);
			OutputStreamWriter outputWriter = new OutputStreamWriter(fos);
			outputWriter.write(text);
			outputWriter.flush();
			outputWriter.close();
		} catch (Exception e) {
		}
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		StackTraceElement[] trace = e.getStackTrace();

		String report = e.toString() + "\n\n";
		report += "--------- Stack trace ---------\n\n";
		for (int i = 0; i < trace.length; i++) {
			report += "    " + trace[i].toString() + "\n";
		}
		report += "-------------------------------\n\n";

		report += "--------- Cause ---------\n\n";
		// Only the direct cause is reported, not that cause's own causes.
		Throwable cause = e.getCause();
		if (cause != null) {
			report += cause.toString() + "\n\n";
			trace = cause.getStackTrace();
			for (int i = 0; i < trace.length; i++) {
				report += "    " + trace[i].toString() + "\n";
			}
		}
		report += "-------------------------------\n\n";

		writeLog(report);

		// Delegating afterwards lets the earlier handler finish the crash once the report is
		// written.
		defaultHandler.uncaughtException(t, e);

	}
}
