package net.allenia.phoneweaver;

import net.allenia.phoneweaver.logic.ProfileSwitcher;

class ProfileActivateThread extends Thread {
	
	@Override
	public void run() {
		// Recalculates the profile on this thread, not the caller's thread, for the given source.
		ProfileSwitcher switcher = new ProfileSwitcher(weaver);
		switcher.onIntentAction("net.allenia.intent.action.INTENT_ACTIVATE_PROFILE", 
				source, 
				-2, 
				"");
	}

	final PhoneWeaver weaver;
	final String source;
	
	ProfileActivateThread(PhoneWeaver weaver, String source) {
		super();
		this.weaver = weaver;
		this.source = source;
	}
}
