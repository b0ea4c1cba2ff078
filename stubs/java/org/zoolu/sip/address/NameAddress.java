// Stand-in for MjSip's org.zoolu.sip.address.NameAddress (MjSip is not served): ["display name"] <url>.
package org.zoolu.sip.address;

public class NameAddress {

	String displayName;
	SipURL url;

	public NameAddress(SipURL url) {
		this.url = url;
	}

	/** Parses "user@host", "sip:user@host:port" or "\"Name\" <sip:user@host>;params". */
	public NameAddress(String address) {
		int lt = address.indexOf('<');
		if (lt >= 0) {
			String name = address.substring(0, lt).trim();
			if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1) name = name.substring(1, name.length() - 1);
			if (!name.isEmpty()) displayName = name;
			url = SipURL.parse(address.substring(lt + 1));
		} else url = SipURL.parse(address);
	}

	public SipURL getAddress() {
		return url;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String toString() {
		return (displayName == null ? "" : "\"" + displayName + "\" ") + "<" + url + ">";
	}
}
