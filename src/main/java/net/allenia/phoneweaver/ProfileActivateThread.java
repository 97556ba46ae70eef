package net.allenia.phoneweaver;

import net.allenia.phoneweaver.logic.ProfileSwitcher;

class ProfileActivateThread extends Thread {
	
	@Override
	public void run() {
		// Activates the profile by its text on this thread, not the caller's thread.
		ProfileSwitcher switcher = new ProfileSwitcher(weaver);
		switcher.onIntentAction("net.allenia.intent.action.INTENT_ACTIVATE_PROFILE", 
				profileText, 
				-2, 
				"");
	}

	final PhoneWeaver weaver;
	final String profileText;
	
	ProfileActivateThread(PhoneWeaver weaver, String profileText) {
		super();
		this.weaver = weaver;
		this.profileText = profileText;
	}
}
