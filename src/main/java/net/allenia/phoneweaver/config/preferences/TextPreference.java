/*
 * A dialog preference for editing one string. setText stores the value, and the summary shows it
 * once the preference is attached. The dialog builds an EditText pre-filled with that value and
 * fully selected. On the positive button the entered text becomes the value only if the change
 * listener accepts it.
 */
package net.allenia.phoneweaver.config.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A preference class to show a dialog to enter text.
 */
public class TextPreference extends DialogPreference {
	private EditText editText;
	private String text;
	private Context context;
	
	public TextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	@Override
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();
		// Shows whatever setText stored before attachment; text stays null until setText or an
		// accepted edit sets it.
		setSummary(text);
	}
	
	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setPadding(25, 5, 25, 5);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		editText = new EditText(context);
              
		editText.setLayoutParams(layoutParams);
		
		editText.setText(text);
		// With everything selected, typing replaces the old value at once.
		editText.selectAll();
		
		editText.requestFocus();
		layout.addView(editText);
		return layout;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			editText.clearFocus();
			String enteredText = editText.getText().toString();
			// The listener sees the new text before it is stored; a rejected value leaves text and
			// summary unchanged.
			if (callChangeListener(enteredText)) {
				text = enteredText;
				setSummary(text);
			}
		}
	}
}
