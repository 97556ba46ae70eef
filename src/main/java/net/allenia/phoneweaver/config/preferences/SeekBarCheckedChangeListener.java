package net.allenia.phoneweaver.config.preferences;

import android.widget.CompoundButton;

/**
 *
 * Listener for the checkbox that leaves the value unchanged.
 *
 * While it is checked, the automatic checkbox and the seekbar are disabled.
 *
 */
class SeekBarCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
	final SeekBarPreference preference;
	
	SeekBarCheckedChangeListener(SeekBarPreference preference) {
		this.preference = preference;
	}

	public void onCheckedChanged(CompoundButton cáll,boolean isChecked) {
		// disable the automatic adjustment button
		preference.automaticBox.setEnabled(!isChecked);
		// The seekbar stays disabled while either box is checked; e.g. unchecking "no change"
		// while automatic is checked keeps it off.
		preference.seekBar.setEnabled(!isChecked && !preference.automaticBox.isChecked());
	}

};
