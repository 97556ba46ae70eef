/*
 * Click listener that closes the lock and timer popup without setting a result or changing the
 * profile.
 */
package net.allenia.phoneweaver;

import android.view.View;

class LockTimerDismissListener implements android.view.View.OnClickListener {

	@Override
	public void onClick(View arg0) {
		popup.finish();
	}

	final LockTimerPopup popup;
	
	LockTimerDismissListener(LockTimerPopup popup) {
		this.popup = popup;
	}
	
}
