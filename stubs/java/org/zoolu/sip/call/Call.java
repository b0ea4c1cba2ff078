// Stand-in for MjSip's org.zoolu.sip.call.Call (MjSip is not served): a call's state and SDPs (the
// signalling is in ExtendedCall).
package org.zoolu.sip.call;

public class Call {

	static final int IDLE = 0, INCOMING = 1, OUTGOING = 2, ACTIVE = 3, CLOSED = 4;

	int state = IDLE;
	volatile String localSdp;
	volatile String remoteSdp;

	/** Incoming and not yet answered. */
	public synchronized boolean isIncoming() {
		return state == INCOMING;
	}

	/** Outgoing and not yet answered. */
	public synchronized boolean isOutgoing() {
		return state == OUTGOING;
	}

	/** Answered and not yet closed. */
	public synchronized boolean isActive() {
		return state == ACTIVE;
	}

	public synchronized boolean isClosed() {
		return state == CLOSED;
	}

	public String getLocalSessionDescriptor() {
		return localSdp;
	}

	public String getRemoteSessionDescriptor() {
		return remoteSdp;
	}

	/** Moves to state "to" if the call is in state "from"; tells whether it did. */
	synchronized boolean move(int from, int to) {
		if (state != from) return false;
		state = to;
		return true;
	}
}
