/*
 * Registration screen. It shows the first Google account name, or the phone's device id when there
 * is no account, plus the remaining trial days from LicenseChecker, and offers a key button and a
 * purchase button. It binds to the Play in-app billing service in onCreate, and onDestroy unbinds
 * only when billingService is non-null. The purchase result comes back through onActivityResult
 * with request code 100. There the returned purchase JSON is checked for the product id before
 * activatePurchase stores the registered flag and showRegisterResult reports the outcome.
 */
package net.allenia.phoneweaver.config;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import net.allenia.phoneweaver.PhoneWeaver;
import net.allenia.phoneweaver.util.CrashReporter;
import net.allenia.phoneweaver.util.EditorCompat;
import net.allenia.phoneweaver.util.Logger;
import net.allenia.store.phoneweaver.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {

	Logger logger;
	LicenseChecker trialManager;
	Button purchaseButton;
	/**
	 * onDestroy treats a non-null value as the sign that the service is bound and only then calls
	 * unbindService.
	 */
	IInAppBillingService billingService;
	ServiceConnection billingConnection = new BillingServiceConnection(this);

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
		
		setContentView(R.layout.register);

		ActionBar ab = getActionBar();
		ab.setTitle(R.string.register);
		ab.setDisplayHomeAsUpEnabled(true);

		logger = new Logger(this);

		TextView register_imei = (TextView) findViewById(R.id.register_imei);

		AccountManager am = AccountManager.get(this);
		// The first account of type com.google is used; with none, the telephony device id is
		// shown instead.
		Account[] accounts = am.getAccountsByType("com.google");
		if (accounts.length >= 1)
			register_imei.setText(accounts[0].name);
		else {
			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			register_imei.setText(tm.getDeviceId());
		}

		trialManager = new LicenseChecker();

		TextView register_days = (TextView) findViewById(R.id.register_days);
		register_days.setText(Integer.toString(trialManager.getTrialDays(this)));

		Button register_button = (Button) findViewById(R.id.register_button);
		register_button.setOnClickListener(new RegisterKeyClickListener(this));

		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the bind intent explicit, which recent Android versions
		// require for binding to a service.
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, billingConnection, BIND_AUTO_CREATE);

		purchaseButton = (Button) this.findViewById(R.id.purchase_button);
		purchaseButton.setEnabled(false);
		purchaseButton.setOnClickListener(new RegisterBuyClickListener(this));

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (this.billingService != null) {
			unbindService(this.billingConnection);
		}
	}

	/**
	 * Shown when a purchase result carries no purchase data; the Ok button's listener receives
	 * this activity.
	 */
	final void showBillingError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.bill_err);
		builder.setMessage(R.string.bill_err_text);
		builder.setNeutralButton("Ok", new RegisterNoOpClickListener(this));
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 100 is handled; missing purchase data shows the billing error and
		// stops there.
		if (requestCode == 100) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (purchaseData == null) {
				this.showBillingError();
				return;
			}

			boolean purchased = false;
			try {
				// resultCode -1 is Activity.RESULT_OK. Any other result leaves purchased false, so
				// nothing is stored or shown. Purchase data that is not valid JSON, or that lacks
				// productId, lands in the catch, which logs the error and shows the failure
				// dialog.
				if (resultCode == -1) {
					purchased = "phoneweaver_full_version_update"
							.equals(new JSONObject(purchaseData).getString("productId"));
				}
			} catch (JSONException e) {
				logger.log("ERROR executing billing: " + e.getMessage());
				showRegisterResult(false);
				return;
			}

			if (purchased) {
				activatePurchase(requestCode);
			}
		}
	}

	/**
	 * Stores, under the key named by the registered string resource, the result of comparing
	 * purchase with 100, saved through EditorCompat, then shows the success dialog.
	 */
	void activatePurchase(int purchase) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
		edit.putBoolean(getString(R.string.registered), 100 != purchase);
		EditorCompat.apply(edit);
		showRegisterResult(true);
	}

	/**
	 * Chooses the success or failure title and text; the Ok button's listener receives this
	 * activity and the same result flag.
	 */
	void showRegisterResult(boolean result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (result) {
			builder.setTitle(R.string.register_ok_title);
			builder.setMessage(R.string.register_ok);
		} else {
			builder.setTitle(R.string.register_fail_title);
			builder.setMessage(R.string.register_fail);
		}
		builder.setNeutralButton("Ok", new RegisterFinishClickListener(this, result));
		builder.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		
		switch (item.getItemId()) {
		case android.R.id.home: {
			Intent intent = new Intent(this, PhoneWeaver.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			retval = true;
			break;
		}
		default :
			break;
		}
		return retval;
		
	}
}
