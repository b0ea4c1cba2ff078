// Stand-in for MjSip's org.zoolu.sip.call.CallListenerAdapter (MjSip is not served): no-op callbacks.
package org.zoolu.sip.call;

import org.zoolu.sip.message.Message;

public class CallListenerAdapter implements CallListener {

	@Override
	public void onCallRinging(Call call, Message response) {
	}

	@Override
	public void onCallProgress(Call call, Message response) {
	}

	@Override
	public void onCallAccepted(Call call, String sdp, Message response) {
	}

	@Override
	public void onCallRefused(Call call, String reason, Message response) {
	}

	@Override
	public void onCallBye(Call call, Message bye) {
	}

	@Override
	public void onCallCancel(Call call, Message cancel) {
	}

	@Override
	public void onCallClosed(Call call, Message message) {
	}
}
