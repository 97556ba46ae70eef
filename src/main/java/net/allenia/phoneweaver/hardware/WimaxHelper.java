/*
 * Reaches the WiMAX service by reflection, with the service looked up by name at run time. Every
 * failure is caught, including a missing service, a missing method or a throw inside it, so reads
 * give -1 and writes do nothing.
 */
package net.allenia.phoneweaver.hardware;

import android.content.Context;

/**
 * The WiMAX radio, through the "wimax" system service that only some phones have.
 */
public class WimaxHelper {

	/** -1 when the phone has no WiMAX, else 1 off and 2 on. */
	public static int getWimaxState(Context context) {
		try {
			Object wimax = context.getSystemService("wimax");
			if (wimax == null)
				return -1;
			// The reflected result is unboxed from Boolean, so a null result throws and is caught,
			// which gives -1.
			boolean on = (Boolean) wimax.getClass().getMethod("isWimaxEnabled").invoke(wimax);
			return on ? 2 : 1;
		} catch (Exception e) {
			return -1;
		}
	}

	/** state 2 switches WiMAX on, any other off. */
	public static void setWimaxEnabled(Context context, int state) {
		try {
			Object wimax = context.getSystemService("wimax");
			if (wimax != null)
				wimax.getClass().getMethod("setWimaxEnabled", boolean.class).invoke(wimax, state == 2);
		} catch (Exception e) {
		}
	}
}
