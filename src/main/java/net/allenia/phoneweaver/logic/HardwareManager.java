/*
 * Applies a stored profile's device settings when launched with an activation intent that names
 * the profile by id or name, then records it as the running profile. onCreate loads
 * ProfileManager, reads the trigger extras and registers a phone-state receiver. If no call is
 * active it calls activateProfile at once; otherwise it keeps the profile in pendingProfile and
 * moves the task to the back. activateProfile changes radios, display, wallpaper, volumes, ringer
 * modes, call filters, services, sync, rotation, car mode, apps and ringtones in a fixed order,
 * then saves the running-profile preferences and posts message 42 to the handler. Most state
 * getters use the profile coding 0 unknown, 1 off, 2 on, and most steps catch and log their own
 * numbered errors so later steps still run. A partial wake lock taken in onCreate is released on
 * pause, on destroy, or at once when no profile matches.
 */
package net.allenia.phoneweaver.logic;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.android.internal.telephony.ITelephony;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.PreferenceObfuscator;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

import net.allenia.phoneweaver.GenericReceiver;
import net.allenia.phoneweaver.PhWeaverService;
import net.allenia.phoneweaver.config.LicenseChecker;
import net.allenia.phoneweaver.hardware.MmsApnManager;
import net.allenia.phoneweaver.hardware.VolumeManager;
import net.allenia.phoneweaver.hardware.WifiHelper;
import net.allenia.phoneweaver.hardware.WimaxHelper;
import net.allenia.phoneweaver.notify.Notifier;
import net.allenia.phoneweaver.util.CrashReporter;
import net.allenia.phoneweaver.util.EditorCompat;
import net.allenia.phoneweaver.util.Logger;
import net.allenia.phoneweaver.util.SystemUtils;

public final class HardwareManager extends Activity {
	/**
	 * Default shared preferences, holding running_profile, last_profile and the per-profile values
	 * written during activation.
	 */
	private SharedPreferences prefs;
	/**
	 * Set in onCreate from the requested id just before activateProfile runs, and written as
	 * running_profile at the end of activateProfile.
	 */
	private int runningProfileId;
	/**
	 * Only assigned when the SIM asks for a PIN while leaving airplane mode.
	 */
	private PreferenceObfuscator securePrefs;
	/**
	 * True when the activation comes from a boot schedule; it skips SIM PIN entry and any change
	 * to the lock-screen service.
	 */
	private boolean bootSchedule;
	/**
	 * When true, a start-time profile gets its alarm at its end time even if it has time filters.
	 */
	private boolean manualProfile;
	Profile pendingProfile;
	private boolean timedProfile;
	/**
	 * Static, but replaced with a freshly loaded ProfileManager in every onCreate.
	 */
	private static ProfileManager profileStore;
	Logger logger;
	private Handler handler;
	/**
	 * Three ints; activateProfile reads [1] and [2] as hour and minute for the time-filter alarm
	 * shift. Defaults are -1, 0, 0 until the activation intent's MAN_TIME extra replaces them.
	 */
	private int[] manualTime;
	private WifiHelper wifiHelper;
	private AudioManager audioManager;
	PowerManager.WakeLock wakeLock;
	/**
	 * Set at each activateProfile call before toggleGps can run later in the same call, so
	 * toggleGps always sees the current answer.
	 */
	private boolean secHoleInstalled;
	/**
	 * Registered for PHONE_STATE in onCreate and unregistered in onDestroy.
	 */
	private final BroadcastReceiver phoneStateReceiver = new PhoneStateReceiver(this);

	/**
	 * Returns 2 for on or turning on, 1 for any other adapter state, and 0 when the call throws,
	 * such as when getDefaultAdapter returns null on a device without Bluetooth.
	 */
	private int getBluetoothState() {
		int state = 0;
		try {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			int btState = bluetoothAdapter.getState();
			if (btState == BluetoothAdapter.STATE_ON || btState == BluetoothAdapter.STATE_TURNING_ON) {
				state = 2;
			} else {
				state = 1;
			}
		} catch (Exception ex) {
			logger.log("ERROR 307:" + ex.getMessage());
		}
		return state;
	}

