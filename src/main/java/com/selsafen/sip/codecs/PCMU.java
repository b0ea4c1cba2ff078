package com.selsafen.sip.codecs;

/** G.711 mu-law. The coding itself is done by the RtpPlayer native library by codec number. */
class PCMU extends CodecBase implements Codec {

	/**
	 * Declares no native methods, so update() marks it loaded, and "always" keeps it offered.
	 */
	PCMU ( ) {
		codecName = "PCMU" ;
		userName = "PCMU" ;
		description = "64kbit" ;
		codecNumber = 0 ;
		defaultSetting = "always" ;
		super.update ( ) ;
	}

	public void close() {
	}

	/**
	 * Returns 0 without doing any coding in Java.
	 */
	public int decode(byte [ ] buf , short [ ] lin , int size) {
		return(0);
	}

	public int encode(short [ ] lin, int offset , byte [ ] buf , int size) {
		return(0) ;
	}

	public void init() {
	}
}
