/*
 * Dialog preference that lists checkable entries and reports the whole checked array on OK.
 * setItems keeps the caller's checked array itself and copies it into a saved snapshot. The item
 * click listener and adapter, both built with this preference, can reach the live array through
 * package-private fields. Opening the dialog again first restores the array from the snapshot, so
 * edits from a cancelled opening are dropped. The option flags are package-private and are set but
 * never read in this class.
 */
package net.allenia.phoneweaver.config.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

public class MultiSelectPreference extends DialogPreference {

    /**
     * Live checked state edited while the dialog is open. It is the same array object passed to
     * setItems, so the caller sees every edit as it happens.
     */
    boolean[] checkedState;
    /**
     * Snapshot of the last confirmed state, the same length as checkedState. It is copied back
     * into checkedState when the dialog is prepared, and refreshed from it on OK.
     */
    private boolean[] savedState;
    CharSequence[] entries;
    MultiSelectAdapter adapter;
    private ListView listView;
    
    boolean allSelected = false;
    boolean selectAllDefault = false;
    boolean allowEmpty = false;
    boolean keepOthersOnFirst = false;
    boolean phoneIcons = false;
    
   private AdapterView.OnItemClickListener itemClickListener = new MultiSelectItemClickListener(this);

  public MultiSelectPreference(Context context, AttributeSet attrs) {
    super(context, attrs);

  }
  
  public void setAllSelected( boolean all )
  {
     allSelected = all;
  }
  
  public void setItems( CharSequence[] items, boolean[] checked )
  {
     // setItems must run before the dialog opens, because onCreateDialogView reads entries. A null
     // checked array throws here when its length is read.
     this.checkedState = checked;
     int size = checkedState.length;
     this.savedState = new boolean[size];
     for (int i = 0; i < size; i++)
        this.savedState[i] = checkedState[i];
     
     entries = items;
  }
  
  public void setSelectAllDefault( boolean selectAll )
  {
     this.selectAllDefault = selectAll;
     // Changing the default also resets allSelected to match it.
     allSelected = selectAll;
  }
  
  // Nothing checked is allowed: unchecking the last entry does not check the first again.
  public void setEmptyAllowed( boolean allowed ) {
     this.allowEmpty = allowed;
  }
  
  // Checking the first entry keeps the others checked.
  public void setKeepOthersOnFirst( boolean keep ) {
     this.keepOthersOnFirst = keep;
  }
  
  // The entries show phone-style check icons.
  public void setPhoneIcons( boolean phone ) {
     this.phoneIcons = phone;
  }

  // A plain list of checkboxes, none of them exclusive, that may be left empty.
  public void setAllowEmpty( boolean empty ) {
     this.allowEmpty = empty;
     // Also switches select-all on or off, so setAllowEmpty(true) sets allowEmpty,
     // selectAllDefault and allSelected all to true.
     setSelectAllDefault( empty );
  }

  @Override
  protected void onAttachedToActivity()
  {
      super.onAttachedToActivity();
  }

    protected View onCreateDialogView() {
      adapter = new MultiSelectAdapter( this, getContext() );

         LinearLayout container = new LinearLayout(getContext());
         container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
         container.setOrientation(LinearLayout.VERTICAL);

         listView = new ListView(getContext());
         listView.setFadingEdgeLength(0);
         listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
         listView.setAdapter(adapter);
         listView.setOnItemClickListener(itemClickListener);
         container.addView(listView);

         // One empty placeholder row per entry, so the adapter's row count equals entries.length.
         for (int i = 0; i < entries.length; i++)
            adapter.add("");

         return container;
  }
  
  @Override
  protected void onDialogClosed( boolean positiveResult )
  {
     super.onDialogClosed( positiveResult );
     
     // On OK the live state becomes the new snapshot, and the checked array is passed to the
     // change listener as the new value.
     if ( positiveResult ) {
        int size = checkedState.length;
        for (int i = 0; i < size; i++)
           savedState[i] = checkedState[i];
        
        if ( callChangeListener( checkedState ) ) {
             
        }
     }
  }

  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    // Runs each time the dialog is built and copies the snapshot back into the live array. Before
    // setItems both arrays are null and nothing is restored.
    if ( checkedState != null ) { // Restore Values
       int size = checkedState.length;
       for (int i = 0; i < size; i++)
          checkedState[i] = savedState[i];
    }
  }

}
