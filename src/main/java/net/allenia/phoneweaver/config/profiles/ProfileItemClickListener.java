/*
 * Starts ConfigActivity with request code 1 for a tapped row, passing the row id as the profile id
 * under the extra key ProfileEditFragment reads, and records that id on the activity.
 */
package net.allenia.phoneweaver.config.profiles;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

class ProfileItemClickListener implements OnItemClickListener {
    final EditMainActivity activity;

	ProfileItemClickListener(EditMainActivity owner) {
		activity = owner;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int pos, long id) {
		activity.selectedProfileId = (int) id;
        Intent intent = new Intent(activity, ConfigActivity.class);
        intent.putExtra("net.allenia.phoneweaver.ProfileID",(int)id);
        activity.startActivityForResult(intent,1);
	}
	
}
