/*
 * Supplies four tab pages for the configuration activity, creating a new fragment for each
 * requested position.
 */
package net.allenia.phoneweaver.config.profiles;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class ProfilePagerAdapter extends FragmentPagerAdapter {

	final ConfigActivity activity;

	public ProfilePagerAdapter(final ConfigActivity a, final FragmentManager fm) {
		super(fm);
		activity = a;
	}

	@Override
	public Fragment getItem(final int i) {
		Fragment frag;
		switch (i) {
		// Position 0 and any position outside 1–3 fall to this default.
		default:
			frag = new EditTriggerFragment();
			break;
		case 1:
			frag = new FirstTabFragment();
			break;
		case 2:
			frag = new ProfileEditFragment();
			break;
		case 3:
			frag = new EditOtherFragment();
			break;
		}
		return frag;
	}

	@Override
	public int getCount() {
		// Must match the cases above, so positions 0 through 3 map to four different fragments.
		return 4;
	}
}
