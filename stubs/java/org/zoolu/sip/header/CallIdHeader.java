// Stand-in for MjSip's org.zoolu.sip.header.CallIdHeader (MjSip is not served).
package org.zoolu.sip.header;

public class CallIdHeader extends Header {

	public CallIdHeader(String value) {
		super("Call-ID", value);
	}

	public String getCallId() {
		return value.trim();
	}
}
