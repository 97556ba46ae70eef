/*
 * Read-only content provider that returns a five-row cursor of profile ids and icon resource ids
 * for the profiles path. onCreate picks the authority from the package name and builds the static
 * matcher and a ProfileManager. query then fills rows 0 to 3 from profile slots 1 to 4, and row 4
 * from the running profile stored in shared preferences. Insert, update and delete always throw.
 */
package net.allenia.phoneweaver.liveview;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import net.allenia.phoneweaver.IconLoader;
import net.allenia.phoneweaver.Profile;
import net.allenia.phoneweaver.ProfileManager;

public class SEProvider extends ContentProvider {

	private ProfileManager profileManager;
	private SharedPreferences preferences;
	/**
	 * Static and rebuilt by each onCreate; match code 1, for the profiles path, is the only one
	 * registered.
	 */
	private static UriMatcher uriMatcher;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new IllegalArgumentException("Unsupported URI:" + uri);
	}

	@Override
	public String getType(Uri uri) {
		switch (SEProvider.uriMatcher.match(uri)) {
		case 1:
			return "vnd.android.cursor.dir/vnd.sbsh.phoneweaver.profile";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new IllegalArgumentException("Unsupported URI:" + uri);
	}

	@Override
	public boolean onCreate() {
		preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		String authority = null;
		String packageName = getContext().getPackageName();
		// Package names containing "store" register the plural authority; all others use the
		// singular one.
		if (packageName.contains("store")) {
			authority = "net.allenia.provider.phoneweavers";
		} else {
			authority = "net.allenia.provider.phoneweaver";
		}
		uriMatcher = new UriMatcher(-1);
		uriMatcher.addURI(authority, "profiles", 1);
		profileManager = new ProfileManager(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int numRows = 5;
		MatrixCursor cursor = null;
		// Any URI other than profiles leaves cursor null, and that null is what query returns.
		switch (SEProvider.uriMatcher.match(uri)) {
		case 1:
			int[] profileIds = new int[numRows];
			int[] iconResIds = new int[numRows];
			cursor = new MatrixCursor(new String[] { "profileid",
					"iconRes" });
			// Slots with no profile get id -1 and icon 0.
			for (int i = 0; i < 4; i++) {
				
				Profile p = profileManager.getProfileAt(i + 1, -1);
				if (p != null) {
					profileIds[i] = p.getId();
					iconResIds[i] = IconLoader.getIconRes(p.getIcon());
				} else {
					profileIds[i] = -1;
					iconResIds[i] = 0;
				}
			}
			// If the preference is missing, the id is -1; whenever no profile matches the id, the
			// icon is 0.
			profileIds[4] = preferences.getInt("running_profile", -1);
			Profile runningProfile = profileManager.getProfileById(profileIds[4]);
			if (runningProfile != null) {
				 iconResIds[4] = IconLoader.getIconRes(runningProfile.getIcon());
			} else {
				 iconResIds[4] = 0;
			}

			for (int i = 0; i < numRows; i++) {
				cursor.addRow(new Object[] {new Integer(profileIds[i]), 
			                               new Integer(iconResIds[i]) } );
			}
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new IllegalArgumentException("Unsupported URI:" + uri);
	}
}
