/*
 * Main activity: lists profiles from ProfileManager, offers menu actions for auto mode, editing,
 * backup, settings and registration, and reruns profile activation on threads. Helper listener and
 * thread classes share its package-private fields (runningProfile, profileLocked, prefs,
 * profileManager), which are refreshed from the "running_profile" and "profile_locked"
 * preferences. onCreate applies locale and theme, handles a store or free package installed
 * alongside, checks the license, seeds the battery level and runs first-launch or upgrade
 * initialization. onActivityResult dispatches on request codes: 1 is profile launch, 2 the
 * lock/timer popup, 3 the profile editor and 4 backup. exitOnStop makes the activity finish when
 * it stops, unless a back press or a menu choice cleared the flag first.
 */
package net.allenia.phoneweaver;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Locale;

import net.allenia.phoneweaver.config.AboutActivity;
import net.allenia.phoneweaver.config.Backup;
import net.allenia.phoneweaver.config.LicenseChecker;
import net.allenia.phoneweaver.config.RegisterActivity;
import net.allenia.phoneweaver.config.SettingsActivity;
import net.allenia.phoneweaver.config.profiles.EditMainActivity;
import net.allenia.phoneweaver.logic.HardwareManager;
import net.allenia.phoneweaver.logic.Profile;
import net.allenia.phoneweaver.logic.ProfileManager;
import net.allenia.phoneweaver.util.CrashReporter;
import net.allenia.phoneweaver.util.EditorCompat;
import net.allenia.phoneweaver.util.Logger;
import net.allenia.phoneweaver.wearable.WearProfileListSender;
import net.allenia.store.phoneweaver.R;

public class PhoneWeaver extends Activity {
	/**
	 * Holds the id of the active profile, or -1 when none is known.
	 */
	int runningProfile;
	Profile profile;
	
	private ProfileListAdapter profilesAdapter;
	private boolean exitOnStop;
	/**
	 * Set to false right before a recalculation so that its reload refreshes the list instead of
	 * honoring autoexit.
	 */
	private boolean profilesLoaded;
	private ListView profilesList;
	
	boolean profileLocked;
	
	ProfileManager profileManager;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	
	Logger logger;

	IInAppBillingService billingService;
	ServiceConnection billingConnection = new BillingServiceConnection(this);
	
	/**
	 * Adds one empty placeholder row per shown profile; a profile is shown when it is enabled and
	 * visible, or when it is running. The position counts only shown rows. For example, with
	 * profile 0 hidden and profiles 1 and 2 shown, running profile 2 is selected at row 1.
	 */
	private void refreshProfileList() {
		profilesAdapter.clear();
		ArrayList<Profile> profileList;
		int position=0, row=0;
		
		profileList= profileManager.getProfiles();
		for (Profile p: profileList){
			if (p.isEnabled()&&p.isVisible()||p!=null&&p.getId()==runningProfile){
				profilesAdapter.add("");
				if (p!=null&&p.getId()==runningProfile) position = row;
				row++;
			}
		}
		
		// The list is only scrolled to a row when a profile is actually running.
		if (runningProfile!=-1){
			profilesList.setSelection(position);
		}
	}
		
	private AdapterView.OnItemClickListener itemClickListener = new ProfileItemClickListener(this);

	private AdapterView.OnItemLongClickListener itemLongClickListener = new ProfileItemLongClickListener(this);
	
	/**
	 * The activity is started from a separate ActivityStartThread, passing the request code along.
	 */
	final void launchProfileIntent(Intent profileIntent, int requestCode){
		new ActivityStartThread(this, profileIntent, requestCode).start();
	}	
	
	/**
	 * Reloads state immediately after starting the activation thread, without waiting for it to
	 * finish.
	 */
	private void recalculateProfile(String source) {
		new ProfileActivateThread(this, source).start();
		reloadRunningState();
	}
		
