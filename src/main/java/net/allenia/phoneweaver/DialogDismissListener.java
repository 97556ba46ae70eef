/*
 * Dialog button listener that finishes the PhoneWeaver activity on any click, ignoring which
 * dialog and button were used.
 */
package net.allenia.phoneweaver;

import android.content.DialogInterface;

class DialogDismissListener implements android.content.DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		weaver.finish();
	}

	final PhoneWeaver weaver;
	
	DialogDismissListener(PhoneWeaver weaver) {
		this.weaver = weaver;
	}	
	
	
}
