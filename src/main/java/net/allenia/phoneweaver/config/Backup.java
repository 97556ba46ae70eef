/*
 * Builds the import/export preference screen from an XML resource and connects its three entries
 * (export, import, manage) to listener objects that receive this activity. On start, the export
 * name defaults to a dated backup name. The backup folder on external storage is then scanned so
 * the import list and the multi-select manage list show the files found. Without mounted storage
 * the screen closes at once. loadBackupFiles keeps fileNames and fileChecked in step, with index 0
 * as the all entry, and can be called again to refresh both lists.
 */
package net.allenia.phoneweaver.config;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;

import net.allenia.phoneweaver.config.preferences.FileNamePreference;
import net.allenia.phoneweaver.config.preferences.MultiSelectPreference;
import net.allenia.phoneweaver.logic.ProfileManager;
import net.allenia.phoneweaver.util.CrashReporter;
import net.allenia.phoneweaver.util.SystemUtils;
import net.allenia.store.phoneweaver.R;

public class Backup extends PreferenceActivity {

	private PreferenceScreen screen;
	private FileNamePreference exportPreference;
	SharedPreferences prefs;
	private ListPreference importList;
	private MultiSelectPreference manageList;
	String[] fileNames;
	private boolean[] fileChecked;

	ProfileManager profileStore;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle bundle) {
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

		super.onCreate(bundle);

		ActionBar ab = getActionBar();
		ab.setTitle(R.string.import_export);
		ab.setDisplayHomeAsUpEnabled(true);

		addPreferencesFromResource(R.xml.backup);
		this.screen = getPreferenceScreen();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		this.profileStore = new ProfileManager(this);

		exportPreference = (FileNamePreference) this.screen
				.findPreference("export_button");
		// The default export name is the prefix followed by the current month, day and two-digit
		// year, each part separated by underscores.
		exportPreference.setFileName("PhW_BKP_"
				+ DateFormat.format("MM_dd_yy", System.currentTimeMillis()));
		exportPreference
				.setOnPreferenceChangeListener(new ExportChangeListener(this));

		importList = (ListPreference) this.screen
				.findPreference("import_button");
		importList
				.setOnPreferenceChangeListener(new ImportChangeListener(this));

		manageList = (MultiSelectPreference) this.screen
				.findPreference("manage_button");
		manageList.setAllSelected(true);
		manageList
				.setOnPreferenceChangeListener(new ManageChangeListener(this));

		// Storage must be mounted before the folder is listed; otherwise a toast is shown and the
		// activity finishes without filling either list.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			loadBackupFiles();
		} else {
			Toast.makeText(getApplicationContext(), "SD Card Not mounted",
					Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	/**
	 * Lists backup files from the log directory through ExportFileFilter and builds two parallel
	 * arrays one slot longer than the listing, with slot 0 for the all entry and every box
	 * unchecked; three files give four names. The import list gets only the raw file names,
	 * without the all entry.
	 */
	final void loadBackupFiles() {
		String[] entries = null;
		try {
			String filePath = SystemUtils.getLogDirectory();

			File file = new File(filePath);
			// file.list returns null when the path is not a readable directory; entries.length
			// then throws, and control moves to the catch block.
			entries = file.list(new ExportFileFilter(this));

			fileNames = new String[entries.length + 1];
			fileChecked = new boolean[entries.length + 1];

			fileNames[0] = getString(R.string.all);
			fileChecked[0] = false;

			for (int i = 0; i < entries.length; i++) {
				fileNames[i + 1] = entries[i];
				fileChecked[i + 1] = false;
			}
		} catch (Exception e) {
			// Fallback: one blank import entry and one-slot arrays, which the length check below
			// turns into disabled lists.
			entries = new String[1];
			fileNames = new String[1];
			fileChecked = new boolean[1];

			entries[0] = "";

			importList.setEnabled(false);
			manageList.setEnabled(false);
		}

		importList.setEntries(entries);
		importList.setEntryValues(entries);
		manageList.setItems(fileNames, fileChecked);

		// fileNames starts with "all" (an empty slot after a failed listing), so one entry means no files
		importList.setEnabled(fileNames.length != 1);
		manageList.setEnabled(fileNames.length != 1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Unlike the about and register screens, home here just finishes, returning to
			// whichever activity opened this one.
			this.finish();
			retval = true;
			break;
		}
		return retval;
	}
}
