/*
 * Plays the ringtone stored under ringtriggerselect once, using a MediaPlayer that releases itself
 * when playback completes. Any failure, such as a sound that cannot be opened, is swallowed, so
 * the caller never sees it.
 */
package net.allenia.phoneweaver.notify;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

public class RingtonePlayer {

	private Context context;
	private MediaPlayer mp;
	
	public RingtonePlayer(Context context) {
		this.context = context;
	}
	
	public void play() {
        try {
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        	
        	String uristring = prefs.getString("ringtriggerselect", "");
        	
            Uri notification = Uri.parse(uristring);
            // MediaPlayer.create returns null when the URI cannot be played; the next call then
            // throws, and the catch below ends play silently.
            mp = MediaPlayer.create(context, notification);       
            
            mp.setLooping(false);
            // the player is released once the sound has played
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            Log.e("beep","started0");
                    mp.start();
        } catch (Exception e) {}
	}
}
