package com.selsafen.sip.codecs;

public interface Codec {

	void init();

	int encode(short [ ] lin, int offset, byte [ ] buf, int size);

	int decode(byte [ ] buf, short [ ] lin, int size);

	void close();

	/** The RTP payload number. */
	int number();

	/**
	 * Samples per second; callers derive frame sizes from it.
	 */
	int samp_rate();

	/** The name used in the SDP rtpmap. */
	String userName();

	boolean isLoaded();
}
