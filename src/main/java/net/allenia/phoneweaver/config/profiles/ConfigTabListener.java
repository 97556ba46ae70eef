package net.allenia.phoneweaver.config.profiles;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

/**
 * Keeps the editor's action-bar tabs and its pages together: a tab shows its page, and a page
 * swiped to selects its tab.
 */
class ConfigTabListener extends ViewPager.SimpleOnPageChangeListener implements ActionBar.TabListener {

	final ConfigActivity activity;

	ConfigTabListener(ConfigActivity owner) {
		activity = owner;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		activity.pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onPageSelected(int position) {
		activity.getActionBar().setSelectedNavigationItem(position);
	}
}
