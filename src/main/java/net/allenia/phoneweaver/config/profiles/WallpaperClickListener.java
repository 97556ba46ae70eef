package net.allenia.phoneweaver.config.profiles;

import android.content.Intent;
import android.preference.Preference;
import android.provider.MediaStore;

//WALLPAPER
class WallpaperClickListener implements Preference.OnPreferenceClickListener {
	final EditOtherFragment fragment; 
	
	WallpaperClickListener(EditOtherFragment eof) {
		fragment = eof;
	}
	@Override
	public boolean onPreferenceClick(Preference preference) {
        // The picked image comes back to the fragment as request 1.
        try {
	        fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
        } catch (Exception e) { fragment.errorLogger.log("ERROR 706:"+e.getMessage()); };
        return true;	
	}
}
