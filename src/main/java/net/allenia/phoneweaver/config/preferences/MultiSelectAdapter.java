package net.allenia.phoneweaver.config.preferences;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.allenia.store.phoneweaver.R;

/**
 *
 * This adapter provides the list of items to be picked in the dialog of a
 * MultiSelectPreference.
 */
class MultiSelectAdapter extends ArrayAdapter {
	final MultiSelectPreference preference;
	
	public MultiSelectAdapter(MultiSelectPreference preference, Context context) {
		super(context, R.layout.data_item);
		this.preference = preference;
	}

	/**
	 *
	 * Get the view associated with the list entry that is scrolling into or out of scope.
	 *
	 * This should optimize into replacing the content of the old view, but if one is not
	 * provided, a new one should be created.
	 *
	 * @param which The multi-select item that the view should represent
	 * @param oldView The view (if any) that is scrolling out of scope.
	 * @param hostView The view that hosts the list view as well.
	 */
	@Override
	public View getView(int which, View oldView, ViewGroup hostView) {
		View inflatedView = oldView;
		
		if (inflatedView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflatedView = layoutInflater.inflate(R.layout.data_item, hostView, false);
		}
		
		// Set the resources in the subview to the values from the data-item
		TextView textView = (TextView) inflatedView.findViewById(R.id.data_text);
		ImageView imageView = (ImageView) inflatedView.findViewById(R.id.data_icon);
		
		// entries and checkedState are indexed by list position and must cover every item in the
		// adapter.
		textView.setText(preference.entries[which]);

		// The exclusive entries at the top show radio icons: the first one when allSelected is
		// set, otherwise the first two. With selectAllDefault set, every entry shows a check icon.
		int lastBool = preference.allSelected ? 1 : 2;
		if (which < (preference.selectAllDefault ? 0 : lastBool)) {
			if (preference.checkedState[which]) {
				imageView.setImageResource(R.drawable.btn_radio_on);
			} else {
				imageView.setImageResource(R.drawable.btn_radio_off);
			}
		} else {
			if (preference.phoneIcons) {
				// phone-style check icons
				if (preference.checkedState[which]) {
					imageView.setImageResource(R.drawable.phn_check_on);
				} else {
					imageView.setImageResource(R.drawable.phn_check_off);
				}
			} else {
				// plain check icons
				if (preference.checkedState[which]) {
					imageView.setImageResource(R.drawable.btn_check_on);
				} else {
					imageView.setImageResource(R.drawable.btn_check_off);
				}
			}
		}
		return inflatedView;
	}

};
