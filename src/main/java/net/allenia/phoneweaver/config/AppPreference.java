/*
 * Lets the user pick an installed launcher app from a dialog list. loadLaunchableApps gathers the
 * activities that answer the launcher intent, sorted by display name, as AppEntry items carrying
 * label and icon. onCreateDialogView rebuilds that list each time the dialog opens, hands it to an
 * AppListAdapter, and scrolls to the entry whose label equals selectedValue. Taps go to
 * AppItemClickListener, and setSelectedValue stores a chosen label and shows it as the summary.
 */
package net.allenia.phoneweaver.config;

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

	private ListView listView;
	private AppListAdapter adapter;
	/**
	 * Launchable AppEntry items in display-name order, replaced each time the dialog is opened.
	 */
	ArrayList entries;
	/**
	 * Position the list scrolls to on open. It starts at 0 and keeps its last value when no label
	 * matches selectedValue.
	 */
	private int selectedIndex = 0;

    String selectedValue = "";
	
	public AppPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private AdapterView.OnItemClickListener itemClickListener = 
	    new AppItemClickListener(this);

	/**
	 * Runs a fresh ACTION_MAIN plus CATEGORY_LAUNCHER query, then rebuilds each ComponentName to
	 * look up its ActivityInfo for the label and icon.
	 */
	private ArrayList loadLaunchableApps() {
	    
	    ArrayList rc = new ArrayList();

		PackageManager manager = getContext().getPackageManager();

		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> apps = getContext().getPackageManager().queryIntentActivities(mainIntent, 0);

		// DisplayNameComparator orders the results by the label the package manager reports for
		// each activity.
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));

		// an app whose lookup fails is left out
		ActivityInfo info = null;
		for (int i = 0; i < apps.size(); i++) {
			AppEntry entry = new AppEntry(this);
			ResolveInfo app = apps.get(i);
			entry.packageName = app.activityInfo.applicationInfo.packageName;
			entry.className = app.activityInfo.name;
			ComponentName cn = new ComponentName(entry.packageName, entry.className);
			try {
				info = manager.getActivityInfo(cn, 0);
			} catch (PackageManager.NameNotFoundException e) {
				continue;
			}
			entry.label = info.loadLabel(getContext().getPackageManager()).toString();
			entry.icon = info.loadIcon(getContext().getPackageManager());
			rc.add(entry);
		}

		return rc;
	}

	protected final void setSelectedValue(String value) {
		selectedValue = value;
		setSummary(value);
	}

	@Override
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();
	}

	@Override
	protected View onCreateDialogView() {
		entries = loadLaunchableApps();
		adapter = new AppListAdapter(this, getContext());

		LinearLayout full = new LinearLayout(getContext());
		full.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		full.setOrientation(LinearLayout.VERTICAL);

		listView = new ListView(getContext());
		listView.setFadingEdgeLength(0);
		listView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(itemClickListener);

		full.addView(listView);

		// Adds one adapter item per entry and picks the index whose label equals selectedValue.
		// With labels Camera, Clock, Maps and selectedValue Clock, selectedIndex becomes 1; if
		// labels repeat, the last match wins.
		int i = 0;
		final int n = entries.size();
		while (n > i) {
			adapter.add(""); //$NON-NLS-1$
			if (((AppEntry) entries.get(i)).label.equals(selectedValue)) {
				selectedIndex = i;
			}
			i++;
		}

		listView.setSelection(selectedIndex);

		return full;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// A null button text leaves the dialog with no positive button, so the list's item click
		// listener is the only selection path set up here.
		builder.setPositiveButton(null, null);
	}

}
