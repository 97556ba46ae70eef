/*
 * Dialog preference with a masked text field for a PIN. The field starts with the PIN last given
 * through setPin or accepted here, fully selected so typing replaces it. On OK the text goes to
 * the change listener and is kept only when the listener accepts it.
 */
package net.allenia.phoneweaver.config.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PinPreference extends DialogPreference 
{

  private Context context;
  private EditText editText;
  private String pin;
  
  public PinPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }  

  public void setPin(String pin) {
      this.pin = pin;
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
    // The password transformation shows dots on screen, while getText still returns the real
    // digits.
    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    editText.setText(pin);
    editText.selectAll();
    // Focus is requested while the view is built, so the field is ready for typing when the dialog
    // appears.
    editText.requestFocus();
    
    layout.addView(editText);

    return layout;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {

    if (positiveResult) {
      editText.clearFocus();
      String value = editText.getText().toString();
      
      // A rejected PIN leaves the previous one here, so the next opening starts from it again.
      if (callChangeListener(value)) {
          pin = value;
      }      
      
    }
  }
  
}
