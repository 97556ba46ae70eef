/*
 * Checks the backup screen by calling its preference change listeners directly instead of clicking
 * through dialogs. Export writes named backup files into the log directory, import reads one back
 * over the current profiles, and manage deletes the ticked backups. The import list is rebuilt
 * after each change. A second case makes the backup folder unusable and expects import and manage
 * to be disabled.
 */
package net.allenia.phoneweaver.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.ListPreference;
import android.preference.Preference;
import java.io.File;
import java.util.Arrays;
import net.allenia.phoneweaver.logic.ProfileManager;
import net.allenia.phoneweaver.util.SystemUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	private final Application context = RuntimeEnvironment.getApplication();

	/**
	 * Fails the test unless the listener accepts the value, so no dialog has to be shown.
	 */
	private static void change(Preference p, Object value) {
		assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, value));
	}

	@Test
	public void exportThenImportBringsTheProfilesBackAndManageDeletesTheChosenFile() throws Exception {
		ProfileManager manager = new ProfileManager(context);
		manager.refresh(true);
		// The log file shares the folder with the backups; it must stay out of the import list and
		// survive the deletions below.
		new File(SystemUtils.getLogDirectory(), "PhWeaver.log").createNewFile();
		Backup backup = Robolectric.buildActivity(Backup.class).create().get();
		change(backup.getPreferenceScreen().findPreference("export_button"), "monday");
		change(backup.getPreferenceScreen().findPreference("export_button"), "tuesday");
		ListPreference importList = (ListPreference) backup.getPreferenceScreen().findPreference("import_button");
		assertEquals(Arrays.asList("monday", "tuesday"), Arrays.asList(importList.getEntryValues()));

		// The state is changed and saved after export, so a successful import must overwrite it:
		// five profiles and the name "Mute" come back from "monday".
		manager.getProfile(0).setName("Changed");
		manager.deleteProfile(4);
		manager.saveState();
		change(importList, "monday");
		manager.refresh(true);
		assertEquals(5, manager.getProfileCount());
		assertEquals("Mute", manager.getProfile(0).getName());

		// The ticks are matched against the manage list as it stands. Here the third tick removes
		// "tuesday" only, and the import list shrinks to match.
		boolean[] ticked = { false, false, true };
		change(backup.getPreferenceScreen().findPreference("manage_button"), ticked);
		assertTrue(new File(SystemUtils.getLogDirectory(), "monday").exists());
		assertFalse(new File(SystemUtils.getLogDirectory(), "tuesday").exists());
		assertEquals(Arrays.asList("monday"), Arrays.asList(importList.getEntryValues()));
		// With one backup left, the first tick removes it and the import list becomes empty.
		change(backup.getPreferenceScreen().findPreference("manage_button"), new boolean[] { true, false });
		assertEquals(0, importList.getEntryValues().length);
		assertTrue(new File(SystemUtils.getLogDirectory(), "PhWeaver.log").exists());
	}

	@Test
	public void withNoBackupFolderThereIsNothingToImportOrManage() throws Exception {
		// a file where the folder should be, so the folder can't be made or listed
		File folder = new File(android.os.Environment.getExternalStorageDirectory(), "PhoneWeaver");
		// The folder's files are removed first because File.delete fails on a directory that is
		// not empty.
		for (File f : folder.exists() ? folder.listFiles() : new File[0])
			f.delete();
		folder.delete();
		assertTrue(folder.createNewFile());
		// Storage is reported as mounted, so the disabled preferences come from the unusable
		// folder and not from missing storage.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		Backup backup = Robolectric.buildActivity(Backup.class).create().get();
		assertFalse(backup.getPreferenceScreen().findPreference("import_button").isEnabled());
		assertFalse(backup.getPreferenceScreen().findPreference("manage_button").isEnabled());
	}
}
