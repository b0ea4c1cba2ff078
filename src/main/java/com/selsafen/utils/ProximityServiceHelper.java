package com.selsafen.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen off while the phone is held to the ear during a call, through the proximity
 * wake lock, and gives it back after the call.
 */
public class ProximityServiceHelper {

	static PowerManager.WakeLock proximityLock;

	public static void startService(Context context) {
		if (proximityLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "SipCall:proximity");
			// Not reference-counted, so one stopService undoes any number of startService calls.
			proximityLock.setReferenceCounted(false);
		}
		proximityLock.acquire();
	}

	public static void stopService(Context context) {
		// isHeld guards release, which throws on a lock that is not held.
		if (proximityLock != null && proximityLock.isHeld())
			proximityLock.release();
	}
}
