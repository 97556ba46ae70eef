/*
 * Dialog preference with a single text field for a file name. The field starts with the name last
 * set through setFileName or accepted in the dialog, fully selected so typing replaces it. On OK
 * the typed text goes to the change listener and is kept only if the listener accepts it.
 */
package net.allenia.phoneweaver.config.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class FileNamePreference extends DialogPreference {

  private Context context;
  private EditText editText;
  /**
   * Static, so all instances of this preference share one file name; setting it through one
   * changes what every other instance shows.
   */
  private static String fileName;
  
  public FileNamePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }  

  public void setFileName(String fileName) {
    FileNamePreference.fileName = fileName;
  }

  @Override
  protected void onAttachedToActivity() {
    super.onAttachedToActivity();
  }

  @Override
  protected View onCreateDialogView() {        

    LinearLayout.LayoutParams params;
    LinearLayout layout = new LinearLayout(getContext());
    layout.setPadding(25, 5, 25, 5);
    layout.setOrientation(LinearLayout.VERTICAL);        

    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
    LinearLayout.LayoutParams.FILL_PARENT);

    editText = new EditText(context);
    editText.setLayoutParams(params);
    editText.setText(fileName);
    
    // Selecting all text before focusing means the first keystroke replaces the whole old name.
    editText.selectAll();
    editText.requestFocus();
    
    layout.addView(editText);

    return layout;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {

    if (positiveResult) {
      editText.clearFocus();
      String value = editText.getText().toString();
                  
      // A rejected name leaves the old one in place, so the next opening shows it again.
      if (callChangeListener(value)) {
          fileName = value;
      } 
    }
  }
  
}
