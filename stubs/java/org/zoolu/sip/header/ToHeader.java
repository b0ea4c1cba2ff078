// Stand-in for MjSip's org.zoolu.sip.header.ToHeader (MjSip is not served).
package org.zoolu.sip.header;

import org.zoolu.sip.address.NameAddress;

public class ToHeader extends Header {

	public ToHeader(String value) {
		super("To", value);
	}

	public NameAddress getNameAddress() {
		return new NameAddress(value);
	}
}
