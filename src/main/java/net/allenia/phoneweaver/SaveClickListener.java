/*
 * Returns the popup's current input text to the caller as the "STRING" extra with RESULT_OK, then
 * finishes the popup.
 */
package net.allenia.phoneweaver;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class SaveClickListener implements View.OnClickListener{

	final EditTextPopup popup;
	
	SaveClickListener(EditTextPopup popup){
		this.popup=popup;
	}
	
	@Override
	public void onClick(View v) { 
		Intent data = new Intent();
		data.putExtra("STRING", popup.inputText.getText().toString());
		popup.setResult(Activity.RESULT_OK, data);
		popup.finish();
	}
}
