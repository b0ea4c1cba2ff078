/*
 * Describes the G729 codec to the codec base: the constructor sets its names, its 8kbit
 * description, number 18 and default setting "never", then calls update last.
 */
package com.selsafen.sip.codecs;

public class G729  extends CodecBase implements Codec {

	G729 ( ) {
		codecName = "G729" ;
		userName = "G729" ;
		description = "8kbit" ;
		codecNumber = 18 ;
		defaultSetting = "never" ;
		super.update ( ) ;
	}
	public void close() {
		
		
	}

	public int decode(byte [ ] buf , short [ ] lin , int size) {
		
		return(0);
	}

	public int encode(short [ ] lin, int offset , byte [ ] buf , int size) {
		
		return(0) ;
	}

	public void init() {
		
	}

}
