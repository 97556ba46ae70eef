package net.allenia.phoneweaver.config;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import net.allenia.phoneweaver.util.CrashReporter;
import net.allenia.store.phoneweaver.R;

/**
 * Welcome screen, shown after the first run or an upgrade and from the settings: what the app does
 * and what is new.
 */
public class WellcomeActivity extends Activity {

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

		setContentView(R.layout.welcome);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.welcome_title);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}
}
