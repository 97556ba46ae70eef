/*
 * Activates one profile on its own thread by passing the activate-profile action, a manual source
 * label and the profile id to a ProfileSwitcher built on the listener service.
 */
package net.allenia.phoneweaver.wearable;

import net.allenia.phoneweaver.logic.ProfileSwitcher;

class ProfileActivator extends Thread {
    final WearSelectionListenerService service;
    final int profileId;

    ProfileActivator(WearSelectionListenerService service, int profileId) {
        super();
        this.service = service;
        this.profileId = profileId;
    }

    @Override
    public void run() {
        new ProfileSwitcher(service).onIntentAction(
                "net.allenia.intent.action.INTENT_ACTIVATE_PROFILE",
                "Source MANUAL PROFILE",
                profileId,
                ""
        );
    }
}
