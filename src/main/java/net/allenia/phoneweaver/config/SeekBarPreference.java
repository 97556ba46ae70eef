package net.allenia.phoneweaver.config;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import net.allenia.phoneweaver.ResString;

/**
 * Custom dialog preference that provides a seek bar,
 * along with one or two check boxes.
 */
public class SeekBarPreference extends DialogPreference {

    /** Quick access to context */
    private Context context;

    /** The seek bar instance that's generated when the dialog's shown */
    SeekBar seekBar;

    /** The seek bar max value */
    private int maxProgress = 106;

    /** The current value */
    private int progress = 50;

    /** Checkbox values */
    private boolean firstChecked = true, secondChecked = false;

    /** Whether the second checkbox is shown */
    private boolean secondVisible = false;

    /** Dialog controls */
    CheckBox firstBox, secondBox;
    TextView valueText;

    /**
     * Standard constructor that saves a reference to the context
     * @see DialogPreference#DialogPreference(Context, AttributeSet)
     */
    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /** Builds the summary string */
    private String buildSummary() {
        // Second label only when the second box is checked and the first is not. Percentage when
        // neither is checked. First label whenever the first is checked, whatever the second
        // holds.
        String summary;

        //Use the second checkbox text, the percentage, or the first checkbox text
        if (secondChecked && !firstChecked)
            summary = context.getString(ResString.secondCheckBoxLabel);
        else if (!firstChecked)
            summary = Integer.toString(progress-3) + "%";
        else
            summary = context.getString(ResString.firstCheckBoxLabel);

        return summary;
    }

    /**
     * Sets the seek bar and first checkbox state
     * @param i The first checkbox state. 0 = checked, 1 = unchecked
     * @param j The seek bar value without its offset of 3
     */
    protected final void restoreValues(int i, int j) {
        // 0 means checked; any other value means unchecked.
        firstChecked = (i == 0);
        // progress holds the value plus an offset of 3. j = 50 gives progress 53, which is shown
        // as "50%". With a max of 106 the shown range is -3 to 103.
        progress = (3 + j);
        this.setSummary(buildSummary());
    }

    /** Same as restoreValues, but sets state for both checkboxes */
    protected final void restoreValuesWithSecond(int i, int j, int k) {
        firstChecked = (i == 0);
        // The convention is the reverse of the first box: here 1 means checked.
        secondChecked = (k == 1);
        // Only this method makes the second box appear in the dialog.
        secondVisible = true;
        progress = (3 + j);
        this.setSummary(buildSummary());
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        // The summary is rebuilt from the current fields each time the preference is attached.
        this.setSummary(buildSummary());
    }

    /**
     * @see DialogPreference#onCreateDialogView()
     */
    @Override
    protected View onCreateDialogView() {
        //Create a linear layout as the parent view
        LinearLayout layout = new LinearLayout(this.getContext());
        layout.setPadding(25, 5, 25, 5);
        layout.setOrientation(LinearLayout.VERTICAL);

        //Create and add a checkbox, seekbar, and text view
        LinearLayout.LayoutParams lpCheckBox = new LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.FILL_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        lpCheckBox.gravity = Gravity.CENTER_HORIZONTAL;

        LinearLayout.LayoutParams lpSeekbar = new LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.FILL_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        lpSeekbar.gravity = Gravity.CENTER_HORIZONTAL;

        firstBox = new CheckBox(context);
        firstBox.setChecked(firstChecked);
        firstBox.setText(ResString.firstCheckBoxLabel);
        firstBox.setLayoutParams(lpCheckBox);

        secondBox = new CheckBox(context);
        secondBox.setChecked(secondChecked);
        secondBox.setText(ResString.secondCheckBoxLabel);
        secondBox.setLayoutParams(lpCheckBox);
        if (!secondVisible) secondBox.setVisibility(View.GONE);
        // These enabled states are set from the restored values: the second box is usable only
        // while the first is unchecked.
        secondBox.setEnabled(!firstBox.isChecked());

        seekBar = new SeekBar(context);
        seekBar.setMax(maxProgress);
        seekBar.setProgress(progress);
        seekBar.setLayoutParams(lpSeekbar);
        // The seek bar starts enabled only when neither box is checked.
        seekBar.setEnabled(!firstBox.isChecked() && !secondBox.isChecked());

        valueText = new TextView(context);
        valueText.setGravity(Gravity.CENTER_HORIZONTAL);
        valueText.setTextSize(16);
        valueText.setText(Integer.toString(progress-3) + "%");

        //Set event handlers after everything is initialized
        firstBox.setOnCheckedChangeListener(new FirstBoxListener(this));
        secondBox.setOnCheckedChangeListener(new SecondBoxListener(this));
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

        layout.addView(firstBox);
        // secondBox is always built but added to the layout only when visible.
        if (secondVisible) layout.addView(secondBox);
        // valueText reuses the seek bar's centred params.
        layout.addView(valueText, lpSeekbar);
        layout.addView(seekBar);

        return layout;
    }

    /**
     * Called when the dialog is closed, which saves the values
     * when the dialog was positively closed.
     * @param positive Did the user press the positive button?
     */
    @Override
    protected void onDialogClosed(boolean positive) {
        if (positive) {
            int[] values = new int[3];
            // The encodings match restoreValuesWithSecond, so values accepted here can be fed
            // straight back into it. A bar at 53 is stored as 50.
            values[0] = firstBox.isChecked() ? 0 : 1;       //use seekbar
            values[1] = seekBar.getProgress() - 3;          //seek bar value
            values[2] = secondBox.isChecked() ? 1 : 0;      //second checkbox

            // The fields and the summary change only if the listener accepts.
            if (callChangeListener(values)) {
                firstChecked = values[0] == 0;
                secondChecked = values[2] == 1;
                progress = values[1] + 3;
                this.setSummary(buildSummary());
            }
        }
    }
}
