/*
 * A dialog preference for a 24-hour time of day, kept as an hour and minute that start at -1 until
 * setTime or an accepted dialog sets them. Once attached, the summary shows the time as
 * zero-padded HH:mm. The dialog's TimePicker starts at the stored time. On the positive button the
 * picked hour and minute go to the change listener as a two-element array before being stored.
 */
package net.allenia.phoneweaver.config.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimePickerPreference extends DialogPreference {
	private int minute = -1;
	private int hour = -1;
	private TimePicker timePicker;
	
	public TimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TimePickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private String getTimeText() {
		return formatTime(hour, minute);
	}
	
	/**
	 * Formats the picker's hour and minute through a Date with pattern HH:mm, giving the same form
	 * as formatTime.
	 */
	private String getPickedTime() {
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		Date now = new Date();
		now.setHours(timePicker.getCurrentHour());
		now.setMinutes(timePicker.getCurrentMinute());
		return df.format(now);
	}
	
	/**
	 * Pads each part below 10 with a leading zero, e.g. hour 7 and minute 5 give 07:05, while 14
	 * and 30 give 14:30.
	 */
	private String formatTime(int hour, int minute) {
		String timeString = "";
		if (hour < 10) {
			timeString += "0" + Integer.toString(hour) + ":";
		} else {
			timeString += Integer.toString(hour) + ":";
		}
		if (minute < 10) {
			timeString += "0" + Integer.toString(minute);
		} else {
			timeString += Integer.toString(minute);
		}
		return timeString;
	}
	
	public void setTime(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
	}
	
	@Override
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();
		setSummary(getTimeText());
	}
	
	@Override
	protected View onCreateDialogView() {
		timePicker = new TimePicker(getContext());
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		return timePicker;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			int[] newValues = new int[2];
			newValues[0] = timePicker.getCurrentHour();
			newValues[1] = timePicker.getCurrentMinute();
			
			// The array is {hour, minute}; the fields and summary change only if the listener
			// accepts it.
			if (callChangeListener(newValues)) {
				hour = newValues[0];
				minute = newValues[1];
				setSummary(getPickedTime());
			}
		}
	}
}
