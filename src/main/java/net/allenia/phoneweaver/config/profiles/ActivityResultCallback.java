/*
 * Receives an activity result as its request code, result code and returned intent.
 */
package net.allenia.phoneweaver.config.profiles;

import android.content.Intent;

public interface ActivityResultCallback {
	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
