/*
 * Finishes the owning EditTextPopup when its cancel button is clicked, setting no result of its
 * own.
 */
package net.allenia.phoneweaver;

import android.view.View;

class CancelClickListener implements View.OnClickListener{

	final EditTextPopup popup;
	
	CancelClickListener(EditTextPopup popup){
		this.popup=popup;
	}
	
	@Override
	public void onClick(View v) {
		popup.finish(); 
	}
	
}
