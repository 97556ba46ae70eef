package net.allenia.phoneweaver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

/* AnswerCall automatically answers incoming calls */
public class AnswerCall extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Register Exception Handler
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        setContentView(LayoutRes.answer_call);

        // First route: reach the hidden ITelephony interface through TelephonyManager's
        // getITelephony by reflection. Any failure on the way (no such method, access refused, a
        // failed call) drops to the media-button route in the catch.
        try {
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            Class<?> c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            ITelephony telephonyService;
            telephonyService = (ITelephony) m.invoke(tm);
            if (android.os.Build.VERSION.SDK_INT < 9) {
                // On old platform versions silence the ringer before answering the call
                telephonyService.silenceRinger();
            }
            telephonyService.answerRingingCall();

        } catch (Exception e) {
            // Registering a null receiver only returns the last sticky ACTION_HEADSET_PLUG
            // broadcast, or null if there is none. Its "state" extra is non-zero while a headset
            // is plugged.
            Intent receiverIntent = registerReceiver(null, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
            boolean headsetPlugged = false;
            if (receiverIntent != null) {
                headsetPlugged = receiverIntent.getIntExtra("state", 0) != 0;
            }

            if (!headsetPlugged) {
                // If no headset, fake plugged state
                Intent headsetConnected = new Intent(Intent.ACTION_HEADSET_PLUG); // Create intent
                headsetConnected.putExtra("state", 1);         // Set connected state
                headsetConnected.putExtra("name", "fake");     // Fake name
                headsetConnected.putExtra("microphone", 0);    // No headset mic
                // Broadcast the event
                sendOrderedBroadcast(headsetConnected, "android.permission.CALL_PRIVILEGED");
            }

            // Send media button event to trigger phone to answer incoming call
            long eventtime = SystemClock.elapsedRealtime();
            Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            // Down and up share one down time. The up event time is 150 ms later, matching the
            // sleep between the two broadcasts.
            KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 0, 0, 65540, 226, 8);
            downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
            sendOrderedBroadcast(downIntent, "android.permission.CALL_PRIVILEGED");
            SystemClock.sleep(150);

            Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            KeyEvent upEvent = new KeyEvent(eventtime, eventtime + 150, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, 0, 0, 65540, 226, 8);
            upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
            sendOrderedBroadcast(upIntent, "android.permission.CALL_PRIVILEGED");

            // The plug state is reverted only when it was faked above, so a real headset stays
            // reported as plugged.
            if (!headsetPlugged) {
                // If actually no headset, revert to unplugged state
                Intent headsetDisconnected = new Intent(Intent.ACTION_HEADSET_PLUG); // Create intent
                headsetDisconnected.putExtra("state", 0);         // Set disconnected state
                headsetDisconnected.putExtra("name", "fake");     // Fake name
                headsetDisconnected.putExtra("microphone", 0);    // No headset mic
                // Broadcast the event
                sendOrderedBroadcast(headsetDisconnected, "android.permission.CALL_PRIVILEGED");
            }

        }

        // Finish this activity.
        finish();
    }

} //  === End of Class AnswerCall ===