	/**
	 * mode 2 leaves airplane mode with the radio on, mode 1 enters it with the radio off; any
	 * other mode broadcasts without a state extra and turns the radio off.
	 */
	private void setAirplaneMode(int mode) {
		try {
			// Narrows the airplane_mode_radios list to the cell radio before the mode change is
			// broadcast.
			Settings.System.putString(getContentResolver(), "airplane_mode_radios", "cell");
			Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");
			if (mode == 2) {
				// From API 17 the airplane flag moved to Settings.Global, so the System write is
				// skipped there and only the broadcast and radio call act.
				if (Build.VERSION.SDK_INT < 17) {
					Settings.System.putInt(this.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
				}
				intent.putExtra("state", false);
			}
			if (mode == 1) {
				if (Build.VERSION.SDK_INT < 17) {
					Settings.System.putInt(this.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
				}
				intent.putExtra("state", true);
			}
			sendBroadcast(intent);
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Reflection reaches the hidden getITelephony method of the TelephonyManager
			// implementation so the cell radio can be switched directly.
			Method getITelephony = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");
			getITelephony.setAccessible(true);
			ITelephony telephony = (ITelephony) getITelephony.invoke(telephonyManager);
			telephony.setRadio(mode == 2);
			// Waits 2 s for the radio to settle before activateProfile continues with the other
			// radios.
			SystemClock.sleep(2000);

		} catch (Exception ex) {
			logger.log("ERROR 310:" + ex.getMessage());
		}
	}

	/**
	 * data and mms use the profile coding: 1 off, 2 on, 0 unknown. Subtracting 1 gives the
	 * manager's 0/1 state; for example data 2 gives dataTarget 1, which matches getState() == 1. A 0
	 * argument gives -1, which matches none of the combinations below, so only the reset to 1-1
	 * takes effect.
	 */
	private void setDataAndMms(int data, int mms, boolean recursive) {
		int dataTarget = data - 1;
		int mmsTarget = mms - 1;
		try {
			MmsApnManager apnManager = new MmsApnManager(getContentResolver());
			int dataState = apnManager.getState();
			int mmsState = apnManager.getStatus();

			// Only when either side differs is the APN manager touched. It is first forced to mode
			// 1, the 1-1 state the log line checks, as a known base for the four cases below.
			if ((dataState != dataTarget) || (mmsState != mmsTarget)) {

				apnManager.applyMode(1);
				SystemClock.sleep(500);
				dataState = apnManager.getState();
				mmsState = apnManager.getStatus();
				if ((dataState != 1) || (mmsState != 1)) {
					logger.log("ERROR resetting Data & MMS to 1-1: \r\n");
				}

				// Exactly one case matches a pair of valid targets; for example data 1 and mms 2
				// give targets 0 and 1, so mode 0 is applied and then the MMS mark is set back to
				// 1.
				if ((dataTarget == 0) && (mmsTarget == 0)) {
					apnManager.applyMode(0);
				}

				if ((dataTarget == 1) && (mmsTarget == 1)) {
					apnManager.applyMode(1);
				}

				if ((dataTarget == 0) && (mmsTarget == 1)) {
					apnManager.applyMode(0);
					apnManager.changeMarkState(1);
				}

				if ((dataTarget == 1) && (mmsTarget == 0)) {
					apnManager.applyMode(1);
					apnManager.changeMarkState(0);
				}
				SystemClock.sleep(500);
			}
			dataState = apnManager.getState();
			mmsState = apnManager.getStatus();

			// One retry: the recursive call adds 1 back to rebuild the profile coding, and
			// recursive = true stops it from recursing again, so there are at most two attempts
			// before the final error log.
			if ((dataTarget != dataState) || (mmsTarget != mmsState)) {
				logger.log("ERROR setting Data & MMS new value \r\n");
				if (!recursive) {
					setDataAndMms(dataTarget + 1, mmsTarget + 1, true);
				}
				dataState = apnManager.getState();
				mmsState = apnManager.getStatus();

				if ((dataTarget != dataState) || (mmsTarget != mmsState)) {
					logger.log("ERROR setting  Data & MMS new value even retriying \r\n");
				}
			}

		} catch (Exception error) {
			logger.log("ERROR setting Data & MMS:" + error.getMessage());
		}

	}

	/**
	 * tmode 2 enables, 1 disables, and 0 leaves the adapter alone. A 2 s wait comes first when the
	 * profile's phone radio setting is 1 and Bluetooth is being enabled.
	 */
	private void setBluetooth(int tmode, Profile p) {
		try {

			if ((p.getRadioState(2) == 1) && (tmode == 2)) {
				SystemClock.sleep(2000);
			}
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			if (bluetoothAdapter != null) {
				if (tmode == 2) {
					bluetoothAdapter.enable();
				} else {
					if (tmode == 1) {
						bluetoothAdapter.disable();
					}
				}
			}
		} catch (Exception ex) {
			logger.log("ERROR 306:" + ex.getMessage());
		}
	}


	/**
	 * In manual mode percent is clamped to 1..100 and mapped to the 0..255 system value by integer
	 * math, so 50 gives 127. The window attribute gets 0.5 so this activity shows the level at
	 * once. Automatic mode only switches the mode and ignores percent.
	 */
	private void setScreenBrightness(int percent, boolean automatic) {
		try {

			if (!automatic) {
				if (percent > 100) {
					percent = 100;
				}
				if (percent < 1) {
					percent = 1;
				}

				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, percent * 255 / 100);
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.screenBrightness = percent / (float) 100;
				getWindow().setAttributes(lp);
			} else {
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
			}
		}

		catch (Exception ex) {
			logger.log("ERROR 318:" + ex.getMessage());
		}
	}

	/**
	 * p holds the settings that are applied; original supplies the alarms, the name, the id and
	 * the timed and locked flags, and its in-memory flags are changed during bookkeeping. Each
	 * section has its own try, so an alarm error does not stop the hardware changes, and a
	 * hardware error does not stop the final preference writes.
	 */
	void activateProfile(Profile original) {
		Profile p = null;
		ProfileSwitcher switcher = new ProfileSwitcher(this);

		// Type 1 profiles are never mixed. The alarm handling below uses original, so it is not
		// affected by the overlay.
		if ((original.getType() != 1) && (prefs.getBoolean("mix_default", false))) {
			p = switcher.applyTimeOverlay(original);

			logger.log("profile Mixed with default");
		} else {
			p = original;
		}

		try {
			logger.log("Activating profile " + original.getName() + "...");

			// Only type 0 profiles touch alarms. A profile with no times, or a locked one, cancels
			// them. With time filters the alarm is shifted by the minute difference between the
			// profile end time and manualTime[1]:manualTime[2].
			if (original.getType() == 0) {

				if (!original.hasStartTime() && !original.isTimed()) {
					profileStore.cancelAlarms();
				}
				if (original.isLocked()) {
					profileStore.cancelAlarms();
				} else if (original.isTimed()) {
					logger.log("Set alarms for timed profile");
					profileStore.scheduleAlarm(original.getStartHour(), original.getStartMinute());
					original.setStartMinute(0);
					original.setStartHour(0);
				} else if (original.hasStartTime()) {
					if (!original.hasTimeFilters() || manualProfile) {
						profileStore.scheduleAlarm(original.getEndHour(), original.getEndMinute());
					} else if (original.hasTimeFilters()) {
						// Both times become minute counts from ProfileManager.minutesBetween and
						// the alarm moves by their difference; counts of 90 and 30 shift it by 60.
						int endMinutes = profileStore.minutesBetween(original.getEndHour(), original.getEndMinute());
						int manualMinutes = profileStore.minutesBetween(manualTime[1], manualTime[2]);
						int timeDiff = endMinutes - manualMinutes;
						profileStore.shiftAlarm(timeDiff);
					}
				}
			}
		} catch (Exception ex) {
			logger.log("ERROR 304-a:" + ex.getMessage());
		}

		SharedPreferences.Editor editor = prefs.edit();
		// Read before running_profile is overwritten at the end. An id that no longer names a
		// stored profile becomes -1, so the later getProfile(former) calls get a profile.
		int former = prefs.getInt("running_profile", -1);
		{
			if (profileStore.getProfile(former) == null) {
				former = -1;
			}
		}

		try {
			// Wifi and Bluetooth states are taken before any radio change, so they can be restored
			// below when the profile turns the phone radio off.
			boolean wifiBefore = wifiHelper.isWifiEnabled();

			int btBefore = getBluetoothState();
			secHoleInstalled = false;

			// Whether the helper package is installed decides both the SIM PIN entry below and
			// which broadcast toggleGps sends.
			try {
				getPackageManager().getPackageInfo("com.beemer.secholeutils", PackageManager.GET_META_DATA);
				secHoleInstalled = true;
			} catch (PackageManager.NameNotFoundException nnfe) {
				secHoleInstalled = false;
			}

			int tmode = p.getRadioState(2);
			// Airplane mode changes only when the target differs from the current state; for
			// example tmode 2 with getAirplaneMode() 1 (flag on) leaves airplane mode.
			if ((tmode == 2) && (getAirplaneMode() == 1) || ((tmode == 1) && (getAirplaneMode() == 2)) && tmode != 0) {
				setAirplaneMode(tmode);
				logger.log("Setting phone CompileMode to " + tmode + " Boot CompileMode: " + bootSchedule);

				// Only when the radio comes back on outside a boot schedule and the helper package
				// is present. After 2 s, a SIM waiting for its PIN gets the PIN stored in the
				// package's private Hardware preferences, read through a wrapper keyed by
				// LicenseChecker.key, the package name and ANDROID_ID. An empty stored PIN sends
				// nothing.
				if ((tmode == 2) && (!bootSchedule) && (secHoleInstalled)) {
					try {
						TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
						SystemClock.sleep(2000);
						int simState = telephonyManager.getSimState();

						if (simState == TelephonyManager.SIM_STATE_PIN_REQUIRED) {
							SharedPreferences hardwarePrefs = this.getSharedPreferences(this.getPackageName() + ".Hardware", Context.MODE_PRIVATE);
							String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
							securePrefs = new PreferenceObfuscator(hardwarePrefs, new AESObfuscator(LicenseChecker.key, this.getPackageName(), deviceId));
							String pin = securePrefs.getString("pin", "");

							if (pin.length() != 0) {
								Intent intent = new Intent("com.beemer.secholeutils.ENTER_PIN");
								intent.setPackage("com.beemer.secholeutils");
								intent.putExtra("com.beemer.secholeutils.EXTRA_PIN", pin);
								sendBroadcast(intent);
							}
						}
					} catch (Exception e2) {
						logger.log("ERROR 343:" + e2.getMessage());
					}
				}
			}

			try {
				// A 0 speaker or answer mode leaves the stored preference as it was, and each
				// value is applied as soon as it is written.
				if (p.getSpeakerMode() != 0) {
					editor.putInt("speakermode", p.getSpeakerMode());
					EditorCompat.apply(editor);
				}
			} catch (Exception e2) {
				logger.log("ERROR 350:" + e2.getMessage());
			}

			try {
				if (p.getAnswerMode() != 0) {
					editor.putInt("answermode", p.getAnswerMode());
					EditorCompat.apply(editor);
				}
			} catch (Exception e1) {
				logger.log("ERROR 351:" + e1.getMessage());
			}

			// Wifi is switched off here, before the data changes, but switched on only after
			// Bluetooth further down.
			if (p.getRadioState(0) == 1 && wifiHelper.isWifiEnabled()) {
				wifiHelper.setWifi(false);
			}

			TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			// Stays false when the phone type cannot be read, so the APN-based data and MMS step
			// below still runs.
			boolean isCdma = false;

			try {
				isCdma = (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA);
			} catch (Exception ex) {
				logger.log("ERROR 340:" + ex.getMessage());
			}

			boolean alternateDataSettings = prefs.getBoolean("alternate_data", false);
			boolean restoreWifi = false;

			// Mobile data uses the hidden ITelephony data state and ConnectivityManager's hidden
			// mobile-data getter and setter, all reached by reflection.
			if (p.getRadioState(3) != 0) {
				try {
					Class<?> c = Class.forName(telephonyManager.getClass().getName());
					Method m = c.getDeclaredMethod("getITelephony");
					m.setAccessible(true);
					ITelephony telephonyService = (ITelephony) m.invoke(telephonyManager);
					ConnectivityManager dataManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

					int data = telephonyService.getDataState();

					// Since && binds before ||, this runs when the target is on and data is not
					// connected, or whenever the target is off.
					if (p.getRadioState(3) == 2 && data != TelephonyManager.DATA_CONNECTED || p.getRadioState(3) == 1) {
						// Mobile data is switched off with wifi turned off first. The loop waits
						// at most 10 × 500 ms = 5 s. restoreWifi makes the finally block turn
						// wifi back on even if the reflection below throws.
						if (wifiHelper.isWifiEnabled() && p.getRadioState(3) == 1) {
							wifiHelper.setWifi(false);
							restoreWifi = true;
							int tries = 0;
							while ((dataManager.getActiveNetworkInfo() != null && !dataManager.getActiveNetworkInfo().isConnected())
									&& tries < 10) {
								tries++;
								SystemClock.sleep(500);
								Log.d("PhoneWeaver", " waiting for data to connect");
							}
						}
						boolean enable = true;

						try {
							enable = p.getRadioState(3) == 2;

							Class<?> connectivityClass = null;

							try {
								connectivityClass = Class.forName(dataManager.getClass().getName());
							} catch (java.lang.ClassNotFoundException ex) {
								logger.log("ERROR 341_a:" + ex.getMessage());
							}

							Method getDataEnabled;

							// A null connectivityClass from the catch above makes this call throw,
							// which the outer catch logs as 341_e.
							getDataEnabled = connectivityClass.getDeclaredMethod("getMobileDataEnabled");

							if (getDataEnabled != null) {

								getDataEnabled.setAccessible(true);
								// The setter is looked up only after the getter could be invoked
								// without throwing and returned a non-null value.
								boolean dataStateReadable = true;
								try {
									if (getDataEnabled.invoke(dataManager) == null)
										dataStateReadable = false;
								} catch (Exception ex) {
									logger.log("ERROR 341_d:" + ex.getMessage());
									dataStateReadable = false;
								}

								if (dataStateReadable) {
									Method setDataEnabled = null;

									try {
										// The first declared method whose name contains
										// setMobileDataEnabled is used; if none matches, mobile
										// data stays as it is.
										for (int i = 0; i < connectivityClass.getDeclaredMethods().length; i++) {
											if (connectivityClass.getDeclaredMethods()[i].getName().contains("setMobileDataEnabled")) {
												setDataEnabled = connectivityClass.getDeclaredMethods()[i];
												break;
											}
										}

										if (setDataEnabled != null) {
											setDataEnabled.setAccessible(true);
											setDataEnabled.invoke(dataManager, enable);
										}

									} catch (Exception ex) {
										logger.log("ERROR 341_c:" + ex.getMessage());
									}
								}
							}
						} catch (Exception ex) {
							logger.log("ERROR 341_e:" + ex.getMessage());
						}

					}

				} catch (Exception ex) {
					logger.log("ERROR 341_e:" + ex.getMessage());
				} finally {
					if (restoreWifi) {
						wifiHelper.setWifi(true);
					}

				}
			}

			if (!isCdma) {
				try {
					int dataBefore = getDataSim();
					int mmsBefore = getMmsSim();

					// Data stays at its current value, so only the MMS side follows the profile
					// here. Setting 4 of 0 keeps the current MMS state.
					int mms = p.getRadioState(4);
					if (mms == 0) {
						mms = mmsBefore;
					}

					setDataAndMms(dataBefore, mms, false);
				} catch (Exception ex) {
					logger.log("ERROR 352:" + ex.getMessage());
				}
			}

			// The target is compared with the current state first; a 0 target skips GPS, while a
			// nonzero target against an unreadable state (0) always reaches toggleGps.
			if ((p.getRadioState(5) != getGpsState()) && (p.getRadioState(5) != 0)) {
				toggleGps(p.getRadioState(5));
			}

			try {
				// A current WiMAX state of -1 skips the change, as does a 0 target or a target
				// equal to the current state.
				int currentWimaxState = WimaxHelper.getWimaxState(this);

				int newWimaxState = p.getRadioState(6);
				if (currentWimaxState != -1 && newWimaxState != 0 && newWimaxState != currentWimaxState) {
					WimaxHelper.setWimaxEnabled(this, newWimaxState);
				}
			} catch (Exception ex) {

				logger.log("ERROR 342:" + ex.getMessage());
			}

			if (p.getRadioState(1) != getBluetoothState() && p.getRadioState(1) != 0) {
				setBluetooth(p.getRadioState(1), p);
			}

			if (p.getRadioState(0) == 2 && !wifiHelper.isWifiEnabled()) {
				wifiHelper.setWifi(true);
			}

			// Profile phone radio 1 means airplane mode. Wifi and Bluetooth that were on before
			// and that the profile leaves unset (0) are switched back on from the snapshots taken
			// above.
			if (p.getRadioState(2) == 1) {
				if (p.getRadioState(0) == 0 && wifiBefore) {
					wifiHelper.setWifi(true);
				}

				if (p.getRadioState(1) == 0 && btBefore == 2) {
					setBluetooth(2, p);
				}

			}

			if (p.hasBrightness()) {
				setScreenBrightness(p.getBrightness(), p.isAutoBrightness());
			}

			if (p.getScreenTimeout() != 0) {
				setScreenTimeout(p.getScreenTimeout());
			}

			// The first decode only reads the bounds (inJustDecodeBounds), so the full image is
			// not loaded just to size it.
			if (!p.getWallpaperPath().equals("")) {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					try (FileInputStream in = new FileInputStream(p.getWallpaperPath())) {
						BitmapFactory.decodeStream(in, null, options);
					}

					Display d = getWindowManager().getDefaultDisplay();

					double width = d.getWidth();
					double height = d.getHeight();
					double swap;
					// Width and height are swapped to portrait order, so a 800x480 display is
					// treated as 480x800 and the target becomes 960x800.
					if (width > height) {
						swap = height;
						height = width;
						width = swap;
					}

					// wallpaper spans two screens horizontally
					double desiredWidth = width * 2;
					double desiredHeight = height;

					int scale = 1;
					int w = options.outWidth;
					int h = options.outHeight;
					// The sample size doubles while both halves still reach the target height. A
					// 4000x3000 image with target height 800 stops at scale 2, because 1000x750
					// would fall below 800, so it decodes at 2000x1500.
					while ((w / 2 >= (int) desiredHeight) && (h / 2 >= (int) desiredHeight)) {
						w = w / 2;
						h = h / 2;
						scale *= 2;
					}

					BitmapFactory.Options optionsDecode = new BitmapFactory.Options();
					optionsDecode.inSampleSize = scale;


					Bitmap bitmap;
					try (FileInputStream in = new FileInputStream(p.getWallpaperPath())) {
						bitmap = BitmapFactory.decodeStream(in, null, optionsDecode);
					}

					if (bitmap != null) {
						double bmpWidth = bitmap.getWidth();
						double bmpHeight = bitmap.getHeight();

						if ((desiredWidth > 0) && (desiredHeight > 0) && (bmpWidth > 0) && (bmpHeight > 0)) {
							boolean scaledOk = true;
							// Only images larger than the target are scaled and cropped; smaller
							// ones are set as decoded.
							if ((bmpHeight > desiredHeight) || (bmpWidth > desiredWidth)) {
								double widthRatio = bmpHeight / desiredHeight;
								double heightRatio = bmpWidth / desiredWidth;

								double scaledWidth, scaledHeight;
								double cutX = 0, cutY = 0;
								// With the 2000x1500 bitmap and a 960x800 target, the ratios are
								// 1500/800 = 1.875 and 2000/960 ≈ 2.083. The first branch gives
								// about 1066x800 with cutX ≈ 53, and the crop keeps the centred
								// 960x800 region.
								if (widthRatio < heightRatio) {
									scaledWidth = bmpWidth / widthRatio;
									scaledHeight = desiredHeight;
									cutX = (scaledWidth - desiredWidth) / 2;
								} else {
									scaledHeight = bmpHeight / heightRatio;
									scaledWidth = desiredWidth;
									cutY = (scaledHeight - desiredHeight) / 2;
								}
								try {
									Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) scaledWidth, (int) scaledHeight, false);
									// Each intermediate bitmap is recycled once it has been
									// copied. bitmap always names the current one, which the final
									// recycle releases after setBitmap.
									bitmap.recycle();

									Bitmap cropped = Bitmap.createBitmap(scaledBitmap, (int) cutX, (int) cutY, (int) desiredWidth,
											(int) desiredHeight);
									scaledBitmap.recycle();

									bitmap = cropped;
								} catch (Exception ex) {
									logger.log("ERROR 347:" + ex.getMessage() + " getting wallpaper dimensions " + desiredWidth + " "
											+ desiredHeight + " " + bmpWidth + " " + bmpHeight);
									scaledOk = false;
								}
							}
							if (scaledOk) {
								try {
									WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);

									wallpaperManager.setBitmap(bitmap);
								} catch (Exception ex) {
									logger.log("ERROR 347:" + ex.getMessage() + " getting wallpaper dimensions " + desiredWidth + " "
											+ desiredHeight + " " + bmpWidth + " " + bmpHeight);
								}
							}
						} else {
							logger.log("ERROR getting wallpaper dimensions " + desiredWidth + " " + desiredHeight + " " + bmpWidth + " "
									+ bmpHeight);
						}
						bitmap.recycle();
					}

				} catch (Exception ex) {
					logger.log("ERROR 353:" + ex.getMessage());
				}
			}

			// Volumes are percentages of each stream's maximum; a profile without a given volume
			// leaves that stream alone.
			if (p.hasVolume(2)) {
				setVoiceCallVolume(p.getVolume(2));
			}

			if (p.hasVolume(0)) {
				setMusicVolume(p.getVolume(0));
			}

			if (p.hasVolume(4)) {
				setSystemVolume(p.getVolume(4));
			}

			if (p.hasVolume(5)) {
				setAlarmVolume(p.getVolume(5));
			}

			// A ring or notification mode of 0 keeps the current mode, and a ring volume of -1
			// tells VolumeManager that the profile sets none.
			int ringMode = p.getSoundMode(0);
			int ringVolume = -1;
			if (p.hasVolume(1)) {
				ringVolume = p.getVolume(1);
			}
			int notificationMode = p.getSoundMode(1);

			VolumeManager volumeManager = new VolumeManager(this);
			// Without notification-volume support only the ringer is set. Otherwise
			// notifications_use_ring_volume follows the profile's separate flag, and the
			// notification volume falls back to the ring volume unless the profile keeps it
			// separate and sets volume 3.
			if (!profileStore.supportsNotificationVolume()) {
				if (ringMode != 0 || p.hasVolume(1)) {
					volumeManager.setRingerMode(ringMode, ringVolume);
				}
			} else {
				boolean useRingVolume;
				if (!p.isNotificationVolumeSeparate()) {
					useRingVolume = true;
				} else {
					useRingVolume = false;
				}

				if (useRingVolume != isNotificationUsingRingVolume()) {
					setNotificationUseRingVolume(useRingVolume);
				}

				int notificationVolume = (!useRingVolume && p.hasVolume(3)) ? p.getVolume(3) : ringVolume;
				if (ringMode != 0 || p.hasVolume(1) || notificationMode != 0 || p.hasVolume(3)) {
					volumeManager.setModes(ringMode, notificationMode, ringVolume, notificationVolume, false);
				}
			}

			if (p.hasCallFilters()) {
				ArrayList filters = p.getCallFilters();
				int size = filters.size();
				// A new byte array starts at all zeros, so when the first filter is on only
				// enabled[0] becomes 1 and the rest stay 0; otherwise every flag is copied.
				byte[] enabled = new byte[size];

				if ((Boolean) filters.get(0)) {
					enabled[0] = 1;
				} else {
					for (int i = 0; i < size; i++) {
						if ((Boolean) filters.get(i)) {
							enabled[i] = 1;
						} else {
							enabled[i] = 0;
						}
					}
				}

				ContentValues values = new ContentValues();
				values.put("enabled", enabled);
				// The filter flags go as one byte blob to a content provider; the second URI is
				// tried only when the first update throws, and a failure there is ignored.
				try {
					Uri uri = Uri.parse("content://net.allenia.store.callweaver.provider/filters");
					getContentResolver().update(uri, values, null, null);
				} catch (Exception ex) {
					try {
						Uri uri = Uri.parse("content://net.allenia.callweaver.provider/filters");
						getContentResolver().update(uri, values, null, null);
					} catch (Exception ex2) {
					}
				}
			}

			// 2 stores repeatalarms as true, 1 as false, and 0 leaves it unchanged.
			if (p.getRepeatAlarms() != 0) {
				editor.putBoolean("repeatalarms", p.getRepeatAlarms() == 2);
				EditorCompat.apply(editor);
			}

			try {
				// Mode 1 stores 1 and starts the service. Any other nonzero mode stores 0 and
				// stops the service, unless the connservice or agendaservice preference still
				// needs it.
				if (p.getLockScreenMode() != 0 && !bootSchedule) {
					Intent serviceIntent = new Intent(this, PhWeaverService.class);
					if (p.getLockScreenMode() == 1) {
						editor.putInt("net.allenia.phoneweaver.PREFERENCE_LOCK_SCREEN", 1);
						EditorCompat.apply(editor);
						startService(serviceIntent);
					} else {
						editor.putInt("net.allenia.phoneweaver.PREFERENCE_LOCK_SCREEN", 0);
						EditorCompat.apply(editor);
						if (!prefs.getBoolean("connservice", false) && !prefs.getBoolean("agendaservice", false)) {
							stopService(serviceIntent);
						} else {
							startService(serviceIntent);
						}
					}
				}
			} catch (Exception ex) {
				logger.log("ERROR 344:" + ex.getMessage());
			}

			try {
				int syncMode = p.getSyncMode();
				if (syncMode != 0) {
					// Master sync is written only when it differs from the target: 2 on, 1 off.
					boolean syncOn = ContentResolver.getMasterSyncAutomatically();
					if ((!syncOn && syncMode == 2) || (syncOn && syncMode == 1)) {
						ContentResolver.setMasterSyncAutomatically(syncMode == 2);
					}
				}
			} catch (Exception ex) {
				logger.log("ERROR 345:" + ex.getMessage());
			}

			int rotationMode = p.getRotationMode();
			ContentResolver cr = getContentResolver();
			if (rotationMode != 0) {
				try {
					// The setting is read as a string, so a missing value throws on parsing and is
					// logged as 354 without changing rotation.
					int rotation = Integer.parseInt(Settings.System.getString(cr, "accelerometer_rotation"));
					if (rotation == 0 && rotationMode == 2) {
						Settings.System.putString(cr, "accelerometer_rotation", "1");
					}
					if (rotation != 0 && rotationMode == 1) {
						Settings.System.putString(cr, "accelerometer_rotation", "0");
					}
				} catch (Exception ex) {
					logger.log("ERROR 354:" + ex.getMessage());
				}
			}

			try {
				UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
				// Mode type 3 is the car UI mode; night mode 2 is night and 1 is day. Night mode
				// is only turned on while in car mode, but it is turned off whenever the profile
				// does not ask for it.
				boolean carMode = uiModeManager.getCurrentModeType() == 3;

				if (p.isCarMode() && !carMode) {
					uiModeManager.enableCarMode(1);
					carMode = true;
				}
				if (!p.isCarMode() && carMode) {
					uiModeManager.disableCarMode(1);
					carMode = false;
				}

				boolean nightMode = uiModeManager.getNightMode() == 2;
				if (p.isNightMode() && carMode && !nightMode) {
					uiModeManager.setNightMode(2);
				}
				if (!p.isNightMode() && nightMode) {
					uiModeManager.setNightMode(1);
				}
			} catch (Exception ex) {
				logger.log("ERROR 346:" + ex.getMessage());
			}

			try {
				UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
				// Reads the mode type again and applies car mode in its own try, so a failure in
				// the night-mode calls above does not stop this step.
				boolean carMode = uiModeManager.getCurrentModeType() == 3;

				if (p.isCarMode() && !carMode) {
					uiModeManager.enableCarMode(1);
				}
				if (!p.isCarMode() && carMode) {
					uiModeManager.disableCarMode(1);
				}
			} catch (Exception ex) {
				logger.log("ERROR 346_b:" + ex.getMessage());
			}

			if (p.hasLaunchApp()) {
				try {
					Intent launchIntent = new Intent();
					launchIntent.setAction("android.intent.action.MAIN");
					launchIntent.addCategory("android.intent.category.LAUNCHER");
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					// The profile's app is started as a new task by explicit package and activity;
					// a missing activity is logged as an inexistent program.
					launchIntent.setComponent(new ComponentName(p.getLaunchPackage(), p.getLaunchActivity()));
					startActivity(launchIntent);
				} catch (Exception ex) {
					String message = ex.getMessage();
					String reason = message.contains("Unable to find explicit activity class") ? "Tried to run inexistent program." : message;
					logger.log("ERROR 332:" + reason);
				}
			}

			// The former profile's app is closed only if that profile launched it with
			// close-on-exit. The device goes to the home screen first, the code waits up to 100 ms
			// plus 10 × 100 ms while the process is still running, and then
			// killBackgroundProcesses is called.
			if (former != -1) {
				Profile formerProfile = profileStore.getProfile(former);
				if (formerProfile.hasLaunchApp() && formerProfile.isCloseOnExit()) {
					try {
						ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
						String packageName = formerProfile.getLaunchPackage();
						if (SystemUtils.isProcessRunning(packageName, activityManager)) {
							Log.d("PhoneWeaver", "Sending app to background...");
							Intent homeIntent = new Intent();
							homeIntent.setAction("android.intent.action.MAIN");
							homeIntent.addCategory("android.intent.category.HOME");
							startActivity(homeIntent);
							SystemClock.sleep(100);
							for (int i = 0; i < 10 && SystemUtils.isProcessRunning(packageName, activityManager); i++) {
								Log.d("PhoneWeaver", "Retrying sending app to background...");
								SystemClock.sleep(100);
							}
							activityManager.killBackgroundProcesses(packageName);
						}
					} catch (Exception ex) {
						logger.log("ERROR 333:" + ex.getMessage());
					}
				}
			}

			// An empty ringtone string sets no default ringtone (a null URI) only from API 14;
			// below that an empty value is skipped.
			if (p.hasRingtone(0) && (!"".equals(p.getRingtone(0)) || Build.VERSION.SDK_INT >= 14)) {
				try {
					if (p.getRingtone(0).equals("")) {
						RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, null);
					} else {
						RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, Uri.parse(p.getRingtone(0)));
					}
				} catch (Exception ex) {
					logger.log("ERROR 334:" + ex.getMessage());
				}
			}

			if (p.hasRingtone(1) && (!"".equals(p.getRingtone(1)) || Build.VERSION.SDK_INT >= 14)) {
				try {
					if (p.getRingtone(1).equals("")) {
						RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, null);
					} else {
						RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, Uri.parse(p.getRingtone(1)));
					}
				} catch (Exception ex) {
					logger.log("ERROR 335:" + ex.getMessage());
				}
			}
		} catch (Exception ex) {
			logger.log("ERROR 304-b:" + ex.getMessage());
		}

		try {
			// Bookkeeping only when the profile changes. A former type-0 profile without times
			// becomes last_profile; a former timed or start-time one clears the timed flags of
			// both in-memory profiles instead. With no valid former profile, last_profile is
			// stored as -1.
			if (former != original.getId()) {
				if (former != -1) {
					Profile formerProfile = profileStore.getProfile(former);
					if (formerProfile.getType() == 0) {
						if (!formerProfile.hasStartTime() && !formerProfile.isTimed()) {
							editor.putInt("last_profile", former);
						} else {
							if (!original.hasStartTime() && !original.isTimed()) {
								editor.putBoolean("profile_timed", false);
							}
							original.setTimed(false);
							formerProfile.setTimed(false);
						}
					}
				} else {
					editor.putInt("last_profile", -1);
					if (!original.hasStartTime() && !original.isTimed()) {
						editor.putBoolean("profile_timed", false);
					}
					original.setTimed(false);
				}
			}

			// Stores the id chosen in onCreate, then saves the locked state in preferences and
			// clears it on the in-memory profile, so profile_locked records it.
			editor.putInt("running_profile", runningProfileId);
			if (original.isLocked()) {
				editor.putBoolean("profile_locked", true);
				original.setLocked(false);
			}
			EditorCompat.apply(editor);

			SystemClock.sleep(100);
			// Message 42 is posted 100 ms after a 100 ms pause, once all preferences are applied.
			Message msg = handler.obtainMessage(42);
			handler.sendMessageDelayed(msg, 100);

			// The notification is updated from original, not from the mixed copy, and the widget
			// update broadcast follows.
			new Notifier(this, logger, prefs, profileStore).update(original, false);
			sendBroadcast(new Intent("net.allenia.intent.action.INTENT_UPDATE_WIDGET"));
			logger.log("END ******************");
			Log.d("phoneweaver", "Activated profile " + original.getName() + ".");
		} catch (Exception ex) {
			logger.log("ERROR 304-c:" + ex.getMessage());
		}
	}

	private void setNotificationUseRingVolume(boolean useRingVolume) {
		Settings.System.putInt(getContentResolver(), "notifications_use_ring_volume", useRingVolume ? 1 : 0);
	}

	/**
	 * Uses the profile phone radio coding: 1 when the airplane flag is set, 2 otherwise, and 0
	 * when the setting cannot be read.
	 */
	private int getAirplaneMode() {
		int mode = 1;
		try {
			if (Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 1) {
				mode = 2;
			}
		} catch (Exception ex) {
			logger.log("ERROR 311:" + ex.getMessage());
			mode = 0;
		}
		return mode;
	}

	/**
	 * The broadcast depends on secHoleInstalled, which activateProfile sets earlier in the same
	 * call; without the helper package it goes to the system settings widget provider.
	 */
	private void toggleGps(int state) {
		try {
			if (secHoleInstalled) {
				sendBroadcast(new Intent("com.beemer.secholeutils.TOOGLE_GPS"));
			} else {
				Intent intent = new Intent();
				intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
				intent.addCategory("android.intent.category.ALTERNATIVE");
				intent.setData(Uri.parse("3"));
				sendBroadcast(intent);
			}
		} catch (Exception ex) {
			logger.log("ERROR 312:" + ex.getMessage());
		}
	}

	/**
	 * 2 when the gps provider is enabled, 1 when disabled, and 0 when the query throws.
	 */
	private int getGpsState() {
		int state;
		try {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			state = locationManager.isProviderEnabled("gps") ? 2 : 1;
		} catch (Exception ex) {
			logger.log("ERROR 313:" + ex.getMessage());
			state = 0;
		}
		return state;
	}

	/**
	 * The order matters: the 3600 cap comes before the mapping of 1, so the 86400 value for never
	 * is not capped, and the 15 s floor comes last. For example 5 becomes 15 and is written as
	 * 15000 ms; 0 writes nothing.
	 */
	private void setScreenTimeout(int seconds) {
		if (seconds != 0) {
			if (seconds > 3600) {
				seconds = 3600;
			}
			// 1 stands for "never", mapped to one day
			if (seconds == 1) {
				seconds = 86400;
			}
			if (seconds < 15) {
				seconds = 15;
			}
			try {
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, seconds * 1000);
			} catch (Exception ex) {
				logger.log("ERROR 320:" + ex.getMessage());
			}
		}
	}

	/**
	 * Turns the APN manager's 1/0 state into the profile coding, 2 or 1, and gives 0 when the
	 * manager throws; setDataAndMms subtracts 1 again.
	 */
	private int getDataSim() {
		int state = 1;
		try {
			if (new MmsApnManager(getContentResolver()).getState() == 1) {
				state = 2;
			}
		} catch (Exception ex) {
			state = 0;
		}
		return state;
	}

	/**
	 * percent is clamped to 0..100 and scaled by integer math, so 50% of a maximum of 5 gives 2.
	 * Flags 0 means no volume UI is shown.
	 */
	private void setVoiceCallVolume(int percent) {
		if (percent > 100) {
			percent = 100;
		}
		try {
			if (percent < 0) {
				percent = 0;
			}
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, percent * max / 100, 0);
		} catch (Exception ex) {
			logger.log("ERROR 328:" + ex.getMessage());
		}
	}

	/**
	 * Same coding as getDataSim, taken from the manager's MMS status.
	 */
	private int getMmsSim() {
		int state = 1;
		try {
			if (new MmsApnManager(getContentResolver()).getStatus() == 1) {
				state = 2;
			}
		} catch (Exception ex) {
			state = 0;
		}
		return state;
	}

	private void setMusicVolume(int percent) {
		if (percent > 100) {
			percent = 100;
		}
		try {
			if (percent < 0) {
				percent = 0;
			}
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, percent * max / 100, 0);
		} catch (Exception ex) {
			logger.log("ERROR 339:" + ex.getMessage());
		}
	}

	private void setSystemVolume(int percent) {
		if (percent > 100) {
			percent = 100;
		}
		try {
			if (percent < 0) {
				percent = 0;
			}
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, percent * max / 100, 0);
		} catch (Exception ex) {
			logger.log("ERROR 336:" + ex.getMessage());
		}
	}

	/**
	 * A missing setting counts as 1, so notifications follow the ring volume by default.
	 */
	private boolean isNotificationUsingRingVolume() {
		return Settings.System.getInt(getContentResolver(), "notifications_use_ring_volume", 1) == 1;
	}

	private void setAlarmVolume(int percent) {
		if (percent > 100) {
			percent = 100;
		}
		try {
			if (percent < 0) {
				percent = 0;
			}
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, percent * max / 100, 0);
		} catch (Exception ex) {
			logger.log("ERROR 338:" + ex.getMessage());
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		// The partial wake lock is acquired before anything else, so the device stays awake while
		// the profile is applied.
		wakeLock = ((PowerManager) this.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PhoneWeaverHardware");
		wakeLock.acquire();
		super.onCreate(bundle);

		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		profileStore = new ProfileManager(this);
		logger = new Logger(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		wifiHelper = new WifiHelper(this);

		// Profiles must be loaded before any id or name lookup below.
		profileStore.load();

		Intent intent = getIntent();
		String action = intent.getAction();
		manualTime = new int[3];
		manualTime[0] = -1;
		manualTime[1] = 0;
		manualTime[2] = 0;

		int profileId = -1;
		if (action != null && action.contains("net.allenia.intent.action.INTENT_ACTIVATE_PROFILE")) {

			// -2 marks a missing id extra; only then is a non-empty profile name looked up.
			profileId = intent.getIntExtra("net.allenia.phoneweaver.ProfileID", -2);
			String profileName = intent.getStringExtra("net.allenia.phoneweaver.ProfileNAME");
			Log.d("PhoneWeaver", "profile " + profileId + " name " + profileName);
			if (profileId == -2 && profileName != null && !profileName.equals("")) {
				profileId = profileStore.findProfileId(profileName);
			}

			Log.d("PhoneWeaver", "hardware received action " + action + " for profile " + profileId);

			timedProfile = intent.getBooleanExtra("net.allenia.phoneweaver.ProfileTypeTime", false);
			manualProfile = intent.getBooleanExtra("net.allenia.phoneweaver.ProfileTypeManual", false);
			bootSchedule = intent.getBooleanExtra("net.allenia.phoneweaver.BOOT_SCHEDULE", false);
			manualTime = intent.getIntArrayExtra("net.allenia.phoneweaver.MAN_TIME");
			String source = intent.getStringExtra("net.allenia.phoneweaver.SourceID");

			if (source != null) {
				// A manual choice from the widget is stored as manual_selected and also makes this
				// activation manual.
				if (source.contains("Source WIDGET MANUAL PROFILE")) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("manual_selected", true);
					EditorCompat.apply(editor);
					manualProfile = true;
				}
			}
			logger.log(" Apliying profile " + profileId);
		} else {
			// Any other action clears the trigger flags and uses id -1, so no profile is applied.
			manualProfile = false;
			timedProfile = false;
			bootSchedule = false;
			profileId = -1;
		}

		pendingProfile = null;
		IntentFilter intentFilter = new IntentFilter("android.intent.action.PHONE_STATE");
		// Registered before activation, so a profile put off by an active call can be acted on
		// when the phone state changes.
		registerReceiver(phoneStateReceiver, intentFilter);

		handler = new ReleaseHandler(this);

		Log.d("phoneweaver", "Hardware activity launching profile");

		// An id that names no profile, such as a missing extra with no name, applies nothing.
		if (profileStore.getProfile(profileId) != null) {
			Profile newProfile = profileStore.getProfile(profileId);
			runningProfileId = profileId;

			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
				// A time-triggered type-1 time profile schedules a one-shot wakeup broadcast one
				// minute ahead with id -2 before it is activated.
				if (newProfile.getType() == 1 && profileStore.isTimeProfile(newProfile.getName()) && timedProfile) {
					Intent alarmIntent = new Intent(this, GenericReceiver.class);
					alarmIntent.setAction("net.allenia.intent.action.INTENT_ACTIVATE_TIME_PROFILE");
					alarmIntent.putExtra("net.allenia.phoneweaver.ProfileID", -2);
					PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT);
					((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
							+ (60 * 1000), pendingAlarmIntent);
					logger.log("Programmed Auto profile for Time filtered profiles in 1 minute");
				}

				activateProfile(newProfile);
			} else {

				Log.d("phoneweaver", "Currently on active call. Waiting for the call to finish...");
				logger.log("Currently on active call. Waiting for the call to finish...");
				pendingProfile = newProfile;
				// The activity goes to the back without finishing, so the receiver stays
				// registered and pendingProfile is kept.
				moveTaskToBack(true);
			}
		} else {
			Log.d("phoneweaver", "Hardware activity not launched profile because no profile or not trigger profile");
			// With nothing to apply, the wake lock is released at once and the activity finishes.
			if (wakeLock.isHeld()) {
				Log.d("phoneweaver", "Releasing Wakelock");
				wakeLock.release();
			}
			finish();
		}

		setResult(RESULT_OK);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(phoneStateReceiver);
		// The isHeld check is needed because onPause or the no-profile path may already have
		// released the lock, and releasing a lock that is not held throws.
		if (wakeLock.isHeld()) {
			Log.d("phoneweaver", "Releasing Wakelock");
			wakeLock.release();
		}
	}

	@Override
	protected void onPause() {

		super.onPause();
		Log.d("phoneweaver", "Hardware activity finished.");
		// Releases the wake lock as soon as the activity pauses, including when it moves to the
		// back while waiting for a call to end.
		if (wakeLock.isHeld()) {
			Log.d("phoneweaver", "Releasing Wakelock");
			wakeLock.release();
		}
	}

}
