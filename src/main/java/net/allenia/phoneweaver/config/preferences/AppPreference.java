/*
 * Dialog preference for picking one launchable app from a list. Each time the dialog opens, it
 * queries every launcher activity, sorted by display name, into AppInfo records. It then gives an
 * AppListAdapter one row per app and scrolls to the row whose title matches the current value. Row
 * taps go to an AppItemClickListener built with this preference, and setValue keeps the stored
 * title and the summary in step.
 */
package net.allenia.phoneweaver.config.preferences;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppPreference extends DialogPreference {

    /**
     * Title of the chosen app. It is compared with AppInfo titles to preselect a row, so when two
     * apps share a label the later one in the sorted list wins.
     */
    String value = "";
    private ListView appListView;
    private AppListAdapter appListAdapter;
    /**
     * Row scrolled to on opening. It keeps its value from earlier openings and stays 0 if no title
     * has ever matched.
     */
    private int selectedIndex = 0;

    /**
     * AppInfo list from the last loadInstalledApps call, rebuilt on every opening; index x here
     * matches adapter row x.
     */
    ArrayList apps;

   private AdapterView.OnItemClickListener itemClickListener = new AppItemClickListener(this);

  public AppPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  // Lets this package's click listener report the choice.
  @Override
  protected boolean callChangeListener(Object newValue) {
    return super.callChangeListener(newValue);
  }

  /**
   * Queries activities with the MAIN action and LAUNCHER category, so only apps with a launcher
   * entry appear. An app with two launcher activities gives two entries.
   */
  private ArrayList loadInstalledApps()
  {
      ActivityInfo activity = null;
      ArrayList applications = new ArrayList();
      AppInfo application;

      PackageManager pm = getContext().getPackageManager();
      Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
      mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

      List<ResolveInfo> launchables = getContext().getPackageManager().queryIntentActivities(mainIntent, 0);

    // Sort the list by display name.
      Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(pm));

      for (int i=0; i<launchables.size(); i++)
      {
          application = new AppInfo(this);
          ResolveInfo launchable = launchables.get(i);

          application.packageName = launchable.activityInfo.applicationInfo.packageName;
          application.activityName = launchable.activityInfo.name;

          // Load application details
          ComponentName component = new ComponentName(application.packageName, application.activityName);

          // Looks the activity up again by its component to load its own label and icon. A
          // component that can no longer be found is skipped and the loop goes on.
          try {
              activity = pm.getActivityInfo(component, 0);
          } catch (PackageManager.NameNotFoundException e) {
              // the app went away while the list loaded
              continue;
          }

          // Label and icon are loaded for every app at once, so opening time grows with the number
          // of launcher entries.
          application.title = activity.loadLabel(getContext().getPackageManager()).toString();
          application.icon = activity.loadIcon(getContext().getPackageManager());
          
          applications.add(application);
      }

      return applications;
  }

  /**
   * Changes only the in-memory value and the summary; nothing here writes to shared preferences.
   */
  public void setValue( String newValue )
  {
      value = newValue;
      setSummary( value );
  }

  @Override
  protected void onAttachedToActivity() {
      super.onAttachedToActivity();
  }

    protected View onCreateDialogView() {
      // The app list is reloaded on every opening, so newly installed or removed apps show without
      // leaving the screen.
      apps = loadInstalledApps();

      appListAdapter = new AppListAdapter( this, getContext() );

         LinearLayout container = new LinearLayout(getContext());
         container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
         container.setOrientation(LinearLayout.VERTICAL);

         appListView = new ListView(getContext());
         appListView.setFadingEdgeLength(0);
         appListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
         appListView.setAdapter(appListAdapter);
         appListView.setOnItemClickListener(itemClickListener);
         container.addView(appListView);

         // Add apps to adapter
         int appsCount = apps.size();
         for (int x=0; x < appsCount; x++)
         {
             
             // Each row holds an empty string, one per app, so the adapter has exactly as many
             // rows as the apps list.
             appListAdapter.add("");

             if ( ( (AppInfo) apps.get(x) ).title.equals( value ) )
                 selectedIndex = x;
         }

         // Scrolls to the matched row; for example, if value equals the title at index 4, row 4 is
         // shown.
         appListView.setSelection( selectedIndex );

         return container;
  }

  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
  
      // Clearing the positive button leaves only the builder's negative button, so a choice is
      // made by tapping a row.
      super.onPrepareDialogBuilder(builder);

      // No button for close
      builder.setPositiveButton(null, null);
  }

}
