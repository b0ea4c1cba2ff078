// Stand-in for MjSip's org.zoolu.sip.address.SipURL (MjSip is not served): sip:[user@]host[:port].
package org.zoolu.sip.address;

public class SipURL {

	String user;
	String host;
	int port = -1;

	/** host may be "host:port". */
	public SipURL(String user, String host) {
		this.user = user;
		setHostPort(host);
	}

	public SipURL(String user, String host, int port) {
		this(user, host);
		if (port > 0) this.port = port;
	}

	public SipURL(String host, int port) {
		this(null, host, port);
	}

	/** Parses "[sip:][user@]host[:port][;params]". */
	static SipURL parse(String url) {
		url = url.trim();
		if (url.startsWith("sip:")) url = url.substring(4);
		else if (url.startsWith("sips:")) url = url.substring(5);
		int end = url.length();
		for (char c : new char[] {';', '?', '>'}) {
			int i = url.indexOf(c);
			if (i >= 0 && i < end) end = i;
		}
		url = url.substring(0, end);
		int at = url.lastIndexOf('@');
		return new SipURL(at < 0 ? null : url.substring(0, at), url.substring(at + 1));
	}

	private void setHostPort(String hostPort) {
		int colon = hostPort.lastIndexOf(':');
		if (colon > 0 && hostPort.indexOf(':') == colon) {
			host = hostPort.substring(0, colon);
			port = Integer.parseInt(hostPort.substring(colon + 1).trim());
		} else host = hostPort;
	}

	public String getUserName() {
		return user;
	}

	public String getHost() {
		return host;
	}

	/** The port, or -1 when the URL names none. */
	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return "sip:" + (user == null || user.isEmpty() ? "" : user + "@") + host + (port > 0 ? ":" + port : "");
	}
}
