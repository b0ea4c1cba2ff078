// Stand-in for MjSip's org.zoolu.sip.call.RegistrationClientListener (MjSip is not served).
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.message.Message;

public interface RegistrationClientListener {

	/** result is "<code> <reason>". */
	void onRegistrationSuccess(RegistrationClient client, NameAddress target, NameAddress contact, String result,
			Message response);

	/** result is "<code> <reason>", or "Timeout" when nothing answered. */
	void onRegistrationFailure(RegistrationClient client, NameAddress target, NameAddress contact, String result);
}
