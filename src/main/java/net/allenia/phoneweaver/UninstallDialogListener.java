/*
 * Dialog button listener that starts the system uninstall screen for this app's package, then the
 * Backup activity, then finishes PhoneWeaver. All three steps run in that order whichever button
 * was pressed.
 */
package net.allenia.phoneweaver;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import net.allenia.phoneweaver.config.Backup;

class UninstallDialogListener implements android.content.DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		Uri packageUri = Uri.fromParts("package", weaver.getPackageName(), null);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
		weaver.startActivity(uninstallIntent);
		Intent backupintent = new Intent(this.weaver,Backup.class);   
		weaver.startActivity(backupintent);
		weaver.finish();
	}

	final PhoneWeaver weaver;
	
	UninstallDialogListener(PhoneWeaver weaver){
		this.weaver=weaver;	
	}
	
}
