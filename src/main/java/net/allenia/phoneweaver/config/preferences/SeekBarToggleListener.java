package net.allenia.phoneweaver.config.preferences;

import android.widget.CompoundButton;

/**
 *
 * Listener for the automatic checkbox.
 *
 * The seekbar is only enabled while neither this checkbox nor the "no change" checkbox is
 * checked.
 *
 */
class SeekBarToggleListener implements CompoundButton.OnCheckedChangeListener {
	final SeekBarPreference preference;
	
	SeekBarToggleListener(SeekBarPreference preference) {
		this.preference = preference;
	}

	public void onCheckedChanged(CompoundButton cáll,boolean isChecked) {
		// Both checkboxes must be clear for the seekbar to be enabled, the same rule
		// SeekBarCheckedChangeListener applies.
		preference.seekBar.setEnabled(!preference.noChangeBox.isChecked() && !isChecked);
	}
};
