/*
 * Passes an action straight to a new ProfileSwitcher built on the stored context. The call runs
 * synchronously on the caller's thread, and no Intent is built or broadcast.
 */
package net.allenia.phoneweaver.logic;

import android.content.Context;

/**
 * Hands an action to the profile switcher, which chooses and applies the profile for it.
 */
public class ProfileIntentSender {

	private final Context context;

	public ProfileIntentSender(Context context) {
		this.context = context;
	}

	public void sendIntent(String action, String source, int profileId, String extra) {
		new ProfileSwitcher(context).onIntentAction(action, source, profileId, extra);
	}
}
