/*
 * Shows a lock checkbox and a 24-hour time picker for the profile whose id arrives in the "lock"
 * intent extra. The picker is hidden unless the profile is of type 0. The picker is prefilled from
 * shared preferences and ProfileManager: the running timer's remaining time, the profile's stored
 * timer, or zero. The package-private timePicker, box and profile fields are read directly by the
 * listener classes, so they are assigned before any listener is attached. The result defaults to
 * RESULT_CANCELED, and the activity finishes itself whenever it is paused.
 */
package net.allenia.phoneweaver;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import net.allenia.phoneweaver.logic.Profile;
import net.allenia.phoneweaver.logic.ProfileManager;
import net.allenia.phoneweaver.util.CrashReporter;
import net.allenia.store.phoneweaver.R;

public class LockTimerPopup extends Activity  {
	private ProfileManager profileManager;
	Profile profile;
	TimePicker timePicker;
	CheckBox box;
	SharedPreferences prefs;
	boolean profileLocked;


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int layoutSelector;
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

		Display display = getWindowManager().getDefaultDisplay(); 

		// Equal sides count as square; otherwise the shorter side decides between portrait and
		// landscape.
		if(display.getWidth() == display.getHeight()) layoutSelector = Configuration.ORIENTATION_SQUARE; 
		else { 
			if(display.getWidth() < display.getHeight()) layoutSelector = Configuration.ORIENTATION_PORTRAIT; 
			else layoutSelector = Configuration.ORIENTATION_LANDSCAPE; 
		}

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Portrait and square share the vertical layout; only landscape gets the horizontal one.
		if(layoutSelector == Configuration.ORIENTATION_PORTRAIT 
				||layoutSelector == Configuration.ORIENTATION_SQUARE
				||layoutSelector == Configuration.ORIENTATION_UNDEFINED) setContentView(R.layout.lock_timer);
		else setContentView(R.layout.timer_horizontal);	

		// Any exit that does not set a result, such as back or the finish in onPause, reports
		// cancel.
		setResult(RESULT_CANCELED);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		boolean profileTimed = prefs.getBoolean("profile_timed", false);
		profileLocked = prefs.getBoolean("profile_locked", false);
		int runningProfile = prefs.getInt("running_profile", -1);

		//Get passed profile id
		int lockID = getIntent().getIntExtra("lock", -1);

		profileManager=new ProfileManager(this);
		profile=null;
		//Load profile and create view
		if (lockID!=-1) {
			profile=profileManager.getProfile(lockID);
			int showTimer=0;

			// Only type 0 profiles expose the timer controls; every other type gets the lock
			// checkbox alone.
			if (profile.getType()==0){
				showTimer=1;
			}

			//Set up view and controls
			TextView text = (TextView) findViewById(R.id.title_lock_timer_timepicker);
			timePicker = (TimePicker)findViewById(R.id.lock_timer_timepicker);
			timePicker.setIs24HourView(true);

			//If profile is running and timed
			if (lockID==runningProfile&&profileTimed){
				int remaining = profileManager.getTimerRemaining();
				// The remaining value is split as seconds into hours and minutes, dropping
				// leftover seconds. For example, 5430 gives 1 hour and 30 minutes.
				timePicker.setCurrentHour(remaining / 3600);
				timePicker.setCurrentMinute(remaining%3600/60);
			} else {
				profileManager.checkTimer();
				if (profile.hasTimer()){
					timePicker.setCurrentHour(profile.getTimerHours());
					timePicker.setCurrentMinute(profile.getTimerMinutes());
				} else {
					timePicker.setCurrentHour(0);
					timePicker.setCurrentMinute(0);
				}
			}
			timePicker.setEnabled(true);

			if (showTimer==0) {
				text.setVisibility(View.GONE);
				timePicker.setVisibility(View.GONE);
			} else {
				text.setVisibility(View.VISIBLE);
				timePicker.setVisibility(View.VISIBLE);
			}

			box = (CheckBox) findViewById(R.id.lock_timer_checkbox);
			// The checkbox is set before the listener is attached, so the initial value does not
			// fire LockTimerCheckListener and wipe the prefilled time.
			box.setChecked(profileLocked);
			box.setOnCheckedChangeListener(new LockTimerCheckListener(this));
			Button cancelButton = (Button) findViewById(R.id.lock_timer_button_cancel);
			cancelButton.setOnClickListener(new LockTimerDismissListener(this));

			Button saveButton = (Button) findViewById(R.id.lock_timer_button_ok);
			saveButton.setOnClickListener(new LockTimerConfirmListener(this));
		} else {
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses the popup window when it is paused.
		this.finish();
	}
}
