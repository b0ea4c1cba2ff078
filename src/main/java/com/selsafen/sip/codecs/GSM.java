/*
 * Describes the GSM codec, whose close, decode, encode and open are native; init opens the native
 * side only when isLoaded reports true, and reset is final and does nothing.
 */
package com.selsafen.sip.codecs;

class GSM extends CodecBase implements Codec {

	GSM ( ) {
		codecName = "GSM" ;
		userName = "GSM" ;
		description = "13kbit" ;
		codecNumber = 3 ;
		defaultSetting = "always" ;
		super.update ( ) ;
	}


	public native void close() ;

	public native int decode(byte [ ] buf , short [ ] lin , int size) ;

	public native int encode(short [ ] lin , int offset , byte [ ] buf , int size) ;

	public void init ( ) {
		if ( isLoaded ( ) ) {
			open( ) ;
		}
	}

	@Override
	final void reset ( ) {
	}

	public native int open( ) ;
    
}
