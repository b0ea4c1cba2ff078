package com.selsafen.sip.codecs;

import java.util.Arrays;

import org.zoolu.sdp.MediaDescriptor;
import org.zoolu.sdp.SessionDescriptor;

public class Codecs {
	/**
	 * The array order is the offer preference, and getCodecs keeps it.
	 */
	private static final Codec[] codecs = { new PCMU(), new GSM(), new G729() };

	public static class Map {
		public int number;
		public Codec codec;

		public Map(int number, Codec codec) {
			this.number = number;
			this.codec = codec;
		}
	}

	/** Offered: loaded and not set to "never". */
	private static boolean offered(Codec c) {
		// The cast means every codec listed must extend CodecBase. get returns null for an unknown
		// number, which counts as not offered.
		return c != null && c.isLoaded() && !"never".equals(((CodecBase) c).defaultSetting);
	}

	public static Codec get(int number) {
		for (Codec c : codecs)
			if (c.number() == number) return c;
		return null;
	}

	/** The payload numbers offered, in order of preference. */
	public static int[] getCodecs() {
		int n = 0;
		int[] numbers = new int[codecs.length];
		for (Codec c : codecs)
			if (offered(c)) numbers[n++] = c.number();
		// Trimmed to the offered count; an empty array when nothing is offered.
		return Arrays.copyOf(numbers, n);
	}

	/** The first format of the SDP's audio media that is offered here; null when none is. */
	public static Map getCodec(SessionDescriptor sdp) {
		MediaDescriptor md = sdp.getMediaDescriptor("audio");
		if (md == null) return null;
		// Walks the remote side's format order, not this list's order.
		for (String format : md.getMedia().getFormatList()) {
			try {
				// A format that is not a number is skipped.
				int number = Integer.parseInt(format.trim());
				if (offered(get(number))) return new Map(number, get(number));
			} catch (NumberFormatException e) {
			}
		}
		return null;
	}
}
