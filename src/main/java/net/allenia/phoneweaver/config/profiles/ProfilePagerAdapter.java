package net.allenia.phoneweaver.config.profiles;

import android.support.v4.app.Fragment;

public class ProfilePagerAdapter extends android.support.v4.app.ac {

	final ConfigActivity activity;

	public ProfilePagerAdapter(final ConfigActivity a, final android.support.v4.app.u fm) {
		super(fm);
		activity = a;
	}

	@Override
	public Fragment a(final int i) {
		Fragment frag;
		// Every call builds a new fragment; 1 to 3 get their own, and any other index gets an
		// EditTriggerFragment.
		switch (i) {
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
	public int b() {
		return 4;
	}
}
