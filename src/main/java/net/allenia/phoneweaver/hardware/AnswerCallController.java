/*
 * An activity with an empty layout that tries to answer the ringing call as soon as it is created,
 * then finishes. It first reflectively calls TelephonyManager's hidden getITelephony, then has
 * TelecomManager silence the ringer and accept the call. If any of that throws, it falls back to
 * sending a headset-hook key press as ordered media-button broadcasts. When no headset is reported
 * connected, those broadcasts are wrapped in a faked headset plug and unplug. onCreate also
 * installs a CrashReporter as the default uncaught exception handler.
 */
package net.allenia.phoneweaver.hardware;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.allenia.phoneweaver.util.CrashReporter;
import net.allenia.store.phoneweaver.R;

public class AnswerCallController extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The default handler is process-wide, so it covers every thread, not only this activity.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this)); //Crash reporter

		setContentView(R.layout.empty);
		
		// The headset path runs only when answering through the telephony services throws.
		try {
			answerWithTelephony();
		} catch (Exception e) {
			answerWithHeadset();
		}
		
		// Finishing right after the attempt keeps the empty activity from staying open.
		finish();
	}

	private void answerWithTelephony() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// Set up communication with the telephony service

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// getDeclaredMethod searches only the manager's runtime class, not its superclasses. Any
		// failure in this lookup or in the invoke throws back to onCreate, which then takes the
		// headset path.
		Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
		Method method = telephonyClass.getDeclaredMethod("getITelephony");
		method.setAccessible(true);
		ITelephony telephonyService = (ITelephony) method.invoke(telephonyManager);
		// This platform's ITelephony no longer answers; the telecom service silences the ringer
		// and answers the ringing call.
		TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
		telecomManager.silenceRinger();
		// If the app lacks the required permission, this throws a SecurityException. onCreate's
		// catch turns that into the headset fallback as well.
		telecomManager.acceptRingingCall();
	}

	private void answerWithHeadset() {
		// Check whether the headset is connected
		Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

		boolean pluggedIn = false;

		// A missing intent or a state of 0 both count as unplugged.
		if (intent != null)
			pluggedIn = intent.getIntExtra("state", 0) != 0;

		// When no headset is reported, a plug broadcast with state 1 goes out before the key
		// presses and an unplug with state 0 after them, so the reported state ends as it started.
		if (!pluggedIn) {
			// Fake headset connection
			Intent headsetPlugged = new Intent(Intent.ACTION_HEADSET_PLUG);

			headsetPlugged.putExtra("state", 1);
			headsetPlugged.putExtra("name", "fake");
			headsetPlugged.putExtra("microphone", 0);

			// Delivered only to receivers that hold CALL_PRIVILEGED.
			sendOrderedBroadcast(headsetPlugged, Manifest.permission.CALL_PRIVILEGED);
		}

		// Send media buttons to answer the phone
		Intent mediaButtonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);

		// Both events share this down time. The up event is stamped 150 ms later, matching the
		// sleep between the two broadcasts.
		long eventDownTime = SystemClock.elapsedRealtime();
		KeyEvent keyEventDown = new KeyEvent(eventDownTime, eventDownTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 0, 0, 65540, 226, KeyEvent.FLAG_FROM_SYSTEM);

		mediaButtonDown.putExtra(Intent.EXTRA_KEY_EVENT, keyEventDown);

		sendOrderedBroadcast(mediaButtonDown, Manifest.permission.CALL_PRIVILEGED);

		// Blocks the calling thread, here the UI thread, for 150 ms between key down and key up.
		SystemClock.sleep(150);

		Intent mediaButtonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);

		KeyEvent keyEventUp = new KeyEvent(eventDownTime, eventDownTime + 150, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, 0, 0, 65540, 226, KeyEvent.FLAG_FROM_SYSTEM);

		mediaButtonUp.putExtra(Intent.EXTRA_KEY_EVENT, keyEventUp);

		sendOrderedBroadcast(mediaButtonUp, Manifest.permission.CALL_PRIVILEGED);

		if (!pluggedIn) {
			// Fake headset disconnection
			Intent headsetUnplugged = new Intent(Intent.ACTION_HEADSET_PLUG);

			headsetUnplugged.putExtra("state", 0);
			headsetUnplugged.putExtra("name", "fake");
			headsetUnplugged.putExtra("microphone", 0);

			sendOrderedBroadcast(headsetUnplugged, Manifest.permission.CALL_PRIVILEGED);
		}
	}
}
