package net.allenia.phoneweaver.config.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.allenia.store.phoneweaver.R;

/**
 *
 * List adapter showing the applications of the preference dialog with their icons. The
 * currently selected application is shown in bold.
 */
class AppListAdapter extends ArrayAdapter {
	final AppPreference preference;
	
	public AppListAdapter(AppPreference preference, Context context) {
		super(context, R.layout.application_item);
		this.preference = preference;
	}

	/**
	 *
	 * Get the view associated with the list entry that is scrolling into or out of scope.
	 *
	 * This should optimize into replacing the content of the old view, but if one is not
	 * provided, a new one should be created.
	 *
	 * @param which The app that the view should represent
	 * @param oldView The view (if any) that is scrolling out of scope.
	 * @param hostView The view that hosts the list view as well.
	 */
	@Override
	public View getView(int which, View oldView, ViewGroup hostView) {
		// Reuse the recycled row when one is given; inflate only when it is null.
		View inflatedView = oldView;
		
		if (inflatedView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false because the list view attaches the row itself.
			inflatedView = layoutInflater.inflate(R.layout.application_item, hostView, false);
		}
		
		// Set the resources in the subview to the values from the data-item
		TextView textView = (TextView) inflatedView.findViewById(R.id.app_text);
		ImageView imageView = (ImageView) inflatedView.findViewById(R.id.app_icon);
				
		String title = ((AppInfo) preference.apps.get(which)).title;
		textView.setText(title);
		// The selection is matched by title against preference.value, so apps that share a title
		// are all shown bold.
		if (title.equals(preference.value)) {
			textView.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			// Reset to normal explicitly, because a recycled row may still be bold.
			textView.setTypeface(Typeface.DEFAULT);
		}
		imageView.setImageDrawable(((AppInfo) preference.apps.get(which)).icon);
		return inflatedView;
	}

};
