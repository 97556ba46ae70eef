/*
 * Shows the about screen. On API levels below 11 it sets the title through a custom title bar, and
 * otherwise through the action bar. It fills the version text from this package's PackageInfo and
 * turns web, e-mail, phone and map text in two views into links. The Up/home item starts
 * PhoneWeaver with FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing PhoneWeaver instance
 * in the task are cleared; any other menu item is reported as unhandled.
 */
package net.allenia.phoneweaver;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

public class AboutActivity extends Activity {

/************************************************************************************************************************
*************************************************************************************************************************
** FIELDS
*************************************************************************************************************************
************************************************************************************************************************/

    private TextView titleView;


/************************************************************************************************************************
*************************************************************************************************************************
** EVENTS
*************************************************************************************************************************
************************************************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register Exception Handler
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        // ActionBar only exists from API 11, so older releases fall back to the window's
        // custom-title feature.
        if (sdkVersion < 11) {
            // API < 11
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
            // The custom-title feature has to be requested before setContentView, and
            // setFeatureInt comes after it, or the title layout is not applied.
            setContentView(LayoutRes.about);
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, LayoutRes.title_bar);
            this.titleView = (TextView) findViewById(IdRes.title_app);
            this.titleView.setText(ResString.app_name);
            // titleView is reused: it first points at the app-name view, then is reassigned to the
            // title text view, which it keeps.
            this.titleView = (TextView) findViewById(IdRes.title_text);
            this.titleView.setText(ResString.about_title);
        } else {
            // API >= 11
            setContentView(LayoutRes.about);
            ActionBar ab = getActionBar();
            ab.setTitle(ResString.about_title);
            // The Up arrow's tap arrives in onOptionsItemSelected as android.R.id.home.
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Set app version
        PackageInfo pInfo = new PackageInfo();
        // If the lookup throws, the empty PackageInfo stays, so versionName is null and string
        // concatenation shows "null" plus any suffix.
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (NameNotFoundException e) {
            // Do Nothing
        }
        String releaseType = "";
        // Package names containing "store" get an "St" suffix, e.g. versionName 2.1 shows as
        // 2.1St.
        if (getPackageName().contains("store")) {
            releaseType = "St";
        }
        ((TextView) findViewById(IdRes.version_text)).setText(pInfo.versionName + releaseType);

        // Auto-link web addresses, e-mails, phone numbers and map addresses in Text Views
        Linkify.addLinks((TextView) findViewById(IdRes.description_text), Linkify.ALL);
        Linkify.addLinks((TextView) findViewById(IdRes.links_text), Linkify.ALL);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        // The home item is reported as handled (true); every other item returns false so the
        // framework can process it.
        if (item.getItemId() == android.R.id.home) {
            Intent upIntent = new Intent(this, PhoneWeaver.class);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(upIntent);
        } else {
            result = false;
        }

        return result;
    }
} // <=== end of AboutActivity class
