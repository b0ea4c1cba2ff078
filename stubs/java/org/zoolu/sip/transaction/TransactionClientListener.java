// Stand-in for MjSip's org.zoolu.sip.transaction.TransactionClientListener (MjSip is not served).
package org.zoolu.sip.transaction;

import org.zoolu.sip.message.Message;

public interface TransactionClientListener {

	void onTransProvisionalResponse(TransactionClient client, Message response);

	void onTransSuccessResponse(TransactionClient client, Message response);

	void onTransFailureResponse(TransactionClient client, Message response);

	void onTransTimeout(TransactionClient client);
}
