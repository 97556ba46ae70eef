package net.allenia.phoneweaver.config;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import net.allenia.phoneweaver.CrashHandler;
import net.allenia.phoneweaver.LayoutRes;
import net.allenia.phoneweaver.Profile;
import net.allenia.phoneweaver.ProfileManager;
import net.allenia.phoneweaver.ResString;

/**
 * Action-bar variant of Config for API 11 and up. Tabs swap fragments instead of hosting
 * activities.
 */
@SuppressLint("InlinedApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ConfigFragment extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

		// Set up front, so leaving by Back still reports RESULT_OK.
		setResult(Activity.RESULT_OK);
		
		// A missing extra falls back to profile 0. load must run before the static getProfile
		// lookup.
		int mID = getIntent().getIntExtra("net.allenia.phoneweaver.ProfileID", 0);
		
		ProfileManager manager = new ProfileManager(this);
		manager.load();
		Profile profile = ProfileManager.getProfile(mID);
		
		setContentView(LayoutRes.config);
		
		final ActionBar bar = getActionBar();
		bar.setTitle(getString(ResString.profile_label) + ": " + profile.getName()); //$NON-NLS-1$
		
		bar.setDisplayHomeAsUpEnabled(true);

		// Action-bar tabs are only displayed in tab navigation mode.
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Each listener is given the localized tab title as its tag, so the four tab strings must
		// differ.
		bar.addTab(bar.newTab().setText(ResString.trigger_tab).setTabListener(new ActionBarTabListener<TriggerFragment>(
                this, getString(ResString.trigger_tab), TriggerFragment.class)));
		bar.addTab(bar.newTab().setText(ResString.sound_tab).setTabListener(new ActionBarTabListener<SoundFragment>(
                this, getString(ResString.sound_tab), SoundFragment.class)));
		bar.addTab(bar.newTab().setText(ResString.comm_tab).setTabListener(new ActionBarTabListener<CommFragment>(
                this, getString(ResString.comm_tab), CommFragment.class)));
		bar.addTab(bar.newTab().setText(ResString.other_tab).setTabListener(new ActionBarTabListener<OtherFragment>(
                this, getString(ResString.other_tab), OtherFragment.class)));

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
