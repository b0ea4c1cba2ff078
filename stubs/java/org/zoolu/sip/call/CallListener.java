// Stand-in for MjSip's org.zoolu.sip.call.CallListener (MjSip is not served): what a call reports.
package org.zoolu.sip.call;

import org.zoolu.sip.message.Message;

public interface CallListener {

	/** 180. */
	void onCallRinging(Call call, Message response);

	/** A 1xx other than 100 and 180. */
	void onCallProgress(Call call, Message response);

	/** 2xx (already ACKed); sdp is the remote SDP. */
	void onCallAccepted(Call call, String sdp, Message response);

	/** 300 and up; reason is the reason phrase. onCallClosed follows. */
	void onCallRefused(Call call, String reason, Message response);

	/** The remote party hung up (BYE, answered 200). onCallClosed follows. */
	void onCallBye(Call call, Message bye);

	/** The caller cancelled an incoming call. onCallClosed follows. */
	void onCallCancel(Call call, Message cancel);

	/** The call is over (message may be null on a timeout). */
	void onCallClosed(Call call, Message message);
}
