/*
 * Builds each row of the profile list from the activity's profile manager: the name on the first
 * label, a type-and-status summary on the second, and an icon that shows whether the profile is
 * enabled.
 */
package net.allenia.phoneweaver.config.profiles;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.allenia.icons.IconLoader;
import net.allenia.phoneweaver.logic.Profile;
import net.allenia.store.phoneweaver.R;

class ProfileListAdapter extends ArrayAdapter {

    final EditMainActivity activity;

	public ProfileListAdapter(EditMainActivity owner, Context context) {
		super(context, R.layout.list_item_edit);
		activity = owner;
	}

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        // Recycled rows are reused as they are; only a missing view is inflated, without attaching
        // it to the parent.
        if (v == null) {
            v = activity.getLayoutInflater().inflate(R.layout.list_item_edit, parent, false);
        }
        TextView label1 = (TextView) v.findViewById(R.id.label1);
        TextView label2 = (TextView) v.findViewById(R.id.label2);
        ImageView icon = (ImageView) v.findViewById(R.id.icon);

        // The row position is passed straight to getProfile, so row order must match the manager's
        // profile indexes.
        Profile pitem = activity.profileManager.getProfile(pos);
        label1.setText(pitem.getName());
        String summary2 = "";
        // Types outside 0 to 4 leave the summary empty before the suffixes below.
        switch (pitem.getType()) {
	        case 0:
	        	if (pitem.hasStartTime())
	        		summary2 = activity.getString(R.string.manual_with_time);
	        	else
	        		summary2 = activity.getString(R.string.manual);
	            break;
	        case 1:
	        	summary2 = activity.getString(R.string.Time);
	            break;
	        case 2:
	        	summary2 = activity.getString(R.string.Location);
	            break;
	        case 3:
	        	summary2 = activity.getString(R.string.Agenda);
	            break;
	        case 4:
	        	summary2 = activity.getString(R.string.power);
	        	break;
        }
        if (pitem.isTimed())
        {
        	// Example: a timed location profile reads as the Location string, two spaces, then the
        	// manager's formatted time range.
        	summary2 += "  "+activity.profileManager.formatTimeRange(pitem.getStartTime(),pitem.getEndTime());
        }
        if (!pitem.isVisible())
        {
        	// A hidden profile gets a comma and the menu_hidden text appended after any time
        	// range.
        	summary2 += ",  "+activity.getString(R.string.menu_hidden);
        }
        if (pitem.isEnabled())
        {
        	icon.setImageDrawable(IconLoader.loadDrawable(activity,pitem.getIcon()));
	    }
        else
        {
        	icon.setImageResource(R.drawable.no);
        }
        label2.setText(summary2);

        return v;
    }
}