	private void reloadRunningState() {
		runningProfile = prefs.getInt("running_profile", -1);
		profileLocked = prefs.getBoolean("profile_locked", false);
		// Autoexit only fires once the list has loaded. The first reload after profilesLoaded was
		// cleared refreshes the list and sets the flag again.
		if (prefs.getBoolean("autoexit", false) && profilesLoaded) {
			finish();
		} else {
			refreshProfileList();
			profilesLoaded=true;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		//Retrieve data from edit view
		if (requestCode == 1) {
			if (resultCode==RESULT_OK) {
				// Returning from new menus which will load a new profile. Check if we have to go back or it will change profiles now.
				runningProfile=prefs.getInt("running_profile", -1);
				profileLocked=prefs.getBoolean("profile_locked", false);
				if (prefs.getBoolean("autoexit", false) && profilesLoaded) {
					finish();
				} else {
					refreshProfileList();
					profilesLoaded=true;
				}
			}
		}
		//Retrieve data for lock/timer
		if (requestCode == 2) {
			Intent intent;
			int profileID;
			//If returning from timer popup, load the selected intent
			intent = new Intent(this, HardwareManager.class);
			intent.setAction("net.allenia.intent.action.INTENT_ACTIVATE_PROFILE");
			
			// RESULT_CANCELED (0) does nothing, and RESULT_OK launches the profile named in the
			// "launch" extra. Code 1, which equals RESULT_FIRST_USER, clears the lock by
			// recalculating the profile.
			switch (resultCode) {
				case RESULT_CANCELED:
					break;
				case RESULT_OK:
						profileID=data.getIntExtra("launch", -1);
						if (profileID!=-1) {
							Profile launchProfile;
							//Start profile with an intent
							launchProfile=profileManager.getProfile(profileID);
	
							intent.putExtra("net.allenia.phoneweaver.ProfileID",launchProfile.getId());
							intent.putExtra("net.allenia.phoneweaver.SourceID","Source LOCK/TIMER PROFILE");
							
							//Update view and feedback
							Toast.makeText(getApplicationContext(), launchProfile.getName(), Toast.LENGTH_SHORT).show();
							launchProfileIntent( intent, 1);
							
						}
					break;
				case 1:
					profilesLoaded=false;
					recalculateProfile("Source LOCK/TIMER UNLOCK");
					break;
			}
		}

		// The editor or a restore may have changed profiles, so prefs and ProfileManager are
		// rebuilt before the list is refreshed, initialized, saved and recalculated.
		if (requestCode == 3 || requestCode == 4) {
			// The sender is constructed only for its side effect; the object itself is not kept.
			new WearProfileListSender(this);

			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			profileManager=new ProfileManager(this);

			// And refresh views
			refreshProfileList();
			
			profileManager.initialize();
			profileManager.saveState();
			profilesLoaded=false;
			if (requestCode == 3) recalculateProfile("Source EDIT PROFILES EXIT");
			else recalculateProfile("Source PROFILES RESTORED");
		}

	}
	
    /** Called when the activity is first created. */
	@SuppressLint("NewApi") @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // The locale is changed before setContentView, so the layout and strings inflate in
        // English.
        if (prefs.getBoolean("locale_en", false)) {
        	Locale locale = new Locale("en"); 
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, null);
        }
        prefsEditor = prefs.edit();
        logger = new Logger(this);

		boolean lightTheme = prefs.getBoolean("light_theme", true);
		setContentView(R.layout.phw_main);
		
		if (lightTheme) { 
			ListView profilesList = (ListView) findViewById(R.id.profiles_list);
			profilesList.setBackgroundColor(Color.WHITE);
			profilesList.setCacheColorHint(0);

		} else {
			ListView profilesList = (ListView) findViewById(R.id.profiles_list);
			profilesList.setBackgroundColor(Color.BLACK);
			profilesList.setCacheColorHint(0);
			View mainLayout = findViewById(R.id.layout_main);
	        mainLayout.setBackgroundColor(Color.BLACK);
		}

        profilesAdapter = new ProfileListAdapter(this, this);
        exitOnStop=true;
        
		// A package name containing "store" marks the full build; the free build is told apart by
		// this check alone.
		boolean full=getPackageName().contains("store");
		boolean unregistered=false;

		PackageManager pm = this.getPackageManager();
		Intent launchIntent;
		
