/*
 * Checks the trial countdown and the licence state. Time is moved by backdating the trial start
 * stored in shared preferences, so no test has to wait.
 */
package net.allenia.phoneweaver.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	private final LicenseChecker checker = new LicenseChecker();

	private void daysAgo(int days) {
		// The extra second carries the start just past the whole days. 24L keeps the product in
		// long, since int milliseconds overflow beyond about 24.8 days (2147483647 ms).
		prefs.edit().putLong("trial_start", System.currentTimeMillis() - days * 24L * 3600 * 1000 - 1000).commit();
	}

	@Test
	public void theTrialCountsDownFromTheFirstRunAndThenTheAppIsUnlicensed() {
		// No start is stored yet, so the full trial is left and the app counts as licensed.
		assertEquals(LicenseChecker.TRIAL_DAYS, checker.getTrialDays(context));
		assertFalse(checker.isUnlicensed(context, false));
		daysAgo(3);
		assertEquals(LicenseChecker.TRIAL_DAYS - 3, checker.getTrialDays(context));
		daysAgo(LicenseChecker.TRIAL_DAYS);
		assertEquals(0, checker.getTrialDays(context));
		assertTrue(checker.isUnlicensed(context, false));
		// Once the trial has expired, both the check and the stored state report 0.
		assertEquals(0, checker.checkLicense(context));
		assertEquals(0, checker.getLicenseState(context));
	}

	@Test
	public void everyKeyIsRefusedAndOnlyAStoredPurchaseLicenses() {
		daysAgo(LicenseChecker.TRIAL_DAYS + 1);
		// Each serial is stored and checked, and the app still stays unlicensed, so no key counts.
		for (int serial : new int[] { 0, 12345, 99999 }) {
			checker.storeKey(context, serial);
			assertTrue(checker.checkLicense(context, true));
			assertTrue(checker.isUnlicensed(context, false));
		}
		// Storing the "registered" entry, even as false, is what makes checkLicense return 1 and
		// lifts the unlicensed state.
		prefs.edit().putBoolean("registered", false).commit();
		assertEquals(1, checker.checkLicense(context));
		assertFalse(checker.isUnlicensed(context, false));
		assertTrue(checker.checkLicense(context, true));
	}
}
