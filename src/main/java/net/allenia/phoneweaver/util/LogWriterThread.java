/*
 * Appends one timestamped line to the log file on its own thread, but only while the settings held
 * by Logger have log mode on. Every error is swallowed.
 */
package net.allenia.phoneweaver.util;

import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

class LogWriterThread extends Thread {
	
	final Logger logger;
	final String message;
	
	LogWriterThread(Logger logger, String message) {
		super();
		this.logger = logger;
		this.message = message;
	}

	@Override
	public void run() {
		try {
			if (logger.settings.isLogMode()) {
				String path = SystemUtils.getLogDirectory();
				File file = new File(path, "PhWeaver.log");
				file.createNewFile();
				// Rotation: once the file exceeds 200000 bytes, it replaces the single backup file
				// and a new file is started, so at most two files exist.
				if (file.length() > 200000) {
					File fileOld = new File(path, "PhWeaverBack.log");
					if (fileOld.exists())
						fileOld.delete();
					file.renameTo(fileOld);
					file.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(file, true);
				OutputStreamWriter outputWriter = new OutputStreamWriter(fos);
				// Milliseconds are padded to three digits; for example, 42 ms after 14:03:09 on
				// day 07 gives "07-14:03:09:042 ".
				String msg = String.format(":%03d ",
						(System.currentTimeMillis() % 1000));
				outputWriter.write(DateFormat.format("dd-kk:mm:ss", System.currentTimeMillis()) + msg + message + "\r\n");
				outputWriter.flush();
				outputWriter.close();
			}
		} catch (Exception e) {
		}
	}

}
