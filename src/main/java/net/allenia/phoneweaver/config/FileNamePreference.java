/*
 * A dialog preference that shows a single EditText, preloaded with the text given to setText and
 * fully selected. On a positive close, it offers the typed value to the change listener and keeps
 * the value only if the listener accepts it.
 */
package net.allenia.phoneweaver.config;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class FileNamePreference extends DialogPreference {

    public FileNamePreference(Context c, AttributeSet attr) {
        super(c, attr);
        context = c;
    }

    private Context context;
    
    private EditText editText;
    private String text;
    /**
     * Must be called before the dialog opens, since onCreateDialogView copies this text into a new
     * EditText each time.
     */
    protected final void setText(String s) { text = s; }
    
    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setPadding(25,5,25,5);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        editText = new EditText(context);
        editText.setLayoutParams(params);
        editText.setText(text);
        editText.selectAll();
        editText.requestFocus();

        layout.addView(editText);
        return layout;
    }

    @Override
    protected void onDialogClosed(boolean pos) {
        if(pos) {
            editText.clearFocus();
            String val = editText.getText().toString();
            // A rejected value leaves text unchanged, so the next dialog shows the old text again.
            if(callChangeListener(val)){
                text = val;
            }
        }
    }
}
