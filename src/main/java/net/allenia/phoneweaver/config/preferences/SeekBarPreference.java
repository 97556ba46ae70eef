/*
 * Dialog preference for a percentage with two overrides: a no-change checkbox and an optional
 * automatic checkbox. Callers pass the stored value through setValues or setValuesWithAutomatic,
 * and the slider works on that value shifted up by 3. On OK the controls are turned back into a
 * three-int array of no-change flag, value and automatic flag for the change listener. The summary
 * is rebuilt from the same fields whenever they change.
 */
package net.allenia.phoneweaver.config.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import net.allenia.store.phoneweaver.R;

public class SeekBarPreference extends DialogPreference
{

   SeekBar seekBar;
   CheckBox noChangeBox;
   TextView valueLabel;
   /**
    * Slider range 0 to 106 in bar units; after removing the shift of 3 this covers stored values
    * -3 to 103.
    */
   private int maxProgress = 106;
   /**
    * Slider position, always the stored value plus 3: stored 50 is held as 53 and shown as 50%.
    * Before any setter runs, this default of 50 shows as 47%.
    */
   private int progressValue = 50;
   /**
    * True means the setting is left alone. The stored form is the inverse: 0 for no change,
    * anything else for a value.
    */
   private boolean noChange = true;
   private boolean automatic = false;
   private boolean automaticEnabled = false;
   private Context context;

   CheckBox automaticBox;

   public SeekBarPreference(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      this.context = context;
   }

   protected String getSummaryText()
   {
      // No-change wins over both other cases, and automatic wins over the number. For example,
      // noChange false, automatic false and progressValue 73 gives "70%".
      if (automatic && !noChange)
         return context.getString(R.string.automatic);
      else if (!noChange)
         return Integer.toString(progressValue - 3) + "%";
      else
         return context.getString(R.string.no_change);
   }
   
   public void setValues(int noChangeValue, int progress)
   {
      this.noChange = (noChangeValue == 0);
      // Sets only the no-change flag and the value. automatic keeps its earlier value, and the
      // automatic box stays hidden unless setValuesWithAutomatic ran before.
      this.progressValue = progress + 3;
      setSummary(getSummaryText());
   }
   
   public void setValuesWithAutomatic(int noChangeValue, int progress, int automaticValue)
   {
      this.noChange = (noChangeValue == 0);
      this.automatic = (automaticValue == 1);
      // Once set, automaticEnabled stays true for the life of this object, so the automatic box
      // shows on every later opening.
      this.automaticEnabled = true;
      this.progressValue = progress + 3;
      setSummary(getSummaryText());
   }

   @Override
   protected void onAttachedToActivity()
   {
      super.onAttachedToActivity();
      // Refreshes the summary once attached, so the row shows text even if no setter has run.
      setSummary(getSummaryText());
   }

   @Override
   protected View onCreateDialogView()
   {
      LinearLayout.LayoutParams params;
      LinearLayout.LayoutParams sliderParams;
      LinearLayout layout = new LinearLayout(getContext());
      layout.setPadding(25, 5, 25, 5);
      layout.setOrientation(LinearLayout.VERTICAL);

      params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
               LinearLayout.LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.CENTER_HORIZONTAL;

      sliderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
               LinearLayout.LayoutParams.WRAP_CONTENT);
      sliderParams.gravity = Gravity.CENTER_HORIZONTAL;

      noChangeBox = new CheckBox(context);
      noChangeBox.setChecked(noChange);
      noChangeBox.setText(R.string.no_change);
      noChangeBox.setLayoutParams(params);

      // The automatic box is always created, even when hidden, because onDialogClosed reads its
      // checked state.
      automaticBox = new CheckBox(context);
      automaticBox.setChecked(automatic);
      automaticBox.setText(R.string.automatic);
      automaticBox.setLayoutParams(params);
      if (!automaticEnabled)
         automaticBox.setVisibility(View.GONE);
      
      // Automatic can be ticked only while no-change is off.
      automaticBox.setEnabled(!noChangeBox.isChecked());

      seekBar = new SeekBar(context);
      seekBar.setMax(maxProgress);
      seekBar.setProgress(progressValue);
      seekBar.setLayoutParams(sliderParams);
      // The slider is live only when neither override box is checked.
      seekBar.setEnabled(!noChangeBox.isChecked() && !automaticBox.isChecked());

      valueLabel = new TextView(context);
      valueLabel.setGravity(Gravity.CENTER_HORIZONTAL);
      valueLabel.setTextSize(16);
      valueLabel.setText(Integer.toString(progressValue - 3) + "%");

      // The three listeners get this preference, so they can reach the package-private slider,
      // boxes and label.
      noChangeBox.setOnCheckedChangeListener(new SeekBarCheckedChangeListener(
               this));

      automaticBox.setOnCheckedChangeListener(new SeekBarToggleListener(
               this));

      seekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(
               this));

      layout.addView(noChangeBox);
      if (automaticEnabled)
         layout.addView(automaticBox);
      layout.addView(valueLabel, sliderParams);
      layout.addView(seekBar);

      return layout;
   }

   // Save if yes
   @Override
   protected void onDialogClosed(boolean positiveResult)
   {
      if (positiveResult)
      {
         int[] seekBarValues = new int[3];
         
         // Fixed order: [0] is 0 for no change and 1 for a value, [1] is the stored value with the
         // shift removed, and [2] is 1 for automatic. For example, bar 80 with both boxes clear
         // gives {1, 77, 0}.
         seekBarValues[0] = (noChangeBox.isChecked() ? 0 : 1);
         seekBarValues[1] = seekBar.getProgress();
         seekBarValues[1] -= 3;
         seekBarValues[2] = (automaticBox.isChecked() ? 1 : 0);

         // The fields and summary change only when the listener accepts; otherwise the next
         // opening shows the old state again.
         if (callChangeListener( seekBarValues ))
         {
            noChange = (seekBarValues[0] == 0);
            automatic = (seekBarValues[2] == 1);
            // The shift is added back, so progressValue keeps holding the bar position for the
            // next opening.
            progressValue = seekBarValues[1] + 3;
            setSummary(getSummaryText());
         }
      }
   }

}
