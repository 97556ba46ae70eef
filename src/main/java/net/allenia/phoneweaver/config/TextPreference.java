package net.allenia.phoneweaver.config;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Custom preference that displays the current text value in the summary,
 * and allows editing that value in a dialog.
 */
public class TextPreference extends DialogPreference {

    /** Reference to Context for local access */
    private Context context;

    /** The text that's displayed in the preference */
    private String text;

    /** The control that does the actual in-dialog editing */
    private EditText editor;

    /**
     * Standard constructor
     * @see DialogPreference#DialogPreference(Context, AttributeSet)
     */
    public TextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /** Saves a string for displaying and editing */
    protected final void setText(String str) {
        // The summary is not refreshed here. It shows the text on attach or after a positive
        // close.
        text = str;
    }

    /**
     * @see DialogPreference#onAttachedToActivity()
     */
    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        this.setSummary(text);
    }

    /**
     * @see DialogPreference#onCreateDialogView()
     */
    @Override
    protected View onCreateDialogView() {
        //Create a linear layout as the parent view
        LinearLayout layout = new LinearLayout(this.getContext());
        layout.setPadding(25, 5, 25, 5);
        layout.setOrientation(LinearLayout.VERTICAL);

        //Create the EditText that will display the text
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        editor = new EditText(context);
        editor.setLayoutParams(lp);
        editor.setText(text);
        // Selecting everything lets typing replace the old value.
        editor.selectAll();
        editor.requestFocus();

        layout.addView(editor);
        return layout;
    }

    /**
     * Called when the dialog is closed, which saves the entered
     * value when the dialog was positively closed.
     * @param positive Did the user press the positive button?
     */
    @Override
    protected void onDialogClosed(boolean positive) {
        if (positive) {
            editor.clearFocus();
            // This local shadows the field. The field is set only if the listener accepts.
            String text = editor.getText().toString();
            if (callChangeListener(text)) {
                this.text = text;
                this.setSummary(this.text);
            }
        }
    }
}
