package com.selsafen.utils.keyguard;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Keeps the keyguard off while a call is connected: lock() takes the hold, unlock() gives it back.
 */
public class KeyguardWrapper {

	KeyguardManager.KeyguardLock keyguardLock;

	/**
	 * Each wrapper has its own lock, so unlock must be called on the same instance that called
	 * lock.
	 */
	KeyguardWrapper(KeyguardManager manager) {
		keyguardLock = manager.newKeyguardLock("SipCall");
	}

	public static KeyguardWrapper getKeyguardManager(Context context) {
		return new KeyguardWrapper((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE));
	}

	public void lock() {
		// Needs the DISABLE_KEYGUARD permission.
		keyguardLock.disableKeyguard();
	}

	public void unlock() {
		keyguardLock.reenableKeyguard();
	}
}
