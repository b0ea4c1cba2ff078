// Stand-in for MjSip's org.zoolu.sip.header.EventHeader (MjSip is not served).
package org.zoolu.sip.header;

public class EventHeader extends Header {

	public EventHeader(String value) {
		super("Event", value);
	}

	/** The event package, without parameters. */
	public String getEvent() {
		int i = value.indexOf(';');
		return (i < 0 ? value : value.substring(0, i)).trim();
	}
}
