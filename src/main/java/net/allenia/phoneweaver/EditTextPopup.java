/*
 * Shows a small dialog-like activity that edits a single string. The caller passes a title
 * ("TITTLE"), an initial value ("STRING") and an optional numeric-only flag ("NUMBER"). The field
 * starts fully selected and focused. The result defaults to cancelled, and the OK and cancel
 * buttons are handed to separate listener objects that receive this activity.
 */
package net.allenia.phoneweaver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.allenia.phoneweaver.util.CrashReporter;
import net.allenia.store.phoneweaver.R;

public class EditTextPopup extends Activity {
	private TextView titleText;
	EditText inputText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installed before anything else runs, so an exception thrown during layout inflation is
		// also routed to CrashReporter.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
		final Intent in = getIntent();
		final String title = in.getStringExtra("TITTLE");
		final String value = in.getStringExtra("STRING");
		final boolean number = in.getBooleanExtra("NUMBER", false);

		// Set first so that leaving by the back key, or any path that never reaches a listener,
		// reports RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED);

		// Must come before setContentView; the platform rejects window feature requests made after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_text);

		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(title);

		inputText = (EditText) findViewById(R.id.edit_text);
		inputText.setText(value);
		// Selecting the whole prefilled value means the first keystroke replaces it rather than
		// appending to it.
		inputText.selectAll();
		inputText.requestFocus();
		// Without the flag, the layout's own input type is kept; with it, the keyboard is limited
		// to digits.
		if (number) {
			inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		((Button) findViewById(R.id.lock_timer_button_cancel)).setOnClickListener(new CancelClickListener(this));
		((Button) findViewById(R.id.lock_timer_button_ok)).setOnClickListener(new SaveClickListener(this));
	}
}
