/*
 * Reads and applies ringer and notification modes and volumes through AudioManager, using the 0-4
 * state codes listed below for both streams. setModes is the entry point. It converts percent
 * volumes to levels, reads the current volumes and states, may switch the
 * notifications_use_ring_volume setting, and then calls applyRingerMode, applyNotificationMode and
 * the volume setters in that order. When a stream goes silent, its volume is saved in default
 * shared preferences under ringer_volume or notify_volume. That saved level is restored when the
 * stream sounds again and no new volume is given. The constructor installs a CrashReporter as the
 * process-wide uncaught exception handler.
 */
package net.allenia.phoneweaver.hardware;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import net.allenia.phoneweaver.util.CrashReporter;

public class VolumeManager {
	
	private AudioManager audioManager;
	private Context context;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private int maxRingVolume;
	private int maxNotifyVolume;

	public VolumeManager(Context handleContext) {
		context = handleContext;
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(context));
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		editor = prefs.edit();
 		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
 		
 		// Maximum levels are read once here; all later scaling, caps and 80% fallbacks use these
 		// cached values.
 		maxRingVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
 		maxNotifyVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
	}
	
	/*
	Ringer states:
 		0 = undefined
 		1 = on
 		2 = vibrate (ringing and vibrating)
 		3 = silenced (vibrating only)
 		4 = off
	 */
	
	@SuppressWarnings("unused")
  	public int getRingerState() {
  		
  		// Stays 0 (undefined) for a ringer mode outside the three handled, and whenever an
  		// AudioManager call throws.
  		int result = 0;
  		
  		try {
	  		int ringerMode = audioManager.getRingerMode();
	  		int vibrate = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
	  		int ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
	  		
	  		switch (ringerMode) {
				// Silent mode counts as 3 when the ringer vibrate setting is on or only-silent,
				// and as 4 otherwise.
				case AudioManager.RINGER_MODE_SILENT: result = (vibrate == AudioManager.VIBRATE_SETTING_ON || vibrate == AudioManager.VIBRATE_SETTING_ONLY_SILENT) ? 3 : 4; break;
				case AudioManager.RINGER_MODE_VIBRATE: result = 3; break;
				case AudioManager.RINGER_MODE_NORMAL:
					// In normal mode, vibration on with volume 0 gives 3 and with a nonzero volume
					// gives 2. Vibration off with volume 5 gives 1, and with volume 0 gives 4.
					if (vibrate == AudioManager.VIBRATE_SETTING_ON) result = ringVolume == 0 ? 3 : 2;
					else result = ringVolume != 0 ? 1 : 4;
					break;
			}
	  		
  		} catch (Exception e) {
  			result = 0;
  		}
  		
  		return result;
  	}

  	@SuppressWarnings("deprecation")
  	private void setRingVolume(int ringVolume, boolean vibrate) {
  		setStreamVolume(ringVolume, vibrate, AudioManager.STREAM_RING);
  	}

  	private void setNotifyVolume(int notifyVolume, boolean vibrate) {
  		setStreamVolume(notifyVolume, vibrate, AudioManager.STREAM_NOTIFICATION);
  	}

  	// Volumes are scaled against the ringer maximum, so they are capped by it too
  	private void setStreamVolume(int volume, boolean vibrate, int stream) {
  		// Negative volumes, including -1 for no change, are ignored.
  		if (volume >= 0) {
  			int cappedVolume = volume > maxRingVolume ? maxRingVolume : volume;
  			int flags = vibrate ? AudioManager.FLAG_VIBRATE : 0;
  			audioManager.setStreamVolume(stream, cappedVolume, flags);
  		}
  	}

  	@SuppressWarnings("deprecation")
  	private void applyRingerMode(int mode, int ringVolume, int currentRingVolume, int currentState) {
  		// A vibrate value of 1 turns ringer vibration on, and modes 1 and 4 reset it to 0. An
  		// unknown mode reapplies the current ringer mode and vibrate setting.
  		int vibrate = 1;
  		int ringerMode = audioManager.getRingerMode();
  		int vibrateSetting = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
  		switch (mode) {
  			case 1:
  			case 2:
  				// Coming back from a silent state without a volume: restore the saved one
  				if ((currentState == 3 || currentState == 4) && ringVolume == -1) {
  					// Falls back to 80% of the maximum when nothing was saved or the saved level
  					// is 0. For example, a maximum of 7 gives (int) 5.6 = 5.
  					int savedVolume = prefs.getInt("ringer_volume", (int) (maxRingVolume * 0.8));
  					setRingVolume(savedVolume == 0 ? (int) (maxRingVolume * 0.8) : savedVolume, mode == 2);
  				}
  				if (mode == 1) vibrate = 0;
  				ringerMode = AudioManager.RINGER_MODE_NORMAL;
  				break;
  			case 3:
  			case 4:
  				// Going silent: remember the current volume
  				if (currentState == 1 || currentState == 2) {
  					// The volume is saved only when leaving a sounding state, so going from
  					// vibrate-only to off keeps the level saved earlier.
  					editor.putInt("ringer_volume", currentRingVolume);
  					editor.commit();
  				}
  				// Mode 3 uses vibrate ringer mode with vibration on; mode 4 uses silent mode with
  				// vibration off.
  				ringerMode = mode == 4 ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_VIBRATE;
  				if (mode == 4) vibrate = 0;
  				break;
  			default:
  				vibrate = vibrateSetting;
  				break;
  		}
  		audioManager.setRingerMode(ringerMode);
  		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, vibrate);
  		// From Jelly Bean on, the vibrate_when_ringing system setting gets the same value.
  		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
  			Settings.System.putInt(context.getContentResolver(), "vibrate_when_ringing", vibrate);
  		}
  	}

  	@SuppressWarnings("deprecation")
  	private void applyNotificationMode(int mode, int ringVolume, int notifyVolume, boolean useRingVolume, int currentNotifyVolume, int currentState) {
  		int vibrate = 0;
  		switch (mode) {
  			case 1:
  			case 2:
  				// When leaving a silent state without a notification volume, a given ring volume
  				// is used instead. If none is given, the saved notify_volume is used, with the
  				// same 80% fallback.
  				if ((currentState == 3 || currentState == 4) && notifyVolume == -1) {
  					if (ringVolume != -1) {
  						setNotifyVolume(ringVolume, mode == 2);
  					} else {
  						int savedVolume = prefs.getInt("notify_volume", (int) (maxNotifyVolume * 0.8));
  						setNotifyVolume(savedVolume == 0 ? (int) (maxNotifyVolume * 0.8) : savedVolume, mode == 2);
  					}
  				}
  				vibrate = mode == 1 ? 0 : 1;
  				break;
  			case 3:
  			case 4:
  				if (currentState == 1 || currentState == 2) {
  					editor.putInt("notify_volume", currentNotifyVolume);
  					editor.commit();
  				}
  				// Vibrate-only (3) keeps notification vibration on; off (4) turns it off.
  				vibrate = mode == 4 ? 0 : 1;
  				break;
  			default:
  				break;
  		}
  		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, vibrate);
  	}

  	public void setRingerMode(int mode, int volume) {
  		// Uses the same mode and percent for both streams and makes notifications follow the ring
  		// volume, so setModes skips every notification step.
  		setModes(mode, mode, volume, volume, true);
  	}

  	// Volumes are given in percent, -1 leaves them unchanged; mode 0 keeps the current mode
  	public void setModes(int ringerMode, int notifyMode, int ringVolume, int notifyVolume, boolean useRingVolume) {
  		if (ringVolume != -1) {
  			// Percent becomes a level through integer math: 50% of a maximum of 7 is 350 / 100 =
  			// 3.
  			ringVolume = maxRingVolume * ringVolume / 100;
  		}
  		if (notifyVolume != -1) {
  			notifyVolume = maxRingVolume * notifyVolume / 100;
  		}
  		// Treated as 1 when the setting is absent.
  		boolean usesRingVolume = Settings.System.getInt(context.getContentResolver(), "notifications_use_ring_volume", 1) == 1;
  		int currentRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
  		int currentNotifyVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
  		// States are read before anything changes, so the apply methods can tell whether a stream
  		// is leaving or entering silence.
  		int ringerState = getRingerState();
  		int notifyState = getNotificationState();
  		if (useRingVolume != usesRingVolume) {
  			try {
  				// Writing system settings can throw without the needed permission. The failure is
  				// ignored and the rest of the method still runs.
  				Settings.System.putInt(context.getContentResolver(), "notifications_use_ring_volume", useRingVolume ? 1 : 0);
  			} catch (Exception e) {}
  		}
  		if (ringerMode != 0) {
  			applyRingerMode(ringerMode, ringVolume, currentRingVolume, ringerState);
  		}
  		// Notification mode and volume are handled separately only when notifications do not
  		// follow the ring volume.
  		if (!useRingVolume && notifyMode != 0) {
  			applyNotificationMode(notifyMode, ringVolume, notifyVolume, useRingVolume, currentNotifyVolume, notifyState);
  		}
  		if (!useRingVolume && notifyVolume != -1 && (notifyMode == 1 || notifyMode == 2)) {
  			setNotifyVolume(notifyVolume, notifyMode == 2);
  		}
  		// With mode 0 the new level still applies, but only while the stream is sounding (state 1
  		// or 2), and it keeps that state's vibrate flag.
  		if (!useRingVolume && notifyVolume != -1 && notifyMode == 0 && (notifyState == 1 || notifyState == 2)) {
  			setNotifyVolume(notifyVolume, notifyState == 2);
  		}
  		// A new ring level is set when the target mode sounds, or when the mode is kept and the
  		// ringer already sounds; silencing modes leave the level as it is.
  		if (ringVolume != -1 && (ringerMode == 1 || ringerMode == 2)) {
  			setRingVolume(ringVolume, ringerMode == 2);
  		}
  		if (ringVolume != -1 && ringerMode == 0 && (ringerState == 1 || ringerState == 2)) {
  			setRingVolume(ringVolume, ringerState == 2);
  		}
  	}

  	@SuppressWarnings("deprecation")
  	public int getNotificationState() {
  		// Derives the state from the notification vibrate setting and volume, not from a ringer
  		// mode. For example, vibration on with volume 0 gives 3, and only-silent with a nonzero
  		// volume gives 1. Any other setting, or a throwing call, gives 0.
  		int result = 0;
  		
  		try {
  			int vibrate = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
  			int notifyVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
  			
  			switch (vibrate) {
  				case AudioManager.VIBRATE_SETTING_OFF: result = notifyVolume != 0 ? 1 : 4; break;
  				case AudioManager.VIBRATE_SETTING_ON: result = notifyVolume != 0 ? 2 : 3; break;
  				case AudioManager.VIBRATE_SETTING_ONLY_SILENT: result = notifyVolume != 0 ? 1 : 3; break;
  			}
  		} catch (Exception e) {
  			result = 0;
  		}
  		
  		return result;
  	}
}
