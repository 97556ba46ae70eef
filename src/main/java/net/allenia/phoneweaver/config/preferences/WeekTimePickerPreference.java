package net.allenia.phoneweaver.config.preferences;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.allenia.store.phoneweaver.R;

/**
 *
 * A preference that lets the user pick a time of day together with a set of week days.
 *
 * The dialog view is built in code.
 */
public class WeekTimePickerPreference extends DialogPreference {
	/**
	 * Index 0 is Monday through 6 for Sunday, matching the summary order and the checkbox labels.
	 */
	private boolean[] days;
	private TimePicker timePicker;
	private CheckBox[] dayBoxes;
	private int minute = 0;
	private int hour = 0;
	/**
	 * Not shown in the dialog; it is only handed back to the change listener as the tenth value.
	 */
	private int extraValue;
	private Context context;
	
	/**
	 *
	 * Set up a preference for a time picker dialog that is compound with a set of checkboxes to
	 * pick specific days of the week.
	 *
	 * @param context The context to use for the preference UI
	 * @param attrs The attributes to use for countructing the preference UI
	 */
	public WeekTimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// All days start unchecked.
		days = new boolean[7];
		for (int day = 0; day < 7; day++) {
			days[day] = false;
		}
		this.context = context;
	}
	
	/**
	 *
	 * Same as above, with a default style.
	 *
	 * @param context The context to use for the preference UI
	 * @param attrs The attributes to use for countructing the preference UI
	 * @param defStyle The default style
	 */
	public WeekTimePickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		days = new boolean[7];
		for (int day = 0; day < 7; day++) {
			days[day] = false;
		}
		
		this.context = context;
	}
	
	private String getSummaryText() {
		return buildSummary();
	}
	
	/**
	 *
	 * Build a summary string from the current settings (week-day set, time)
	 */
	private String buildSummary() {
		// Each checked day adds its name and a dash. For example, Monday and Friday at 7:05 give
		// the mon string, a dash, the fri string, a dash, four spaces and "07:05".
		String summary = "";
		if (days[0]) {
			summary += context.getString(R.string.mon) + "-";
		}
		if (days[1]) {
			summary += context.getString(R.string.tue) + "-";
		}
		if (days[2]) {
			summary += context.getString(R.string.wed) + "-";
		}
		if (days[3]) {
			summary += context.getString(R.string.thu) + "-";
		}
		if (days[4]) {
			summary += context.getString(R.string.fri) + "-";
		}
		if (days[5]) {
			summary += context.getString(R.string.sat) + "-";
		}
		if (days[6]) {
			summary += context.getString(R.string.sun) + "-";
		}
		// With no day checked the summary stays empty and the time is left out.
		if (summary != "") {
			summary += "    ";
			if (hour < 10) {
				summary += "0" + Integer.toString(hour) + ":";
			} else {
				summary += Integer.toString(hour) + ":";
			}
			if (minute < 10) {
				summary += "0" + Integer.toString(minute);
			} else {
				summary += Integer.toString(minute);
			}
		}
		return summary;
	}
	
	/**
	 *
	 * Build a summary from the dialog content.
	 *
	 * @return A summary string of the setting that the dialog specfies
	 */
	private String buildSummaryFromDialog() {
		// Reads the open dialog's checkboxes and picker, so this only works after
		// onCreateDialogView has run.
		String summary = "";
		if (dayBoxes[0].isChecked()) {
			summary += context.getString(R.string.mon) + "-";
		}
		if (dayBoxes[1].isChecked()) {
			summary += context.getString(R.string.tue) + "-";
		}
		if (dayBoxes[2].isChecked()) {
			summary += context.getString(R.string.wed) + "-";
		}
		if (dayBoxes[3].isChecked()) {
			summary += context.getString(R.string.thu) + "-";
		}
		if (dayBoxes[4].isChecked()) {
			summary += context.getString(R.string.fri) + "-";
		}
		if (dayBoxes[5].isChecked()) {
			summary += context.getString(R.string.sat) + "-";
		}
		if (dayBoxes[6].isChecked()) {
			summary += context.getString(R.string.sun) + "-";
		}

		if (summary != "") {
			summary += "    ";
			SimpleDateFormat df = new SimpleDateFormat("HH:mm");
			Date now = new Date();
			now.setHours(timePicker.getCurrentHour());
			now.setMinutes(timePicker.getCurrentMinute());
			summary += df.format(now);
		}
		
		return summary;
	}
	
	/**
	 *
	 * Set the state of the preference from integers encoded the same way this preference
	 * reports them: seven day flags (1 = set), hour, minute and an extra value that is passed
	 * back unchanged.
	 *
	 * @param values The integer values encoding the setting
	 */
	public void setValues(int[] values) {
		// values must hold at least 10 entries: 0-6 are day flags, 7 the hour, 8 the minute and 9
		// the extra value. Any flag other than 1 means unset.
		for (int day = 0; day < 7; day++) {
			days[day] = (values[day] == 1);
		}
		hour = values[7];
		minute = values[8];
		extraValue = values[9];
		
		setSummary(getSummaryText());
	}
	

	/**
	 *
	 * Shows the current setting as summary once the preference is attached to an activity.
	 */
	@Override
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();
		setSummary(getSummaryText());
	}
	
	/**
	 *
	 * Builds the dialog view. In landscape the day checkboxes are placed beside the time picker,
	 * otherwise below it.
	 * @return The fully laid-out dialog View for the preference to interact with
	 */
	@Override
	protected View onCreateDialogView() {
		// An eighth box pads the second row to four cells, so with equal weights both rows line up
		// in the same columns.
		dayBoxes = new CheckBox[8];
		for (int pos = 0; pos<8; pos++){
			dayBoxes[pos] = new CheckBox(getContext());
			if (pos < 7) {
				dayBoxes[pos].setChecked(days[pos]);
			}
			if (pos == 0) {
				dayBoxes[pos].setText(R.string.mon);
			}
			if (pos == 1) {
				dayBoxes[pos].setText(R.string.tue);
			}
			if (pos == 2) {
				dayBoxes[pos].setText(R.string.wed);
			}
			if (pos == 3) {
				dayBoxes[pos].setText(R.string.thu);
			}
			if (pos == 4) {
				dayBoxes[pos].setText(R.string.fri);
			}
			if (pos == 5) {
				dayBoxes[pos].setText(R.string.sat);
			}
			if (pos == 6) {
				dayBoxes[pos].setText(R.string.sun);
			}
			if (pos == 7) {
				dayBoxes[pos].setText("   ");
			}
		}
		
		timePicker = new TimePicker(getContext());
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		
		LinearLayout mainLayout = new LinearLayout(context);
		LinearLayout leftLayout;
		LinearLayout topCheckLayout;
		LinearLayout bottomCheckLayout;
		
		Configuration config = context.getResources().getConfiguration();
		// Portrait, square and undefined orientations stack the checkboxes below the picker;
		// landscape puts them beside it.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT ||
			config.orientation == Configuration.ORIENTATION_SQUARE || 
			config.orientation == Configuration.ORIENTATION_UNDEFINED) {
			
			mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			mainLayout.addView(timePicker);
			
			topCheckLayout = new LinearLayout(context);
			topCheckLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
			topCheckLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			for (int pos = 0; pos < 4; pos++) {
				dayBoxes[pos].setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				topCheckLayout.addView(dayBoxes[pos]);
			}
			mainLayout.addView(topCheckLayout);
			
			bottomCheckLayout = new LinearLayout(context);
			bottomCheckLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
			bottomCheckLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			for (int pos = 4; pos < 8; pos++) {
				dayBoxes[pos].setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				bottomCheckLayout.addView(dayBoxes[pos]);
			}
			// Invisible rather than gone, so the filler still takes its share of the row.
			dayBoxes[7].setVisibility(View.INVISIBLE);
			mainLayout.addView(bottomCheckLayout);
		} else {
			mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
			mainLayout.setOrientation(LinearLayout.HORIZONTAL);
			mainLayout.addView(timePicker);
			
			leftLayout = new LinearLayout(context);
			leftLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
			leftLayout.setOrientation(LinearLayout.VERTICAL);
			mainLayout.addView(leftLayout);

			topCheckLayout = new LinearLayout(context);
			topCheckLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
			topCheckLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			for (int pos = 0; pos < 4; pos++) {
				dayBoxes[pos].setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				topCheckLayout.addView(dayBoxes[pos]);
			}
			leftLayout.addView(topCheckLayout);
			
			bottomCheckLayout = new LinearLayout(context);
			bottomCheckLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
			bottomCheckLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			for (int pos = 4; pos < 8; pos++) {
				dayBoxes[pos].setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				bottomCheckLayout.addView(dayBoxes[pos]);
			}
			// Invisible rather than gone, so the filler still keeps the columns aligned.
			dayBoxes[7].setVisibility(View.INVISIBLE);
			leftLayout.addView(bottomCheckLayout);
		}
		
		return mainLayout;
	}

	/**
	 *
	 * This method is called when the dialog is closed in the UI and specifies the state of the
	 * dialog when it was closed. If closed by pressing the positive button, this is true.
	 *
	 * @param positiveResult True if the positive button was pressed to close the dialog.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			timePicker.clearFocus();
			// Same layout that setValues reads, so the array can be passed back to it.
			int[] newValues = new int[10];
			for (int day = 0; day<7; day++) {
				// days, hour and minute take the new values only once the listener accepts them.
				newValues[day] = (dayBoxes[day].isChecked() ? 1 : 0);
			}
			newValues[7] = timePicker.getCurrentHour();
			newValues[8] = timePicker.getCurrentMinute();
			newValues[9] = extraValue;
			
			// Let the change listener accept the new values before updating the summary
			if (callChangeListener(newValues)) {
				setValues(newValues);
				setSummary(buildSummaryFromDialog());
			}
		}
	}
}
