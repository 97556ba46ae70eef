/*
 * Stores the chosen NFC tag and shows the matching label from a parallel labels array as the
 * summary.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

/** List Value listener.
 */
class ListValueListener implements Preference.OnPreferenceChangeListener {
	final EditTriggerFragment owner;
	final CharSequence[] labels;

	ListValueListener(EditTriggerFragment p, CharSequence[] l) {
		owner = p;
		labels = l;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		try {
			owner.profile.setNfcTag(newValue.toString());
			// If the value is not among the entry values, index -1 throws, and the change is
			// rejected after the tag was already stored.
			owner.nfcTagPref.setSummary(labels[owner.nfcTagPref
					.findIndexOfValue(newValue.toString())]);
		} catch (Exception ex) {
			owner.logger.log("ERROR 416:" + ex.getMessage());
			return false;
		}
		return true;
	}
}
