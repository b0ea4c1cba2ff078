// Stand-in for MjSip's org.zoolu.sdp.AttributeField (MjSip is not served): an "a=name:value" line.
package org.zoolu.sdp;

public class AttributeField extends SdpField {

	public AttributeField(String name, String value) {
		super('a', value == null ? name : name + ":" + value);
	}

	AttributeField(String line) {
		super('a', line);
	}

	public String getAttributeName() {
		int i = value.indexOf(':');
		return i < 0 ? value : value.substring(0, i);
	}

	public String getAttributeValue() {
		int i = value.indexOf(':');
		return i < 0 ? null : value.substring(i + 1);
	}
}
