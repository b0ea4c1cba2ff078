// Stand-in for MjSip's org.zoolu.sip.call.CallWatcher (MjSip is not served): makes each new INVITE an
// incoming ExtendedCall.
package org.zoolu.sip.call;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.MethodId;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipProviderListener;

public class CallWatcher implements SipProviderListener {

	private final SipProvider provider;
	private final CallWatcherListener listener;

	public CallWatcher(SipProvider provider, CallWatcherListener listener) {
		this.provider = provider;
		this.listener = listener;
		provider.addSelectiveListener(new MethodId("INVITE"), this);
	}

	/** Stops taking new INVITEs. */
	public void halt() {
		provider.removeSelectiveListener(new MethodId("INVITE"));
	}

	@Override
	public void onReceivedMessage(SipProvider provider, Message invite) {
		if (!invite.isRequest() || !invite.getFirstLine().startsWith("INVITE")) return;
		ExtendedCall call = new ExtendedCall(provider, invite, listener);
		listener.onNewIncomingCall(this, call, invite.getToHeader().getNameAddress(),
				invite.getFromHeader().getNameAddress(), call.getRemoteSessionDescriptor(), invite);
	}
}
