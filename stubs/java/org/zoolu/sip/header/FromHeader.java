// Stand-in for MjSip's org.zoolu.sip.header.FromHeader (MjSip is not served).
package org.zoolu.sip.header;

import org.zoolu.sip.address.NameAddress;

public class FromHeader extends Header {

	public FromHeader(String value) {
		super("From", value);
	}

	public NameAddress getNameAddress() {
		return new NameAddress(value);
	}
}
