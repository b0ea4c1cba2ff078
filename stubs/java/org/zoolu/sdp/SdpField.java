// Stand-in for MjSip's org.zoolu.sdp.SdpField (MjSip is not served): one SDP line, "<type>=<value>".
package org.zoolu.sdp;

public class SdpField {

	char type;
	String value;

	public SdpField(char type, String value) {
		this.type = type;
		this.value = value;
	}

	@Override
	public String toString() {
		return type + "=" + value + "\r\n";
	}
}
