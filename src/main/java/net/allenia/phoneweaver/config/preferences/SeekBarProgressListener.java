package net.allenia.phoneweaver.config.preferences;

import android.widget.SeekBar;

/** 
 *
 * This class provides a listener on changes in the seekbar and updates the percent label.
 *
 */
class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener {
	final SeekBarPreference preference;
	
	/**
	 *
	 * Default constructor for the class. 
	 */
	SeekBarProgressListener(SeekBarPreference preference) {
		this.preference = preference;
	}

	/**
	 *
	 * Not used.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 *
	 * Handler for a change in the value of the seekbar.
	 *
	 * The usable progress range is 3 to 103; the bar is pushed back into it and the label shows
	 * the progress shifted by 3 as a percentage between 0% and 100%.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The label is computed from the reported progress and clamped on its own, independent of
		// the bar being reset.
		int label = progress;
		if (progress > 103) {

			preference.seekBar.setProgress(103);
		}
		if (progress < 3) {
			preference.seekBar.setProgress(3);
		}
		// The shift maps progress to percent, e.g. 53 shows "50%", 3 shows "0%" and 103 shows
		// "100%".
		label -= 3;

		if (label > 100) {
			label = 100;
		}
		if (label < 0) {
			label = 0;
		}
		preference.valueLabel.setText(Integer.toString(label) + "%");
	}

	/**
	 * Not used.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
};
