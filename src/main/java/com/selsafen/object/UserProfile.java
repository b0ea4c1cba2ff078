package com.selsafen.object;

/**
 * The account the app registers and calls with, as StartActivity stored it in the default
 * SharedPreferences. Ports that were never stored read as 5060.
 */
public class UserProfile {

	String userName, password, displayName, host, opCode, outBound;
	int port, outBoundPort;

	/**
	 * Takes the values as given. Nothing is checked, so empty strings from unset preferences pass
	 * straight through.
	 */
	public UserProfile(String userName, String password, String displayName, String host, int port,
			String opCode, String outBound, int outBoundPort) {
		this.userName = userName;
		this.password = password;
		this.displayName = displayName;
		this.host = host;
		this.port = port;
		this.opCode = opCode;
		this.outBound = outBound;
		this.outBoundPort = outBoundPort;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/** The switch answers its digest challenge with its own host as the realm. */
	public String getRealm() {
		return host;
	}

	public String getOpCode() {
		return opCode;
	}

	public String getOutBound() {
		return outBound;
	}

	public int getOutBoundPort() {
		return outBoundPort;
	}

	/**
	 * True only when outBound holds text; null and "" both mean no outbound host, and outBoundPort
	 * is then not needed.
	 */
	public boolean isOutBound() {
		return outBound != null && !outBound.equals("");
	}
}
