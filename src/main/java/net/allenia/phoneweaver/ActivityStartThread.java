/*
 * Runs weaver.startActivityForResult with the stored intent and request code on its own thread,
 * and logs any exception as ERROR 102 so the thread ends quietly.
 */
package net.allenia.phoneweaver;

import android.content.Intent;

class ActivityStartThread extends Thread {
	
	@Override
	public void run() {
		try {
			weaver.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			weaver.logger.log("ERROR 102:" + e.getMessage());
		}
	}

	final PhoneWeaver weaver;
	final Intent intent;
	final int requestCode;
	
	ActivityStartThread(PhoneWeaver weaver, Intent intent, int requestCode) {
		super();
		this.weaver = weaver;
		this.intent = intent;
		this.requestCode = requestCode;
	}
}
