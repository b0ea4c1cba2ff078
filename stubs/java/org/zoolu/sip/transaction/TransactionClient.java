// Stand-in for MjSip's org.zoolu.sip.transaction.TransactionClient (MjSip is not served): a JAIN-SIP
// client transaction (retransmissions and timeout are JAIN-SIP's) reporting to a listener. A request
// that carries a JAIN-SIP dialog is sent in that dialog.
package org.zoolu.sip.transaction;

import javax.sip.ClientTransaction;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipProviderListener;

public class TransactionClient implements SipProviderListener {

	private final SipProvider provider;
	private final Message request;
	private final TransactionClientListener listener;
	private ClientTransaction transaction;
	private volatile boolean terminated;

	public TransactionClient(SipProvider provider, Message request, TransactionClientListener listener) {
		this.provider = provider;
		this.request = request;
		this.listener = listener;
	}

	public Message getRequestMessage() {
		return request;
	}

	/** The JAIN-SIP client transaction, once request() has run. */
	public ClientTransaction getClientTransaction() {
		return transaction;
	}

	/** Sends the request; if it cannot be sent, the listener hears onTransTimeout. */
	public void request() {
		try {
			transaction = provider.getJainProvider().getNewClientTransaction((Request) request.getSipMessage());
			transaction.setApplicationData(this);
			if (request.getDialog() != null) request.getDialog().sendRequest(transaction);
			else transaction.sendRequest();
		} catch (Exception e) {
			System.err.println("TransactionClient: not sent: " + e);
			onTimeout();
		}
	}

	/** No more callbacks after this. */
	public void terminate() {
		terminated = true;
		try {
			if (transaction != null) transaction.terminate();
		} catch (Exception e) {
		}
	}

	/** A response to the request (called by the provider). */
	@Override
	public void onReceivedMessage(SipProvider provider, Message response) {
		if (terminated || listener == null) return;
		int code = ((Response) response.getSipMessage()).getStatusCode();
		if (code < 200) listener.onTransProvisionalResponse(this, response);
		else {
			// an INVITE's 2xx may come again (retransmissions); the call sorts them out
			if (!((Request) request.getSipMessage()).getMethod().equals(Request.INVITE)) terminated = true;
			if (code < 300) listener.onTransSuccessResponse(this, response);
			else listener.onTransFailureResponse(this, response);
		}
	}

	/** The transaction timed out (called by the provider). */
	public void onTimeout() {
		if (terminated || listener == null) return;
		terminated = true;
		listener.onTransTimeout(this);
	}
}
