/*
 * Turns a multi-choice selection into the time filters of the owning EditTriggerFragment's
 * profile, then sets the fragment's time-filter summary to "ignore" or "specific". Labels are
 * passed in, and each checked index is looked up in them.
 */
package net.allenia.phoneweaver.config.profiles;

import android.preference.Preference;

import net.allenia.store.phoneweaver.R;

/** Multi-choice filter listener.
 */
class AppSelectionListener implements Preference.OnPreferenceChangeListener {

	final EditTriggerFragment owner;
	final CharSequence[] labels;

	AppSelectionListener(EditTriggerFragment p, CharSequence l[]) {
		owner = p;
		labels = l;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		try {
			boolean selected[] = (boolean[]) newValue;
			owner.profile.clearTimeFilters();
			// Entry 0 means no filter. When it is checked, the filters stay cleared. Otherwise
			// entry i adds labels[i], so [false,true,false,true] adds labels 1 and 3.
			if (!selected[0])
				for (int i = 1; i < selected.length; i++)
					if (selected[i])
						owner.profile.addTimeFilter((String) labels[i]);
		} catch (Exception ex) {
			// A failed cast rejects the change after the filters were already cleared.
			owner.logger.log("ERROR 413:" + ex.getMessage());
			return false;
		}
		if (!owner.profile.hasTimeFilters())
			owner.timeFilterPref.setSummary(R.string.ignore);
		else
			owner.timeFilterPref.setSummary(R.string.specific);
		return true;
	}
}
