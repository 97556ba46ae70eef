package net.allenia.phoneweaver.config;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.allenia.phoneweaver.IconLoader;

/**
 * Custom preference that lets the user choose an icon from a grid.
 */
public class IconPreference extends DialogPreference {

    /** Index of currently selected icon */
    int iconIndex = 0;

    /** Reference to selected icon image view */
    ImageView iconView;

    /** Quick access to context */
    Context context;

    /**
     * Shared constructor to set member variables
     * @param context
     */
    public IconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor stores context; the IconLoader calls below read this field.
        this.context = context;
    }

    /**
     * Standard constructor
     * @see DialogPreference#DialogPreference(Context, AttributeSet, int)
     */
    public IconPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the selected icon
     * @param i The icon index
     */
    protected final void setIconIndex(int i) {
        // The index is stored before the image is loaded, so a failed load still records the
        // choice and onCreateView uses it next time.
        iconIndex = i;
        try {
            // iconView exists only after onCreateView has run. Before that, the call throws on the
            // null view and the catch swallows it, leaving only iconIndex changed.
            iconView.setImageDrawable(IconLoader.getIcon(context, iconIndex));
        } catch (Exception exc) {
            // icon could not be shown; keep the current one
        }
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
        float density = getContext().getResources().getDisplayMetrics().density;

        GridView gridView = new GridView(this.getContext());
        gridView.setAdapter(new IconGridAdapter(this, this.getContext()));
        gridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        gridView.setNumColumns(GridView.AUTO_FIT);
        // The column width is 67 dp converted to pixels and truncated. At density 1.5 that is 100
        // px, and AUTO_FIT fits as many such columns as the width allows.
        gridView.setColumnWidth((int)(67 * density));
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setOnItemClickListener(new IconClickListener(this));

        return gridView;
    }

    /**
     * @see android.preference.Preference#onCreateView(ViewGroup)
     */
    @Override
    protected View onCreateView(ViewGroup parent) {
        float density = getContext().getResources().getDisplayMetrics().density;

        //Create the outer horizontal LinearLayout
        LinearLayout layoutOuter = new LinearLayout(this.getContext());
        // The padding is given in dp and scaled by density. At density 2.0 it becomes 30, 30, 20
        // and 30 px.
        layoutOuter.setPadding((int)(15 * density), (int)(15 * density), (int)(10 * density), (int)(15 * density));
        layoutOuter.setOrientation(LinearLayout.HORIZONTAL);
        android.widget.LinearLayout.LayoutParams layoutInnerParams1 = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.FILL_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutInnerParams1.gravity = Gravity.LEFT;
        layoutInnerParams1.weight = 1;
        android.widget.LinearLayout.LayoutParams layoutInnerParams2 = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.FILL_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutInnerParams2.gravity = Gravity.RIGHT;
        layoutInnerParams2.weight = 5;

        //Create, populate, and add the TextView
        TextView textView = new TextView(this.getContext());
        textView.setText(this.getTitle());
        // The size is in sp, but the paddings on this view and on iconView are raw pixels and are
        // not scaled by density.
        textView.setTextSize(22);
        textView.setPadding(2, 0, 0, 2);
        textView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        textView.setTextColor(0xffffffff);
        textView.setGravity(Gravity.LEFT);
        textView.setLayoutParams(layoutInnerParams1);
        layoutOuter.addView(textView);

        //Create, populate, and add the icon
        iconView = new ImageView(this.getContext());
        iconView.setPadding(0, 6, 0, 0);
        iconView.setLayoutParams(layoutInnerParams2);
        try {
            iconView.setImageDrawable(IconLoader.getIcon(context, iconIndex));
        } catch (Exception exc) {
            // icon could not be shown; leave the view empty
        }
        layoutOuter.addView(iconView);
        layoutOuter.setId(android.R.id.widget_frame);

        //Set the summary to something
        this.setSummary("  ....   ");

        return layoutOuter;
    }

    /**
     * Called when the dialog is closed - nothing is done here
     */
    @Override
    protected void onDialogClosed(boolean result) {
    }

    /**
     * Removes the positive button from the dialog
     * @see DialogPreference#onPrepareDialogBuilder(android.app.AlertDialog.Builder)
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // A null label removes the OK button. onDialogClosed ignores the result in any case.
        builder.setPositiveButton(null, null);
    }
}
