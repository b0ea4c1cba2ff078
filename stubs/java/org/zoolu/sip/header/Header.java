// Stand-in for MjSip's org.zoolu.sip.header.Header (MjSip is not served): a header's name and value.
package org.zoolu.sip.header;

public class Header {

	protected String name;
	protected String value;

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + ": " + value + "\r\n";
	}
}
