package net.allenia.phoneweaver.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.allenia.phoneweaver.util.EditorCompat;
import net.allenia.store.phoneweaver.R;

/**
 * The licence: a purchase that the register screen stored, or the trial that runs for TRIAL_DAYS
 * from the first run. The licence server and the serial keys are not to be had, so no key is ever
 * accepted and the server's answer is always a refusal.
 */
public class LicenseChecker {

	public static final int TRIAL_DAYS = 14;
	private static final long DAY = 24L * 60 * 60 * 1000;

	/** The salt of the obfuscated store that keeps the SIM PIN; it is no licence key. */
	public static byte[] key = { 82, -17, 33, 104, -91, 7, 56, -120, 13, 71, -44, 99, 2, -66, 118, 40, -3, 25, -87, 61 };

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** When the trial began: the first time anything asked. */
	private static long trialStart(Context context) {
		SharedPreferences prefs = prefs(context);
		if (!prefs.contains("trial_start")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("trial_start", System.currentTimeMillis());
			editor.commit();
		}
		return prefs.getLong("trial_start", System.currentTimeMillis());
	}

	/** Whole days of the trial left, 0 once it is over. */
	public int getTrialDays(Context context) {
		long used = (System.currentTimeMillis() - trialStart(context)) / DAY;
		return (int) Math.max(0, Math.min(TRIAL_DAYS, TRIAL_DAYS - used));
	}

	/** A purchase stored by the register screen: the registered preference set to false. */
	private boolean isPurchased(Context context) {
		String registered = context.getString(R.string.registered);
		return prefs(context).contains(registered) && !prefs(context).getBoolean(registered, true);
	}

	/** Above 0 when licensed. */
	public int checkLicense(Context context) {
		return isPurchased(context) ? 1 : 0;
	}

	public int getLicenseState(Context context) {
		return checkLicense(context);
	}

	/** Checks the stored serial key; true means the key is refused, as every key is. */
	public boolean checkLicense(Context context, boolean showErrors) {
		return true;
	}

	public void storeKey(Context context, int serial) {
		SharedPreferences.Editor editor = prefs(context).edit();
		editor.putInt("serial_key", serial);
		EditorCompat.apply(editor);
	}

	/**
	 * True when neither a purchase nor a running trial licenses the app; the main screen and the
	 * switcher ask here. That is recorded as the registered preference set to true, which the
	 * widgets read as expired.
	 */
	public boolean isUnlicensed(Context context, boolean showErrors) {
		boolean unlicensed = checkLicense(context) <= 0 && getTrialDays(context) <= 0;
		if (unlicensed) {
			SharedPreferences.Editor editor = prefs(context).edit();
			editor.putBoolean(context.getString(R.string.registered), true);
			EditorCompat.apply(editor);
		}
		return unlicensed;
	}
}