		if (full) {
		//This is the store version. Lets see if the ad supported one is installed
			try {
				// When the free package is also installed, the duplicate dialog is shown.
				// unregistered then suppresses RegisterActivity at the end of onCreate.
				pm.getPackageInfo("net.allenia.phoneweaver", PackageManager.GET_META_DATA);
				unregistered=true;
				showDialog(1);
				unregistered=true;
			} catch (PackageManager.NameNotFoundException e) {
			}
		} else {
			//This is the free version. Check if the store version is installed.
			try {
				pm.getPackageInfo("net.allenia.store.phoneweaver", PackageManager.GET_META_DATA);
				launchIntent = new Intent();
				launchIntent.setAction(Intent.ACTION_MAIN);
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 
				launchIntent.setComponent(new ComponentName("net.allenia.store.phoneweaver", "net.allenia.phoneweaver.PhoneWeaver"));
				// The free build hands off to the store build's main activity. finish() does not
				// stop the rest of onCreate from running.
				startActivity(launchIntent);
				finish();
				unregistered=false;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
        //Initialize profile manager
        profileManager=new ProfileManager(this);
        
        profileManager.getProfiles();
        
        boolean showTips=prefs.getBoolean("show_tips", true);
        
        if (!showTips) {
        	TextView tip = (TextView) findViewById(R.id.tip_main);
        	tip.setVisibility(View.GONE);
        	tip = (TextView) findViewById(R.id.tip_main_line);
        	tip.setVisibility(View.GONE);
        }
        
		LicenseChecker licenseChecker = new LicenseChecker();
        boolean nonLicensed = licenseChecker.isUnlicensed(this, false);

        if (nonLicensed) {
        	if (getPackageName().contains("store")) {
        		
        		// In the store build, a positive checkLicense result clears the unlicensed state,
        		// and the billing service is bound whatever that result is.
        		if (licenseChecker.checkLicense(this) > 0)
        			nonLicensed=false;
        		
    			if (full) {
    				Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    				serviceIntent.setPackage("com.android.vending");
    				bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
    			}
        	} else {
        		showDialog(0);
        	}
        }
        // The non-short-circuit & gives true only when the "registered" preference (default true)
        // is set and the app is unlicensed.
        boolean showTrial = prefs.getBoolean(getString(R.string.registered), true) & nonLicensed;
        
        ActionBar actionBar = getActionBar();
        
        if (showTrial) {
        	actionBar.setTitle(getString(R.string.app_name) + ": " + getString(R.string.expired));
        }
        
        // Registering a null receiver returns the sticky battery intent without keeping any
        // registration. For example, level 30 and scale 100 store 30.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        
        int level = batteryStatus.getIntExtra("level", 0);
        int scale = batteryStatus.getIntExtra("scale", 100);
        int numBars=level*100/scale;
        prefsEditor.putInt("batt_level",numBars);
        EditorCompat.apply(prefsEditor);
        profilesList = (ListView) findViewById(R.id.profiles_list);
        profilesList.setAdapter(profilesAdapter);
        profilesList.setOnItemClickListener(itemClickListener);
		profilesList.setOnItemLongClickListener(itemLongClickListener);
		profilesList.setHeaderDividersEnabled(true);
        runningProfile=prefs.getInt("running_profile", -1);
        
        //Check if there is a profile and if it still exists, then load state.
        if (runningProfile>=profileManager.getProfileCount()||runningProfile<0) {
        	//Profile does not exist, initialize 
        	runningProfile = -1;
        	profileLocked = false; 
        } else {
        	profileLocked=prefs.getBoolean("profile_locked", false);
        }

		refreshProfileList();
        
        // If the lookup fails, the empty PackageInfo keeps versionCode 0, which decides the
        // upgrade check below.
        PackageInfo packageInfo = new PackageInfo();
        
        try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e2) {
			logger.log("ERROR 104:"+e2.getMessage());
		}
        
        profilesLoaded=true;
        
		try {
			// if it's an upgrade from a previous version or the first time we launch the program
			if (runningProfile==-1||profileManager.getVersion()!=packageInfo.versionCode) {
				int oldVersion=profileManager.getVersion(),newVersion;
				profileManager.initialize();
				newVersion=profileManager.getVersion();
		        logger.log("Launching first time or upgrade auto profile. V old: "+oldVersion+" V new: "+newVersion);
		        
				profilesLoaded=false;
		        recalculateProfile("Source FIRST INIT");
				new WelcomeDelayThread(this).start();
			}
		} catch (Exception e1) {
			logger.log("ERROR 105:"+e1.getMessage());
		}
		// RegisterActivity opens only for a store build in trial, and never when the duplicate
		// dialog was shown.
		if (showTrial&&getPackageName().contains("store")&&!unregistered) {
			startActivity(new Intent(this,RegisterActivity.class));
		}


    }


    
	@Override
	protected Dialog onCreateDialog(int id) {
	    // Id 0 is the unlicensed dialog with buy and cancel buttons, id 1 is the duplicate-install
	    // dialog, and any other id yields no dialog.
	    if ((id == 0) || (id==1)) return id == 0 ?
	    		new AlertDialog.Builder(this).setTitle(R.string.unlicensed_dialog_title)
	            .setMessage(R.string.unlicensed_dialog_body)
	            .setPositiveButton(R.string.buy_button, new BuyDialogListener(this))
	            .setNegativeButton(R.string.cancel, new DialogDismissListener(this))
	            .create() :
	            	new AlertDialog.Builder(this).setTitle(R.string.duplicate_dialog_title)
		            .setMessage(R.string.duplicate_dialog_body)
		            .setPositiveButton(R.string.ok, new UninstallDialogListener(this))
		            .create();
	    return null;
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_phw, menu);
        
