package net.allenia.phoneweaver.config.profiles;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import net.allenia.phoneweaver.logic.Profile;
import net.allenia.phoneweaver.logic.ProfileManager;
import net.allenia.phoneweaver.util.CrashReporter;
import net.allenia.store.phoneweaver.R;

/**
 * Editor of one profile: its four tabs page through a ViewPager, and the action-bar tabs follow
 * the pages.
 */
@SuppressLint("InlinedApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ConfigActivity extends FragmentActivity {

	ViewPager pager;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

		// Set up front, so leaving by Back still reports RESULT_OK.
		setResult(Activity.RESULT_OK);
		
		// A missing extra falls back to profile 0.
		int mID = getIntent().getIntExtra("net.allenia.phoneweaver.ProfileID", 0);
		
		ProfileManager manager = new ProfileManager(this);
		manager.load();
		Profile profile = manager.getProfile(mID);
		
		setContentView(R.layout.config);
		
		final ActionBar bar = getActionBar();
		bar.setTitle(getString(R.string.profile_label) + ": " + profile.getName()); //$NON-NLS-1$
		
		bar.setDisplayHomeAsUpEnabled(true);

		// Action-bar tabs are only displayed in tab navigation mode.
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ProfilePagerAdapter(this, getSupportFragmentManager()));
		ConfigTabListener tabListener = new ConfigTabListener(this);
		pager.setOnPageChangeListener(tabListener);

		// The tabs are in the order of ProfilePagerAdapter's pages.
		bar.addTab(bar.newTab().setText(R.string.trigger_tab).setTabListener(tabListener));
		bar.addTab(bar.newTab().setText(R.string.sound_tab).setTabListener(tabListener));
		bar.addTab(bar.newTab().setText(R.string.comm_tab).setTabListener(tabListener));
		bar.addTab(bar.newTab().setText(R.string.other_tab).setTabListener(tabListener));

	}

	/**
	 * A result for a request of the fragment itself reaches it through the fragment manager; one
	 * that a tab asked for through this activity goes to the tab on screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode >> 16) == 0) {
			ActivityResultCallback page = (ActivityResultCallback) getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
			if (page != null)
				page.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** Dialog 1: call filters need CallWeaver, which is not installed. */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != 1)
			return null;
		return new AlertDialog.Builder(this).setTitle(R.string.callweaver_title)
				.setMessage(R.string.callweaver_message).setPositiveButton(R.string.ok, null).create();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean rc = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			rc = true;
			break;
		}

		return rc;
	}

}
