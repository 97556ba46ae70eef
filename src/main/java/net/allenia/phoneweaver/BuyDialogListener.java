package net.allenia.phoneweaver;

import android.content.DialogInterface;
import android.content.Intent;

import net.allenia.phoneweaver.config.RegisterActivity;

class BuyDialogListener implements android.content.DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		// Opens the register screen, where the full version is bought.
		weaver.startActivity(new Intent(weaver, RegisterActivity.class));
	}

	final PhoneWeaver weaver;

	BuyDialogListener(PhoneWeaver weaver) {
		this.weaver = weaver;
	}
}
