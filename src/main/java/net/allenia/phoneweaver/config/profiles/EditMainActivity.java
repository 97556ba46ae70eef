package net.allenia.phoneweaver.config.profiles;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import net.allenia.icons.IconLoader;
import net.allenia.phoneweaver.EditTextPopup;
import net.allenia.phoneweaver.PhoneWeaver;
import net.allenia.phoneweaver.logic.Profile;
import net.allenia.phoneweaver.logic.ProfileManager;
import net.allenia.phoneweaver.util.CrashReporter;
import net.allenia.phoneweaver.util.EditorCompat;
import net.allenia.store.phoneweaver.R;

/**
 *
 * Activity listing the profiles and letting users
 * create, rename, reorder and delete them.
 *
 */
public class EditMainActivity extends Activity {

/************************************************************************************************************************
*************************************************************************************************************************
** FIELDS
*************************************************************************************************************************
************************************************************************************************************************/

	// Utility Classes
    ProfileManager profileManager;
    /**
     * Adapter items are empty placeholder strings, one per profile. Removing a row and inserting
     * one at the same position is how a row is refreshed.
     */
    ProfileListAdapter profileAdapter;
    /**
     * Position that onActivityResult acts on, so it must be set before each
     * startActivityForResult.
     */
    int selectedProfileId;
    /**
     * Kept equal to the number of profiles and adapter rows. Every add and delete below updates it
     * in step.
     */
    int profileCount;

/************************************************************************************************************************
*************************************************************************************************************************
** OTHER FIELDS
*************************************************************************************************************************
************************************************************************************************************************/

	private SharedPreferences prefs;
	
	// Event Listeners
	private OnItemClickListener itemClickListener = new ProfileItemClickListener(this);
	
	
/************************************************************************************************************************
*************************************************************************************************************************
** EVENTS
*************************************************************************************************************************
***********************************************************************************************************************/	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		/*	Reload the profiles and refresh the selected list item by removing and
			re-adding it in the adapter. */

		if (requestCode == 1) {
			// Request 1: reload all profiles and refresh the row at selectedProfileId. Any other
			// result code changes nothing.
			switch (resultCode) {
			case Activity.RESULT_OK:
				this.profileManager.loadProfiles();
				this.profileAdapter.remove(this.profileAdapter.getItem(this.selectedProfileId));
				this.profileAdapter.insert("", this.selectedProfileId);
				break;
			}
		}

		/*	Name the newly created profile. The string sent from the EditTextPopup is retrieved
			from the data intent and set on the profile. Remove and re-add the item in the
			adapter to refresh the list. */

		if (requestCode == 2) {
			// Request 2 comes from both Add and Copy, each of which points selectedProfileId at the
			// new last row. A cancelled popup leaves the default new-profile name.
			switch (resultCode) {
			case Activity.RESULT_OK:
				Profile profile = this.profileManager.getProfile(this.selectedProfileId);
				String createProfile = data.getStringExtra("STRING");
				profile.setName(createProfile);
				this.profileAdapter.remove(this.profileAdapter.getItem(this.selectedProfileId));
				this.profileAdapter.insert("", this.selectedProfileId);
				break;
			}
		}

		/*	Rename the selected profile. The string sent from the EditTextPopup is retrieved
			from the data intent and we then send this info to the profileManager. Remove and
			re-add the item in the adapter to refresh the list. */

