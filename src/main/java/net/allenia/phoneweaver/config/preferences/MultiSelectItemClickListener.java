package net.allenia.phoneweaver.config.preferences;

import android.view.View;
import android.widget.AdapterView;

/**
 *
 * This class handles selection of item entries in the list of a MultiSelectPreference dialog.
 *
 * The first entries may act as exclusive (radio) options, the rest as check boxes.
 *
 */
class MultiSelectItemClickListener implements AdapterView.OnItemClickListener {
	final MultiSelectPreference preference;
	
	/**
	 *
	 * Creates a click listener for the multi item 
	 *
	 * @param preference that this listener is for
	 */
	MultiSelectItemClickListener(MultiSelectPreference preference) {
		this.preference = preference;
	}

	/**
	 *
	 * Handles the click event on an item in the list.
	 *
	 * @param adapterView The adapter view the click came through. 
	 * @param clickedView The view that was clicked
	 * @param which Which item was clicked in the view
	 * @param whichLong The row id of the clicked item, used as index
	 */
	public void onItemClick(AdapterView<?> adapterView, View clickedView, int which, long whichLong) {
		int position = (int) whichLong;
		// The toggled state is taken before any entry is changed.
		boolean newState = !preference.checkedState[position];

		switch (position) {
			case 0:
				if (!preference.selectAllDefault) {
					// An exclusive first entry stays checked on a repeat click, so it cannot be
					// cleared by tapping it.
					preference.checkedState[0] = true;
					// selecting the first option clears the others
					if (newState && !preference.keepOthersOnFirst) {
						for (int inx = 1; inx < preference.checkedState.length; inx++) {
							preference.checkedState[inx] = false;
						}
					}
					break;
				}
				// falls through when the first entry is an ordinary one
			case 1:
				if (!preference.allSelected && !preference.selectAllDefault) {
					// The second entry is exclusive only while neither allSelected nor
					// selectAllDefault is set.
					preference.checkedState[1] = true;
					if (newState) {
						// clear off the checked states
						// immediately since the
						// second option is exclusive
						for (int inx = 0; inx < preference.checkedState.length; inx++) {
							if (inx != 1) {
								preference.checkedState[inx] = false;
							}
						}
					}
					break;
				}
				// falls through when the second entry is an ordinary one
			default: {
				// In select-all-default mode entries 0 and 1 are ordinary check boxes and keep their state.
				if (!preference.selectAllDefault)
					preference.checkedState[0] = false;
				int inx;
				if (!preference.allSelected && !preference.selectAllDefault) {
					preference.checkedState[1] = false;
					// inx marks the first ordinary checkbox, where the search for remaining checks
					// starts.
					inx = 2;
				} else {
					inx = 1;
				}
				preference.checkedState[position] = newState;
				// For example, unchecking the last checked box while allowEmpty is false checks
				// entry 0 again.
				if (!newState && !preference.allowEmpty) {
					// fall back to the first option when nothing is checked anymore
					boolean empty = true;
					for (; inx < preference.checkedState.length; inx++) {
						if (preference.checkedState[inx]) {
							empty = false;
						}
					}
					if (empty) {
						preference.checkedState[0] = true;
					}
				}
				break;
			}
		}
		
		// Refills one placeholder per entry to redraw the list; getView reads entries and
		// checkedState, not these items.
		preference.adapter.clear();
		for (int inx = 0; inx < preference.entries.length; inx++) {
			preference.adapter.add("");
		}
	}

};
