package net.allenia.phoneweaver.config;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Custom DialogPreference that provides a multi-select list.
 */
public class MultiSelectPreference extends DialogPreference {

    /** The adapter used to fill the list */
    MultiSelectAdapter adapter;

    /** The string items for the list */
    CharSequence[] items;

    /** An array that tracks checked values */
    boolean[] checked;

    /** Backup array for saving values when dialog is cancelled */
    private boolean[] savedChecked;

    /** Set by markHasEntries and enableSelectAll */
    boolean hasEntries = false;

    /** Set by enableSelectAll */
    boolean hasSelectAll = false;

    /** Set by enableSelectNone */
    boolean hasSelectNone = false;

    /** Set by enableInvert */
    boolean hasInvert = false;

    /** Set by enableExtra */
    boolean hasExtra = false;

    /**
     * Reference to list view that's created in onCreateDialogView,
     * used to populate list with items
     */
    private ListView listView;

    /** Indicates a list item was clicked */
    private AdapterView.OnItemClickListener itemClickListener = new MultiSelectClickListener(this);

    /**
     * Standard constructor
     * @see DialogPreference#DialogPreference(Context, AttributeSet)
     */
    public MultiSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the hasEntries flag */
    public final void markHasEntries() { hasEntries = true; }

    /**
     * Defines entries and members
     * @param items The string items
     * @param checked The default checked items
     */
    protected final void setItems(CharSequence[] items, boolean[] checked) {
        // The array is kept by reference, so list edits change the caller's array directly.
        this.checked = checked;
        savedChecked = new boolean[checked.length];
        // savedChecked is a separate copy and acts as the committed baseline that a cancel falls
        // back to.
        for (int i = 0; i < savedChecked.length; i++) savedChecked[i] = this.checked[i];
        // One row is made per item and one flag is tracked per checked entry, so both arrays are
        // meant to have the same length.
        this.items = items;
    }

    /** Sets the select-all flag, together with hasEntries */
    public final void enableSelectAll() {
        hasSelectAll = true;
        // Select-all also implies that entries exist.
        hasEntries = true;
    }

    /** Sets the select-none flag */
    public final void enableSelectNone() {
        hasSelectNone = true;
    }

    /** Sets the invert flag */
    public final void enableInvert() {
        hasInvert = true;
    }

    /** Sets the extra flag */
    public final void enableExtra() {
        hasExtra = true;
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
    }

    /**
     * @see DialogPreference#onCreateDialogView()
     */
    @Override
    protected View onCreateDialogView() {
        //Create a new adapter for this dialog
        adapter = new MultiSelectAdapter(this, this.getContext());

        //Create a linear layout as the parent view
        LinearLayout layout = new LinearLayout(this.getContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        //Create the list view
        listView = new ListView(this.getContext());
        listView.setFadingEdgeLength(0);
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        layout.addView(listView);

        //Add one empty row per item to the adapter
        for (int i = 0; i < items.length; i++)
            adapter.add("");

        // setItems must have run before the dialog opens, because items is read above with no null
        // check.
        return layout;
    }

    /**
     * Called when the dialog is closed.
     * @param result If true, copy the list values into the saved value array
     */
    @Override
    protected void onDialogClosed(boolean result) {
        super.onDialogClosed(result);
        if (result) {
            // Only a positive close commits the live flags as the new baseline. The listener then
            // receives the live array itself.
            for (int i = 0; i < checked.length; i++) savedChecked[i] = checked[i];
            if (this.callChangeListener(checked)) {
            }
        }
    }

    /**
     * Restore array values in case the dialog was cancelled
     * @see DialogPreference#onPrepareDialogBuilder(android.app.AlertDialog.Builder)
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // This runs each time the dialog is built. Copying the baseline back discards edits from a
        // cancelled session. checked is null until setItems has been called.
        if (checked != null) for (int i = 0; i < checked.length; i++) checked[i] = savedChecked[i];
    }
}
