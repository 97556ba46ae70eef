/*
 * Serves a read-only, five-row table of profile ids and icon ids for one "profiles" URI, under an
 * authority chosen from the package name. onCreate must run first, because it builds the URI
 * matcher, the preferences handle and the ProfileManager that query reads. query fills rows 0 to 3
 * from slot profiles and row 4 from the running profile, mapping each icon through
 * IconLoader.getAltIconId. insert, update and delete always throw.
 */
package net.allenia.phoneweaver.wearable;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import net.allenia.icons.IconLoader;
import net.allenia.phoneweaver.logic.Profile;
import net.allenia.phoneweaver.logic.ProfileManager;

public class LiveViewContentProvider extends ContentProvider {

    /**
     * It is static, so every instance shares it, but each onCreate rebuilds it. query and getType
     * both need onCreate to have run first.
     */
    private static UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String packageName = getContext().getPackageName();
        String authority;
        // A package name containing "store" selects the store authority, so the matcher recognises
        // only the authority that fits the installed package.
        if (packageName.contains("store")) {
            authority = "net.allenia.store.phoneweaver.provider";
        } else {
            authority = "net.allenia.phoneweaver.provider";
        }
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "profiles", PROFILE_IDS);
        profileManager = new ProfileManager(getContext());
        return true;
    }

    private final static int PROFILE_IDS = 1;

    private ProfileManager profileManager;
    private SharedPreferences preferences;

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = null;
        int iconIds[], profileIds[];
        // A URI that does not match leaves cursor null, so query returns null, whereas getType
        // throws for the same URI.
        switch(uriMatcher.match(uri)) {
            case PROFILE_IDS:
                iconIds = new int[5];
                profileIds = new int[5];
                cursor = new MatrixCursor(new String[]{ "profileid", "iconRes" });
                // Slots 0-3 hold the first four slot profiles, slot 4 the running one
                for (int i = 0; i < 4; i++) {
                    Profile profile = profileManager.getSlotProfile(i, -1);
                    if (profile != null) {
                        profileIds[i] = profile.getId();
                        iconIds[i] = IconLoader.getAltIconId(profile.getIcon());
                    } else {
                        profileIds[i] = -1;
                        iconIds[i] = 0;
                    }
                }
                // The id comes from the "running_profile" preference, and is -1 when unset. If
                // getProfile finds no profile for it, row 4 keeps the stored id but gets icon 0.
                profileIds[4] = preferences.getInt("running_profile", -1);
                Profile profile = profileManager.getProfile(profileIds[4]);
                if (profile != null) {
                    iconIds[4] = IconLoader.getAltIconId(profile.getIcon());
                } else {
                    iconIds[4] = 0;
                }
                // Rows are added in array order, so row index equals slot index and the running
                // profile is always the last of the five rows.
                for (int i = 0; i < 5; i++) {
                    cursor.addRow(new Object[]{profileIds[i], iconIds[i]});
                }
                break;
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new IllegalArgumentException("Unsupported URI:" + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new IllegalArgumentException("Unsupported URI:" + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new IllegalArgumentException("Unsupported URI:" + uri);
    }

    @Override
    public String getType(Uri uri) {
        switch(uriMatcher.match(uri)) {
            case PROFILE_IDS :
                return "vnd.android.cursor.dir/vnd.sbsh.phoneweaver.profile";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }
}
