/*
 * On a long press, opens the lock and timer popup for the pressed profile, passing its id under
 * "lock" and expecting a result with request code 2.
 */
package net.allenia.phoneweaver;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import net.allenia.phoneweaver.logic.Profile;

class ProfileItemLongClickListener implements AdapterView.OnItemLongClickListener {

	ProfileItemLongClickListener(PhoneWeaver phoneWeaver) {
		this.weaver = phoneWeaver;
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
		Profile toActivate = weaver.profileManager.getProfile((int) id, weaver.runningProfile);
		// While a profile is locked, only the running profile can open the popup.
		if(!weaver.profileLocked||(weaver.profileLocked&&toActivate.getId()==weaver.runningProfile)){
			Intent i=new Intent(weaver, LockTimerPopup.class);
    		i.putExtra("lock",toActivate.getId());
    		weaver.startActivityForResult(i, 2);	
		}
		// Returning true consumes the press, so no click follows.
		return true;
	}

	final PhoneWeaver weaver;
	
}
