/*
 * Handles the confirm button of the lock and timer popup. It reads the popup's profileLocked flag,
 * its lock checkbox and its time picker, then updates the profile or the profile_locked
 * preference. Where the profile is activated, it sets a result whose intent carries the profile id
 * under "launch", and it finishes the popup.
 */
package net.allenia.phoneweaver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import net.allenia.phoneweaver.util.EditorCompat;

class LockTimerConfirmListener implements android.view.View.OnClickListener {

	LockTimerConfirmListener(LockTimerPopup popup) {
		this.popup = popup;
	}	
	
	
	/**
	 * Keeping a lock, or locking, finishes at once; otherwise the picker's time sets the result.
	 */
	@Override
	public void onClick(View arg0) {
		if(popup.profileLocked && popup.box.isChecked()){
			popup.finish();
			return;
		}
		// Unchecking the box on a locked profile clears the stored lock, then falls through so the
		// picker time is still applied.
		if(popup.profileLocked && !popup.box.isChecked()){
			SharedPreferences.Editor editor = popup.prefs.edit();
			editor.putBoolean("profile_locked",  false);
			EditorCompat.apply(editor);
		}
		if(!popup.profileLocked && popup.box.isChecked()){
			popup.profile.setLocked(popup.box.isChecked());
			Intent returnIntent = new Intent(popup, PhoneWeaver.class);
			returnIntent.putExtra("launch", popup.profile.getId());
			popup.setResult(Activity.RESULT_OK,returnIntent); 
			popup.finish();
			return;
		}
		// A non-zero duration such as 1:30 marks the profile timed with 1 hour and 30 minutes and
		// returns RESULT_OK with the profile id.
		if(popup.timePicker.getCurrentHour() != 0 || popup.timePicker.getCurrentMinute() != 0){
			popup.timePicker.clearFocus();
			popup.profile.setTimed(true);
			try {
				popup.profile.setTimerHours(popup.timePicker.getCurrentHour());
				popup.profile.setTimerMinutes(popup.timePicker.getCurrentMinute());
			} catch (Exception e) {
				popup.finish();
			}
			
			Intent returnIntent = new Intent(popup, PhoneWeaver.class);
			returnIntent.putExtra("launch", popup.profile.getId());	
        	popup.setResult(Activity.RESULT_OK,returnIntent); 
        	popup.finish();
		}
		// A 0:00 duration returns result code 1 with no data intent.
		if(popup.timePicker.getCurrentHour() == 0 && popup.timePicker.getCurrentMinute() == 0){
			popup.setResult(1);
        	popup.finish();
		}
		popup.finish();

	}
	
	final LockTimerPopup popup;

}
