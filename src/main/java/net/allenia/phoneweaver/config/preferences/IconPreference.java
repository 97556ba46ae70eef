/*
 * Dialog preference that shows the chosen icon in its own row layout and opens a grid of alternate
 * icons to pick from. setIconIndex maps an index through IconLoader to a drawable resource and
 * calls notifyChanged so the row is bound again. onBindView then puts that resource into the row's
 * icon view. Grid taps go to an IconItemClickListener built with this preference.
 */
package net.allenia.phoneweaver.config.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.allenia.icons.IconLoader;
import net.allenia.store.phoneweaver.R;

public class IconPreference extends DialogPreference
{

   Context context;
   
   /**
    * Drawable resource shown in the row. The constructor replaces -1 with 0 before any bind, and
    * onBindView draws nothing while it is -1.
    */
   int iconResId = -1;
   private int backgroundColor = 0;
   
   public IconPreference(Context ctx, AttributeSet attrs)
   {
      super(ctx, attrs);
      setLayoutResource(R.layout.icon_preference);
      this.iconResId = 0;
      this.context = ctx;
   }

   // Lets this package's click listener report the choice and redraw the preference.
   @Override
   protected boolean callChangeListener(Object newValue)
   {
      return super.callChangeListener(newValue);
   }

   @Override
   protected void notifyChanged()
   {
      super.notifyChanged();
   }

   public void setIconIndex(int altIconIndex)
   {
      this.iconResId = IconLoader.getAltIconId(altIconIndex);
      notifyChanged();
   }

   @Override
   protected void onBindView(View view)
   {
      super.onBindView(view);

      ImageView icon = (ImageView) view.findViewById(R.id.icon);
      // The row layout may lack an icon view; then only the background is set.
      if (icon != null)
         if (this.iconResId != -1)
            icon.setImageResource(this.iconResId);

      // backgroundColor is never changed from 0 in this class, and color 0 is fully transparent.
      view.setBackgroundColor(backgroundColor);
   }
   
  @Override
  protected View onCreateDialogView() {
    
        float density = getContext().getResources().getDisplayMetrics().density;

        GridView gv = new GridView( getContext() );

        gv.setAdapter( new IconAdapter( this, getContext()) );
        gv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        gv.setNumColumns(GridView.AUTO_FIT);
        // Columns are 67 density-independent pixels wide, converted with the display density; at
        // density 2.0 that is 134 pixels. AUTO_FIT places as many columns as fit, and the stretch
        // mode widens them to fill the row.
        gv.setColumnWidth((int) (67 * density));
        gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        gv.setOnItemClickListener(new IconItemClickListener(this));

        return gv;
  }
   
  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    
      // The positive button is cleared, leaving the negative one, so a choice comes only from
      // tapping a grid cell.
      super.onPrepareDialogBuilder(builder);

      // No button for close
      builder.setPositiveButton(null, null);
  }


}
