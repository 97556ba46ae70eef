package net.allenia.phoneweaver.config;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Custom preference that lets the user pick hour and minute.
 */
public class TimePickerPreference extends DialogPreference {

    /** A reference to the time picker used to select hour and minute */
    private TimePicker picker;

    /** Hour and minute values */
    private int minute = -1, hour = -1;

    /**
     * Shared constructor
     * @param context
     */
    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Standard constructor
     * @see DialogPreference#DialogPreference(Context, AttributeSet, int)
     */
    public TimePickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Saves the values to display in the dialog and summary text */
    protected final void setTime(int hour, int minute) {
        // setTime is meant to run before attach and before the dialog opens, since both read these
        // fields.
        this.hour = hour;
        this.minute = minute;
    }

    /**
     * Set the summary to the stored time as HH:mm
     * @see android.preference.Preference#onAttachedToActivity()
     */
    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        // Values below 10 are zero-padded by hand: hour 7 and minute 5 give "07:05".
        String summary = (hour < 10 ? "0" + Integer.toString(hour) + ":" : Integer.toString(hour) + ":");
        summary += (minute < 10 ? "0" + Integer.toString(minute) : Integer.toString(minute));
        this.setSummary(summary);
    }

    /**
     * @see DialogPreference#onCreateDialogView()
     */
    @Override
    protected View onCreateDialogView() {
        //Create and populate the TimePicker
        picker = new TimePicker(this.getContext());
        // The 24-hour view matches the HH:mm summary.
        picker.setIs24HourView(true);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);

        return picker;
    }

    /**
     * Called when the dialog is closed, which saves the entered
     * value when the dialog was positively closed.
     * @param positive Did the user press the positive button?
     */
    @Override
    protected void onDialogClosed(boolean positive) {
        if (positive) {
            // The listener receives [hour, minute].
            int[] values = {picker.getCurrentHour(), picker.getCurrentMinute()};

            if (callChangeListener(values)) {
                hour = values[0];
                minute = values[1];

                // HH:mm pads the same way as onAttachedToActivity, so 9:05 shows as "09:05" on
                // both paths. Only hour and minute come from the picker; the date part is today
                // and is not shown.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                Date date = new Date();
                date.setHours(picker.getCurrentHour());
                date.setMinutes(picker.getCurrentMinute());
                this.setSummary(sdf.format(date));
            }
        }
    }
}
