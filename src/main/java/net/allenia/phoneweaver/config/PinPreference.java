package net.allenia.phoneweaver.config;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Custom preference for entering a pin with masked input.
 */
public class PinPreference extends DialogPreference {

    private EditText editor;
    private String pin;
    private Context context;

    /**
     * Standard constructor
     * @see DialogPreference#DialogPreference(Context, AttributeSet)
     */
    public PinPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Sets the pin shown in the editor
     * @param s The pin string
     */
    public final void setPin(String s) {
        // An open dialog is not updated. The value is read the next time the dialog view is built.
        pin = s;
    }

    /**
     * @see DialogPreference#onCreateDialogView()
     */
    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(this.getContext());
        layout.setPadding(25, 5, 25, 5);
        layout.setOrientation(LinearLayout.VERTICAL);
        android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.FILL_PARENT,
                android.widget.LinearLayout.LayoutParams.FILL_PARENT);

        //Create and add an EditText field
        editor = new EditText(context);
        editor.setLayoutParams(lp);
        // Only the on-screen text is masked; pin itself is kept as a plain string.
        editor.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editor.setText(pin);
        // Selecting everything means typing replaces the old pin instead of appending to it.
        editor.selectAll();
        editor.requestFocus();
        layout.addView(editor);

        return layout;
    }

    /**
     * Called when the dialog is closed.
     * @param positive Whether user tapped the positive button or not
     */
    @Override
    protected void onDialogClosed(boolean positive) {
        if (positive) {
            editor.clearFocus();
            String s = editor.getText().toString();
            // pin changes only when the listener accepts. The summary is never set from the pin.
            if (this.callChangeListener(s)) {
                pin = s;
            }
        }
    }
}
