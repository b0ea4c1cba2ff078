// Stand-in for MjSip's org.zoolu.sip.provider.SipProviderListener (MjSip is not served).
package org.zoolu.sip.provider;

import org.zoolu.sip.message.Message;

public interface SipProviderListener {

	void onReceivedMessage(SipProvider provider, Message message);
}
