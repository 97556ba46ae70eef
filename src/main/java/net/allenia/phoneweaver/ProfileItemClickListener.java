/*
 * Handles a tap on a profile list item. Unless a profile is locked, it records the choice as
 * manual in prefs, shows the profile name in a toast, and passes an activate-profile intent aimed
 * at HardwareManager to the activity with request code 1.
 */
package net.allenia.phoneweaver;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import net.allenia.phoneweaver.logic.HardwareManager;
import net.allenia.phoneweaver.logic.Profile;
import net.allenia.phoneweaver.util.EditorCompat;

class ProfileItemClickListener implements AdapterView.OnItemClickListener {

	ProfileItemClickListener(PhoneWeaver phoneWeaver) {
		this.weaver = phoneWeaver;
	}
	
	@Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
	    // While a profile is locked, taps are ignored.
	    if(!weaver.profileLocked){
			Intent i=new Intent(weaver, HardwareManager.class);
			i.setAction("net.allenia.intent.action.INTENT_ACTIVATE_PROFILE");
			Profile toActivate = weaver.profileManager.getProfile((int) id, weaver.runningProfile);
			weaver.prefsEditor.putBoolean("manual_selected", true);
			EditorCompat.apply(weaver.prefsEditor);
			// The log shows the id minus one, so id 3 logs profile 2.
			weaver.logger.log("MANUAL SELECTION: profile " + Long.toString((id-1)));
			i.putExtra("net.allenia.phoneweaver.ProfileID",toActivate.getId());
			i.putExtra("net.allenia.phoneweaver.SourceID","Source MANUAL PROFILE");
			i.putExtra("net.allenia.phoneweaver.ProfileTypeManual",true);
			String name = toActivate.getName();
			Toast.makeText(weaver.getApplicationContext(),name,Toast.LENGTH_SHORT).show();
			weaver.launchProfileIntent(i, 1);
	    }			
    }

	final PhoneWeaver weaver;
	
}
