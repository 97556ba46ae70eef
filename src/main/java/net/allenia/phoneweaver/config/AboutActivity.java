/*
 * Shows the about screen: it installs a crash reporter, fills the version label from the package
 * manager, and turns two text views into tappable links. The action bar's home arrow returns to
 * the main activity, reusing it if it is already on the back stack.
 */
package net.allenia.phoneweaver.config;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.TextView;

import net.allenia.phoneweaver.PhoneWeaver;
import net.allenia.phoneweaver.util.CrashReporter;
import net.allenia.store.phoneweaver.R;

public class AboutActivity extends Activity {

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Installed before the layout is inflated, so a failure while building this screen also
		// reaches the crash log.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

		setContentView(R.layout.about);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.about);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Starts from an empty PackageInfo, so a failed lookup (caught and ignored below) leaves
		// pinfo as this empty instance instead of null.
		PackageInfo pinfo = new PackageInfo();
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
		}

		String versionName = pinfo.versionName;

		String storePostfix = "";
		// Builds whose package name contains store get the suffix St; for example, version 2.1 is
		// shown as 2.1St.
		if (getPackageName().contains("store"))
			storePostfix = "St";

		((TextView) findViewById(R.id.about_version)).setText(versionName
				+ storePostfix);

		Linkify.addLinks(
				((TextView) findViewById(R.id.sbshlink)), Linkify.ALL);
		Linkify.addLinks(
				((TextView) findViewById(R.id.sbsh_mail)), Linkify.ALL);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;

		switch (item.getItemId()) {
		case android.R.id.home: {
			Intent intent = new Intent(this, PhoneWeaver.class);
			// CLEAR_TOP finishes the activities above an existing main activity instead of pushing
			// a second copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			retval = true;
			break;
		}
		}

		return retval;
	}
}