		if (requestCode == 10) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				Profile profile = this.profileManager.getProfile(this.selectedProfileId);
				String profileName = data.getStringExtra("STRING");
				// renameProfile needs the old name, so it must run before setName overwrites it.
				this.profileManager.renameProfile(profile.getName(), profileName);
				profile.setName(profileName);
				this.profileAdapter.remove(this.profileAdapter.getItem(this.selectedProfileId));
				this.profileAdapter.insert("", this.selectedProfileId);
				break;
			}
		}
	}

	/**
	 * Context menu for editing each profile.<br>
	 * 3: Rename
	 * 4: Enable / Disable
	 * 5: Show / Hide
	 * 6: Move Up
	 * 7: Move Down
	 * 8: Delete
	 * 9: Create a copy
	 * 11: Create Shortcut
	 * 
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		// The row id is taken as the profile position.
		int listPosition = (int) info.id;
		this.selectedProfileId = listPosition;
		// -1 means no running profile.
		int runningProfile = this.prefs.getInt("running_profile", -1);
		Profile profile = this.profileManager.getProfile(listPosition);
		boolean returnValue;
		switch (item.getItemId()) {
		case 3:
			// call edit text popup for easy renaming of the profile
			Intent intent = new Intent(this, EditTextPopup.class);
			intent.putExtra("TITTLE", getString(R.string.profile_name_title));
			intent.putExtra("STRING", profile.getName());
			startActivityForResult(intent, 10);
			returnValue = true;
			break;
		case 4:
			// Enable or Disable the profile
			profile.setEnabled(!profile.isEnabled());
			// Remove and re-add profile to trigger list update
			this.profileAdapter.remove(this.profileAdapter.getItem(listPosition));
			this.profileAdapter.insert("", this.selectedProfileId);
			returnValue = true;
			break;
		case 5:
			// Show or Hide the profile
			profile.setVisible(!profile.isVisible());
			// Remove and re-add profile to trigger list update
			this.profileAdapter.remove(this.profileAdapter.getItem(listPosition));
			this.profileAdapter.insert("", listPosition);
			returnValue = true;
			break;
		case 6:
			// move profile up the list
			boolean moveSuccessful = this.profileManager.moveUp(listPosition);
			// Remove and re-add profile to trigger list update
			this.profileAdapter.remove(this.profileAdapter.getItem(listPosition));
			this.profileAdapter.insert("", listPosition);
			// if the running profile moved, itself up or as the neighbour down, then reset its position
			if (moveSuccessful && runningProfile == (listPosition - 1)) {
				SharedPreferences.Editor editor = this.prefs.edit();
		        editor.putInt("running_profile", listPosition);
                EditorCompat.apply(editor);
			} else if (moveSuccessful && runningProfile == listPosition) {
				SharedPreferences.Editor editor = this.prefs.edit();
				editor.putInt("running_profile", listPosition - 1);
				EditorCompat.apply(editor);
			}
			returnValue = true;
			break;
		case 7:
			// move profile down the list
			boolean moveSuccessful2 = this.profileManager.moveDown(listPosition);
			// Remove and re-add profile to trigger list update
			this.profileAdapter.remove(this.profileAdapter.getItem(listPosition));
			this.profileAdapter.insert("", listPosition);
			// if the running profile moved, itself down or as the neighbour up, then reset its position
			if (moveSuccessful2 && runningProfile == (listPosition + 1)) {
				SharedPreferences.Editor editor = this.prefs.edit();
				editor.putInt("running_profile", listPosition);
                EditorCompat.apply(editor);
			} else if (moveSuccessful2 && runningProfile == listPosition) {
				SharedPreferences.Editor editor = this.prefs.edit();
				editor.putInt("running_profile", listPosition + 1);
				EditorCompat.apply(editor);
			}
			returnValue = true;
			break;
		// Deletion is skipped while only one profile exists. Type 1 data is cleared by name before
		// the profile itself is removed.
		case 8:
			// Delete the selected profile from the list
			 if (this.profileCount != 1) {
				// profiles of type 1 need their extra data cleaned up by name
				 if (profile.getType() == 1)
					 this.profileManager.clearProfileData(profile.getName());
				// if the profile we're deleting is the running profile we need to reset the running profile to none
				if (runningProfile == listPosition) {
					SharedPreferences.Editor editor = this.prefs.edit();
			        editor.putInt("running_profile", -1);
                    EditorCompat.apply(editor);
				}
				// a running profile further down moves up one place with the others
				if (runningProfile > listPosition) {
					SharedPreferences.Editor editor = this.prefs.edit();
					editor.putInt("running_profile", runningProfile - 1);
					EditorCompat.apply(editor);
				}
				// Remove the profile from the ProfileManagers list
				this.profileManager.deleteProfile(listPosition);
		        this.profileCount--;
		        // Remove profile from profile adapter
				this.profileAdapter.remove(this.profileAdapter.getItem(listPosition));
			}
			returnValue = true;
			break;
		// The copy is appended at the end and gets the selected profile's settings. The popup then
		// names it through request 2.
		case 9:
			// Create a new profile as a copy of the selected one
			String profileName = getString(R.string.new_profile_name);
			this.profileManager.addProfile(profileName);
			this.profileAdapter.add("");
			this.profileCount++;
			this.selectedProfileId = this.profileCount - 1;
			Profile newProfile = this.profileManager.getProfile(this.selectedProfileId);
			profile.copySettings(profile, newProfile);
			// start the edit profile config popup
			Intent createProfile = new Intent(this, EditTextPopup.class);
			createProfile.putExtra("TITTLE", getString(R.string.profile_name_title));
			createProfile.putExtra("STRING", profileName);
			startActivityForResult(createProfile, 2);
			returnValue = true;
			break;
		case 11:
			// Create App Shortcut
			Intent shortCutIntent = new Intent();
			// The shortcut identifies the profile by name, not by list position.
			shortCutIntent.setAction("net.allenia.intent.action.INTENT_ACTIVATE_PROFILE");
			shortCutIntent.putExtra("net.allenia.phoneweaver.ProfileNAME", profile.getName());
			// Add Shortcut
			Intent addIntent = new Intent();
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCutIntent);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, profile.getName());
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, IconLoader.getIconId(profile.getIcon())));
			addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			this.sendBroadcast(addIntent);
			returnValue = true;
			break;
		default:
			returnValue = super.onContextItemSelected(item);
		}
		return returnValue;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// RESULT_OK is set up front, so the caller gets it however this screen is left.
		this.setResult(Activity.RESULT_OK, new Intent(this, PhoneWeaver.class));

		// Register Exception Handler
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

		// initialize the profile adapter and shared preferences object
		this.profileAdapter = new ProfileListAdapter(this, this);
		// prefs must exist before the show_tips check and before any context-menu action reads
		// running_profile.
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(R.layout.edit_main);
		ActionBar ab = getActionBar();
		ab.setTitle(R.string.edit_profiles_title);
		ab.setDisplayHomeAsUpEnabled(true);

		if (!this.prefs.getBoolean("show_tips", true)) {
			((TextView) findViewById(R.id.tips_text)).setVisibility(TextView.GONE);
		}
		// Initialize ListView With Adapter
		ListView lv = (ListView) this.findViewById(R.id.profile_list);
		lv.setAdapter(this.profileAdapter);

		// Add the item click listener to the listview
		lv.setOnItemClickListener(this.itemClickListener);

		// Register context menu for the listview
		registerForContextMenu(lv);

		// Create profile manager and fill the list adapter
		this.profileManager = new ProfileManager(this);
		this.selectedProfileId = 0;
		// One placeholder row per loaded profile. An empty list leaves the ListView empty.
		this.profileCount = this.profileManager.loadProfiles().size();
		for (int i = 0; i < this.profileCount; i++) {
			this.profileAdapter.add("");
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// initialise context Menu for list items
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		int listPosition = (int) info.id;
		Profile selectedItem = this.profileManager.getProfile(listPosition);
		menu.setHeaderIcon(IconLoader.loadDrawable(this, selectedItem.getIcon()));
		menu.setHeaderTitle(selectedItem.getName());
		menu.add(0, 3, 0, getString(R.string.menu_rename));
		if (selectedItem.isEnabled()) {
			menu.add(0, 4, 0, getString(R.string.menu_disable));
		} else {
			menu.add(0, 4, 0, getString(R.string.menu_enable));
		}
		if (selectedItem.isVisible()) {
			menu.add(0, 5, 0, getString(R.string.menu_hide));
		} else {
			menu.add(0, 5, 0, getString(R.string.menu_show));
		}
		// Move Up is offered only when not first, and Move Down only when not last, so moveUp and
		// moveDown get a neighbour to swap with.
		if (listPosition > 0) {
			menu.add(0, 6, 0, getString(R.string.menu_move_up));
		}
		if (listPosition < (this.profileCount - 1)) {
			menu.add(0, 7, 0, getString(R.string.menu_move_down));
		}
		// All items share order 0, so they appear in the order added: Copy before Delete.
		menu.add(0, 9, 0, getString(R.string.menu_copy));
		menu.add(0, 8, 0, getString(R.string.menu_delete));
		menu.add(0, 11, 0, getString(R.string.menu_create_shortcut));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the options menu xml file.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_main, menu);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// The new profile is appended, and selectedProfileId points at it so request 2 names that
		// row.
		if (item.getItemId() == R.id.menu_add_profile) {
			// Create a new profile
			String profileName = getString(R.string.new_profile_name);
			this.profileManager.addProfile(profileName);
			this.profileAdapter.add("");
			this.profileCount++;
			this.selectedProfileId = this.profileCount - 1;
			
			// start the edit profile config popup
			Intent createProfile = new Intent(this, EditTextPopup.class);
			createProfile.putExtra("TITTLE", getString(R.string.profile_name_title));
			createProfile.putExtra("STRING", profileName);
			startActivityForResult(createProfile, 2);
		} else if (item.getItemId() == R.id.menu_help) {
			Uri uri = Uri.parse("http://wiki.example/index.php/PhoneWeaver#PhoneWeaver_basics");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else if (item.getItemId() == android.R.id.home) {
		    // Returns to the caller, which receives the RESULT_OK set in onCreate.
		    finish();
		} else {
			result = false;
		}
		return result;
	}
}
