package net.allenia.phoneweaver.config.preferences;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import net.allenia.icons.IconLoader;

/**
 *
 * This adapter provides the grid of icons for the user to pick from in the dialog of an
 * IconPreference.
 */
public class IconAdapter extends BaseAdapter {
	final IconPreference preference;
	private Context context;
	
	/**
	 *
	 * Creates an adapter for the dialog grid.
	 *
	 * @param preference The associated icon preference
	 * @param context The context to create the views with
	 */
	public IconAdapter(IconPreference preference, Context context) {
		super();
		this.preference = preference;
		this.context = context;
	}

	/**
	 *
	 * Get the number of items in the dialog grid
	 *
	 * @return The number of items in the grid (controlled by IconLoader)
	 */
	public int getCount() {
		// The count comes from IconLoader, so every grid position is an index that getAltIconId
		// and loadDrawable are given.
		return IconLoader.getAltIconCount(preference.context);
	}

	/**
	 *
	 * Not used.
	 *
	 * @param which The item position
	 * @return Always null
	 */
	public Object getItem(int which) {
		return null;
	}

	/**
	 *
	 * Not used.
	 *
	 * @param which The item position
	 * @return Always 0
	 */
	public long getItemId(int which) {
		return 0;
	}
	
	/**
	 *
	 * Get a fully initialized view for an icon grid view.
	 *
	 * @param which The (0-based) index of the item to get a view for
	 * @param oldView The (possible null) view being replaced
	 * @param hostView THe view that the grid view is sitting in
	 * @return The view associated with the requested grid item.
	 */
	public View getView(int which, View oldView, ViewGroup hostView) {
		ImageView imageView;
		if (oldView == null) {
			// Create a new ImageView to hold the icon.
			imageView = new ImageView(context);
			// Size the cell according to the screen density.
			float scale = preference.getContext().getResources().getDisplayMetrics().density;
			// A 60dp square cell, e.g. 90 px at density 1.5.
			imageView.setLayoutParams(new AbsListView.LayoutParams(
				(int) (60.0f * scale), (int) (60.0f * scale)));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Increase padding around the icon to make it look right
			int padding = (int)(16.0f * scale);
			// 16dp on each side, 24 px at density 1.5, which leaves 42 px for the icon in a 90 px
			// cell.
			imageView.setPadding(padding, padding, padding, padding);
		} else {
			// Recycled views keep the size and padding set when they were created.
			imageView = (ImageView) oldView;
		}
		
		imageView.setImageDrawable(IconLoader.loadDrawable(preference.context, which));
		return imageView;
	}
};
