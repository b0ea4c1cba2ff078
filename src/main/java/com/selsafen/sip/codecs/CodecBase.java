package com.selsafen.sip.codecs;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

class CodecBase {
	String codecName;
	String userName;
	String description;
	/**
	 * The RTP payload number, matched against SDP format numbers.
	 */
	int codecNumber;
	/** "never" keeps the codec out of the offer. */
	String defaultSetting;
	boolean loaded;

	/**
	 * Called at the end of each constructor. A codec that codes through its own native methods
	 * needs their library, and none is shipped, so such a codec counts as not loaded.
	 */
	void update() {
		loaded = true;
		// getDeclaredMethods sees only the concrete codec's own methods, not the ones it inherits.
		for (Method m : getClass().getDeclaredMethods())
			if (Modifier.isNative(m.getModifiers())) loaded = false;
	}

	void reset() {
	}

	public int number() {
		return codecNumber;
	}

	/** Every codec here is narrowband. */
	public int samp_rate() {
		return 8000;
	}

	public String userName() {
		return userName;
	}

	public boolean isLoaded() {
		return loaded;
	}
}
