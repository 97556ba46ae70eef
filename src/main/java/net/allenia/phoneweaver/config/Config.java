/*
 * Hosts the editors for one profile as four tabs: trigger, sound, comm and other. The profile ID
 * arrives as the net.allenia.phoneweaver.ProfileID int extra, defaulting to 0. The same extra is
 * copied into each tab's intent so every child activity receives that profile. Here the profile is
 * only read to show its name in a custom title bar, and a crash handler is installed first.
 */
package net.allenia.phoneweaver.config;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import net.allenia.phoneweaver.CrashHandler;
import net.allenia.phoneweaver.DrawableRes;
import net.allenia.phoneweaver.LayoutRes;
import net.allenia.phoneweaver.Profile;
import net.allenia.phoneweaver.ProfileManager;
import net.allenia.phoneweaver.ResString;
import net.allenia.phoneweaver.ViewIdRes;

@SuppressWarnings("deprecation")
public class Config extends TabActivity {

	private TextView titleView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

		// The result is set to OK up front, so the caller receives OK however the screen is left.
		setResult(Activity.RESULT_OK);
		
		int mID = getIntent().getIntExtra("net.allenia.phoneweaver.ProfileID", 0);
		
		ProfileManager manager = new ProfileManager(this);
		manager.load();
		Profile profile = ProfileManager.getProfile(mID);
		
		// Android requires the custom-title feature to be requested before setContentView; the
		// title layout is then applied through setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(LayoutRes.config);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				LayoutRes.custom_title);
		// The same TextView field is reused: first for the app title, then for the profile label
		// followed by the profile name.
		titleView = (TextView) findViewById(ViewIdRes.TextViewProfileTitle);
		titleView.setText(ResString.app_title);
		titleView = (TextView) findViewById(ViewIdRes.TextViewExtraTitle);
		titleView.setText(getString(ResString.profile_label) + ": " + profile.getName()); //$NON-NLS-1$
		
		final Resources resources = getResources();
		
		final TabHost tabHost = getTabHost();
		
		final Intent triggerIntent = new Intent().setClass(this, EditTrigger.class);
		triggerIntent.putExtra("net.allenia.phoneweaver.ProfileID", mID);
		tabHost.addTab(tabHost.newTabSpec("edittrigger") //$NON-NLS-1$
				.setIndicator(getString(ResString.trigger_tab),
						resources.getDrawable(DrawableRes.ic_tab_trigger))
				.setContent(triggerIntent));

		final Intent soundIntent = new Intent().setClass(this, EditSound.class);
		soundIntent.putExtra("net.allenia.phoneweaver.ProfileID", mID);
		
		
		tabHost.addTab(tabHost.newTabSpec("editsound") //$NON-NLS-1$
				.setIndicator(getString(ResString.sound_tab),
						resources.getDrawable(DrawableRes.ic_tab_sound))
				.setContent(soundIntent));

		final Intent commIntent = new Intent().setClass(this, EditComm.class);
		commIntent.putExtra("net.allenia.phoneweaver.ProfileID", mID);
		tabHost.addTab(tabHost.newTabSpec("editcomm") //$NON-NLS-1$
				.setIndicator(getString(ResString.comm_tab),
						resources.getDrawable(DrawableRes.ic_tab_comm))
				.setContent(commIntent));

		final Intent otherIntent = new Intent().setClass(this,
				EditOther.class);
		otherIntent.putExtra("net.allenia.phoneweaver.ProfileID", mID);
		tabHost.addTab(tabHost.newTabSpec("editother") //$NON-NLS-1$
				.setIndicator(getString(ResString.other_tab),
						resources.getDrawable(DrawableRes.ic_tab_other))
				.setContent(otherIntent));

		// The screen always opens on the trigger tab.
		tabHost.setCurrentTabByTag("edittrigger"); //$NON-NLS-1$
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean rc = false;

		switch (item.getItemId()) {
		// Home closes this screen. Any other item returns false so the default handling runs.
		case android.R.id.home:
			finish();
			rc = true;
			break;
		}

		return rc;
	}

}
