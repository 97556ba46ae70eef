/*
 * On message 42, releases the manager's wake lock if held, then finishes the manager.
 */
package net.allenia.phoneweaver.logic;

import android.os.Handler;
import android.os.Message;

class ReleaseHandler extends Handler {

	final HardwareManager manager; 

	ReleaseHandler(HardwareManager manager) {
		this.manager = manager;
	}

	@Override
	public void handleMessage(Message msg) {
		// Message 42 releases the wake lock and finishes the manager
		if (msg.what == 42) {
			// Releasing a wake lock that isn't held throws, hence the check.
			if (this.manager.wakeLock.isHeld()) {
				this.manager.wakeLock.release();
			}
			manager.finish();
		}

		super.handleMessage(msg);

	}
}
