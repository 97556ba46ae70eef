package net.allenia.phoneweaver.config;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import net.allenia.phoneweaver.ResString;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Custom preference that lets the user pick days of the week, hour and minute.
 */
public class WeekTimePickerPreference extends DialogPreference {

    /** A reference to context */
    private Context context;

    /** A reference to the time picker used to select hour and minute */
    private TimePicker picker;

    /** Checkbox array for selecting days of the week */
    private CheckBox[] dayBoxes;

    /** Array of days selected */
    private boolean[] days = new boolean[7];

    /** Hour and minute values */
    private int minute = 0, hour = 0, extra;

    /**
     * Shared constructor that sets all days unselected by default
     * @param context
     */
    public WeekTimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < 7; i++) days[i] = false;
        this.context = context;

    }

    /**
     * Standard constructor
     * @see DialogPreference#DialogPreference(Context, AttributeSet, int)
     */
    public WeekTimePickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        for (int i = 0; i < 7; i++) days[i] = false;
        this.context = context;
    }

    /** Builds the summary string */
    private String buildSummary() {
        // Each chosen day label is followed by "-", then four spaces and the time. Days 0 and 2 at
        // 9:05 give "<first>-<third>-    09:05", keeping the trailing dash. With no day chosen the
        // summary is empty and the time is omitted.
        String summary = "";
        if (days[0]) summary = context.getString(ResString.firstDay) + "-";
        if (days[1]) summary += context.getString(ResString.secondDay) + "-";
        if (days[2]) summary += context.getString(ResString.thirdDay) + "-";
        if (days[3]) summary += context.getString(ResString.fourthDay) + "-";
        if (days[4]) summary += context.getString(ResString.fifthDay) + "-";
        if (days[5]) summary += context.getString(ResString.sixthDay) + "-";
        if (days[6]) summary += context.getString(ResString.seventhDay) + "-";

        // This compares references. summary still points at the "" literal only when nothing was
        // appended, because every concatenation makes a new string.
        if (summary != "") {
            summary += "    ";
            summary += (hour < 10 ? "0" + Integer.toString(hour) + ":" : Integer.toString(hour) + ":");
            summary += (minute < 10 ? "0" + Integer.toString(minute) : Integer.toString(minute));
        }

        return summary;
    }

    /** This method stores the given values and sets the summary text */
    protected final void restoreState(int[] selectedDays) {
        // Expects at least 10 entries. Indexes 0 to 6 are day flags where only 1 means selected; 7
        // is the hour, 8 the minute and 9 the extra value. This is the same layout onDialogClosed
        // sends to the listener.
        for (int i = 0; i < 7; i++)
            days[i] = (selectedDays[i] == 1);

        hour = selectedDays[7];
        minute = selectedDays[8];
        // extra is neither shown nor edited here. It is only carried through to values[9].
        extra = selectedDays[9];

        this.setSummary(buildSummary());
    }

    /**
     * Set the summary to the selected days and time
     * @see android.preference.Preference#onAttachedToActivity()
     */
    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        this.setSummary(buildSummary());
    }

    /**
     * @see DialogPreference#onCreateDialogView()
     */
    @Override
    protected View onCreateDialogView() {
        //Create and populate the CheckBoxes
        dayBoxes = new CheckBox[8];
        // There are eight boxes for seven days. The eighth is a blank spacer, so each row holds
        // four equally weighted cells.
        for (int i = 0; i < 8; i++) {
            dayBoxes[i] = new CheckBox(this.getContext());
            // The spacer has no backing day, so it is left unchecked.
            if (i < 7) dayBoxes[i].setChecked(days[i]);
            if (i == 0) dayBoxes[i].setText(ResString.firstDay);
            if (i == 1) dayBoxes[i].setText(ResString.secondDay);
            if (i == 2) dayBoxes[i].setText(ResString.thirdDay);
            if (i == 3) dayBoxes[i].setText(ResString.fourthDay);
            if (i == 4) dayBoxes[i].setText(ResString.fifthDay);
            if (i == 5) dayBoxes[i].setText(ResString.sixthDay);
            if (i == 6) dayBoxes[i].setText(ResString.seventhDay);
            if (i == 7) dayBoxes[i].setText("   ");
        }

        //Create and populate the TimePicker
        picker = new TimePicker(this.getContext());
        // The 24-hour view matches the HH:mm summary.
        picker.setIs24HourView(true);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);

        //Create the topmost linear layout
        LinearLayout layout1 = new LinearLayout(context);

        //Depending on the orientation, either add the CheckBoxes beside the
        //TimePicker, or below it.
        int orientation = context.getResources().getConfiguration().orientation;
        // Any orientation other than portrait, square or undefined places the checkboxes to the
        // right of the picker.
        if (orientation != Configuration.ORIENTATION_PORTRAIT &&
            orientation != Configuration.ORIENTATION_SQUARE &&
            orientation != Configuration.ORIENTATION_UNDEFINED) {

            layout1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            layout1.setOrientation(LinearLayout.HORIZONTAL);
            layout1.addView(picker);

            //Create and add a layout for the checkboxes
            LinearLayout layout2 = new LinearLayout(context);
            layout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            layout2.setOrientation(LinearLayout.VERTICAL);
            layout1.addView(layout2);

            //Create and populate the linear layouts that divide the checkboxes per row
            LinearLayout lv3 = new LinearLayout(context);
            lv3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            lv3.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < 4; i++) {
                // A weight of 1 on each box spreads the four across the row evenly.
                dayBoxes[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                lv3.addView(dayBoxes[i]);
            }
            layout2.addView(lv3);

            LinearLayout lv4 = new LinearLayout(context);
            lv4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            lv4.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 4; i < 8; i++) {
                dayBoxes[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                lv4.addView(dayBoxes[i]);
            }

            //Hide the blank checkbox that's there to fill empty space
            dayBoxes[7].setVisibility(View.INVISIBLE);
            layout2.addView(lv4);
        }

        //Otherwise use a vertical linear layout and place the picker on
        //top, and the checkboxes below in two horizontal rows
        else {
            //Create a vertical linear layout
            layout1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            layout1.setOrientation(LinearLayout.VERTICAL);
            layout1.addView(picker);

            //Create and populate the linear layouts that divide the checkboxes per row
            LinearLayout lv3 = new LinearLayout(context);
            lv3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            lv3.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < 4; i++) {
                dayBoxes[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                lv3.addView(dayBoxes[i]);
            }
            layout1.addView(lv3);

            LinearLayout lv4 = new LinearLayout(context);
            lv4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            lv4.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 4; i < 8; i++) {
                dayBoxes[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                lv4.addView(dayBoxes[i]);
            }

            //Hide the blank checkbox that's there to fill empty space
            dayBoxes[7].setVisibility(View.INVISIBLE);
            layout1.addView(lv4);
        }

        return layout1;
    }

    /**
     * Called when the dialog is closed, which saves the entered
     * value when the dialog was positively closed.
     * @param positive Did the user press the positive button?
     */
    @Override
    protected void onDialogClosed(boolean positive) {
        if (positive) {
            picker.clearFocus();
            int[] values = new int[10];
            for (int i = 0; i < 7; i++) {
                // days, hour and minute, like the summary, wait on the listener's answer.
                values[i] = dayBoxes[i].isChecked() ? 1 : 0;
            }
            values[7] = picker.getCurrentHour();
            values[8] = picker.getCurrentMinute();
            // extra goes back unchanged, so a round trip through restoreState keeps it.
            values[9] = extra;      //save the original extra value

            if (callChangeListener(values)) {
                restoreState(values);
                //Build the summary param that displays the selected days
                String summary = "";
                // This builds the same format as buildSummary. HH:mm gives the same zero padding
                // as the manual code there.
                if (dayBoxes[0].isChecked()) summary = context.getString(ResString.firstDay) + "-";
                if (dayBoxes[1].isChecked()) summary += context.getString(ResString.secondDay) + "-";
                if (dayBoxes[2].isChecked()) summary += context.getString(ResString.thirdDay) + "-";
                if (dayBoxes[3].isChecked()) summary += context.getString(ResString.fourthDay) + "-";
                if (dayBoxes[4].isChecked()) summary += context.getString(ResString.fifthDay) + "-";
                if (dayBoxes[5].isChecked()) summary += context.getString(ResString.sixthDay) + "-";
                if (dayBoxes[6].isChecked()) summary += context.getString(ResString.seventhDay) + "-";

                // Same reference comparison as in buildSummary: true only when no day was
                // appended.
                if (summary != "") {
                    summary += "    ";
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    Date date = new Date();
                    date.setHours(picker.getCurrentHour());
                    date.setMinutes(picker.getCurrentMinute());
                    summary += sdf.format(date);
                }

                this.setSummary(summary);
            }
        }
    }
}
