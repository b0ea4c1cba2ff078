// Stand-in for MjSip's org.zoolu.sip.call.CallWatcherListener (MjSip is not served).
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.message.Message;

public interface CallWatcherListener extends CallListener {

	/** A new incoming call (not yet answered); it reports to this listener from now on. */
	void onNewIncomingCall(CallWatcher watcher, ExtendedCall call, NameAddress callee, NameAddress caller,
			String sdp, Message invite);
}