        // & binds tighter than ?:, so the register item shows only in a store build while the
        // "registered" preference is true.
        boolean showTrial=prefs.getBoolean(getString(R.string.registered), true)&getPackageName().contains("store")?true:false;
        MenuItem register = menu.findItem(R.id.register);
        register.setVisible(showTrial);
		return true;
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        // The billing connection is only unbound once billingService has been set.
        if (billingService != null) {
           unbindService(billingConnection);
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Clearing the flag lets the following onStop reset it instead of calling finish;
				// the default back handling still runs.
				exitOnStop=false;
				break;

			}
		}
		return super.onKeyDown(keyCode, event);
	}
    @Override
	public boolean onMenuOpened(int featureId, Menu menu) {
        try {
	        // Visibility is recomputed on every opening. Any failure is logged together with the
	        // values the check used.
	        boolean showTrial=getPackageName().contains("store")&&prefs.getBoolean(getString(R.string.registered), true)?true:false;
	        MenuItem register = menu.findItem(R.id.register);
	        register.setVisible(showTrial);
        } catch (Exception e1) {
        	logger.log("ERROR 103:"+e1.getMessage()+" "+getPackageName().contains("store")+" "+prefs.getBoolean(getString(R.string.registered), true));

        }
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//Launch intent for the selected option menu
		exitOnStop=false;
		if (item.getItemId() == R.id.auto ){
			
			//Set to use auto profile
			prefsEditor.putBoolean("manual_selected", false);
			prefsEditor.putBoolean("profile_locked", false);
			profileLocked=false;
			EditorCompat.apply(prefsEditor);
			
			logger.log("MANUAL SELECTION: Auto profile");
			Toast.makeText(getApplicationContext(), getString(R.string.phwauto1), Toast.LENGTH_SHORT).show();
			recalculateProfile("Source MANUAL AUTO PROFILE");
		}else if(item.getItemId() == R.id.edit_profiles||item.getItemId() == R.id.edit_profiles2){
			//Launch editor
			startActivityForResult(new Intent(this, EditMainActivity.class),3);
	     }else if(item.getItemId() == R.id.settings){
			startActivity(new Intent(this,SettingsActivity.class));
	     }else if(item.getItemId() == R.id.import_export){
	       	startActivityForResult(new Intent(this,Backup.class),4);
	     }else if(item.getItemId()==R.id.about)
	    	startActivity(new Intent(this,AboutActivity.class));
	     else if(item.getItemId()==R.id.register)
	    	 startActivity(new Intent(this,RegisterActivity.class));
	     else{
	       	return false;
	     }
        return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		int oldProfile=runningProfile;
		
		//Refresh running profile state
		runningProfile = prefs.getInt("running_profile", -1);
		profileLocked=prefs.getBoolean("profile_locked", false);
		
		// The list is also refreshed while a profile is timed, even when the running profile has
		// not changed.
		if (oldProfile!=runningProfile||prefs.getBoolean("profile_timed", false))
		{
			refreshProfileList(); 
		}
			
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		// Leaving by any route other than back or a menu action closes the activity. The flag is
		// re-armed for the next stop.
		if (exitOnStop) finish();
		else exitOnStop=true;
	}
}
