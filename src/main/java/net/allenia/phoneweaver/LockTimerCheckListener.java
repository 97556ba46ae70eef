/*
 * Keeps the lock popup's time picker in step with its lock checkbox: checked disables the picker,
 * and unchecked enables it and resets it to 00:00.
 */
package net.allenia.phoneweaver;

import android.widget.CompoundButton;

class LockTimerCheckListener implements CompoundButton.OnCheckedChangeListener {

	final LockTimerPopup popup;
	
	LockTimerCheckListener(LockTimerPopup popup){
		this.popup=popup;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		popup.timePicker.setEnabled(!popup.box.isChecked());
		
		if (!popup.box.isChecked()){
			popup.timePicker.setCurrentHour(0);
			popup.timePicker.setCurrentMinute(0);
		}
	}

}
