// Stand-in for MjSip's org.zoolu.sip.call.ExtendedCall (MjSip is not served): an INVITE dialog on
// JAIN-SIP (its client/server transactions and dialog do retransmissions, ACK and CSeq), with digest
// authentication of the INVITE and DTMF by INFO. Requests of the call's Call-ID come to it.
package org.zoolu.sip.call;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.MethodId;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipProviderListener;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

public class ExtendedCall extends Call implements SipProviderListener, TransactionClientListener {

	private final SipProvider provider;
	private final CallListener listener;
	private final String user;
	private final String passwd;
	private final NameAddress contact;
	private String callId;
	/** The INVITE: sent (outgoing) or received (incoming). */
	private Message invite;
	private TransactionClient inviteClient;
	private Dialog dialog;
	private final String localTag = MessageFactory.newToken("");
	private boolean provisionalReceived;
	private boolean cancelSent;

	/** An outgoing call; call(invite) starts it. A digest challenge is answered with user/passwd (its own realm). */
	public ExtendedCall(SipProvider provider, NameAddress from, String user, String realm, String passwd,
			CallListener listener) {
		this.provider = provider;
		this.listener = listener;
		this.user = user;
		this.passwd = passwd;
		this.contact = new NameAddress(provider.getContactAddress(from.getAddress().getUserName()));
	}

	/** An incoming call, from its INVITE (CallWatcher). */
	ExtendedCall(SipProvider provider, Message invite, CallListener listener) {
		this.provider = provider;
		this.listener = listener;
		this.user = null;
		this.passwd = null;
		this.invite = invite;
		this.remoteSdp = invite.getBody();
		this.contact = new NameAddress(provider.getContactAddress(invite.getToHeader().getNameAddress().getAddress().getUserName()));
		this.state = INCOMING;
		listen(invite);
	}

	private void listen(Message m) {
		callId = m.getCallIdHeader().getCallId();
		provider.addSelectiveListener(new MethodId(callId), this);
	}

	/** Sends the INVITE (its body is the local SDP). */
	public void call(Message invite) {
		if (!move(IDLE, OUTGOING)) return;
		this.invite = invite;
		localSdp = invite.getBody();
		listen(invite);
		inviteClient = new TransactionClient(provider, invite, this);
		inviteClient.request();
	}

	/** 180 Ringing on an incoming call. */
	public void ring() {
		if (isIncoming()) respond(180, "Ringing", null);
	}

	/** sdp becomes the local SDP; an incoming call not yet answered is answered 200 OK with it. */
	public void accept(String sdp) {
		localSdp = sdp;
		if (move(INCOMING, ACTIVE)) {
			respond(200, "OK", sdp);
			dialog = invite.getServerTransaction().getDialog();
		}
	}

	/** 403 Forbidden on an incoming call not yet answered. */
	public void refuse() {
		if (move(INCOMING, CLOSED)) {
			respond(403, "Forbidden", null);
			close();
		}
	}

	/** CANCEL before an answer (refuse for an incoming call), BYE after. */
	public void hangup() {
		if (isIncoming()) refuse();
		else if (move(OUTGOING, CLOSED)) {
			cancelIfDue();
			close();
		} else if (move(ACTIVE, CLOSED)) {
			sendInDialog(Request.BYE, null, null);
			close();
		}
	}

	/** DTMF by INFO in the dialog (application/dtmf-relay). */
	public void info(char digit, int duration) {
		if (isActive()) sendInDialog(Request.INFO, "application/dtmf-relay", "Signal=" + digit + "\r\nDuration=" + duration + "\r\n");
	}

	private void respond(int code, String reason, String sdp) {
		Message m = MessageFactory.createResponse(invite, code, reason, code < 300 ? contact : null);
		try {
			Response r = (Response) m.getSipMessage();
			((ToHeader) r.getHeader(ToHeader.NAME)).setTag(localTag);
			if (sdp != null) r.setContent(sdp, MessageFactory.headers.createContentTypeHeader("application", "sdp"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		provider.sendMessage(m);
	}

	/** After a hangup, a CANCEL once a provisional response has come (RFC 3261 9.1). */
	private synchronized void cancelIfDue() {
		if (!isClosed() || !provisionalReceived || cancelSent || dialog != null) return;
		cancelSent = true;
		try {
			ClientTransaction ct = inviteClient.getClientTransaction();
			provider.getJainProvider().getNewClientTransaction(ct.createCancel()).sendRequest();
		} catch (Exception e) {
			System.err.println("ExtendedCall: CANCEL not sent: " + e);
		}
	}

	private void sendInDialog(String method, String type, String body) {
		if (dialog == null) return;
		try {
			Request r = dialog.createRequest(method);
			// JAIN-SIP fills Via from the listening point (0.0.0.0): name the via address instead
			ViaHeader via = (ViaHeader) r.getHeader(ViaHeader.NAME);
			via.setHost(provider.getViaAddress());
			via.setPort(provider.getPort());
			via.setRPort();
			if (body != null) {
				int slash = type.indexOf('/');
				r.setContent(body, MessageFactory.headers.createContentTypeHeader(type.substring(0, slash), type.substring(slash + 1)));
			}
			Message m = new Message(r);
			m.setDialog(dialog);
			new TransactionClient(provider, m, null).request();
		} catch (Exception e) {
			System.err.println("ExtendedCall: " + method + " not sent: " + e);
		}
	}

	private void ack(Message response) {
		try {
			dialog = response.getDialog();
			long cseq = ((CSeqHeader) response.getSipMessage().getHeader(CSeqHeader.NAME)).getSeqNumber();
			dialog.sendAck(dialog.createAck(cseq));
		} catch (Exception e) {
			System.err.println("ExtendedCall: ACK not sent: " + e);
		}
	}

	private void close() {
		provider.removeSelectiveListener(new MethodId(callId));
	}

	// responses to the INVITE

	@Override
	public void onTransProvisionalResponse(TransactionClient client, Message response) {
		if (client != inviteClient) return;
		synchronized (this) {
			provisionalReceived = true;
		}
		cancelIfDue();
		if (!isOutgoing()) return;
		if (response.getBody() != null) remoteSdp = response.getBody();
		int code = ((Response) response.getSipMessage()).getStatusCode();
		if (code == 180) listener.onCallRinging(this, response);
		else if (code > 100) listener.onCallProgress(this, response);
	}

	@Override
	public void onTransSuccessResponse(TransactionClient client, Message response) {
		if (client != inviteClient) return;
		if (move(OUTGOING, ACTIVE)) {
			if (response.getBody() != null) remoteSdp = response.getBody();
			ack(response);
			listener.onCallAccepted(this, remoteSdp, response);
		} else if (isClosed() && dialog == null) {
			// answered while hanging up
			ack(response);
			sendInDialog(Request.BYE, null, null);
		}
	}

	@Override
	public void onTransFailureResponse(TransactionClient client, Message response) {
		if (client != inviteClient) return;
		Response r = (Response) response.getSipMessage();
		int code = r.getStatusCode();
		if ((code == 401 || code == 407) && isOutgoing() && passwd != null
				&& client.getRequestMessage().getSipMessage().getHeader("Authorization") == null
				&& client.getRequestMessage().getSipMessage().getHeader("Proxy-Authorization") == null) {
			Message again = Digest.authorize(client.getRequestMessage(), response, user, passwd);
			if (again != null) {
				synchronized (this) {
					provisionalReceived = false;
				}
				inviteClient = new TransactionClient(provider, again, this);
				inviteClient.request();
				return;
			}
		}
		if (move(OUTGOING, CLOSED)) {
			close();
			listener.onCallRefused(this, r.getReasonPhrase(), response);
			listener.onCallClosed(this, response);
		}
	}

	@Override
	public void onTransTimeout(TransactionClient client) {
		if (client == inviteClient && move(OUTGOING, CLOSED)) {
			close();
			listener.onCallClosed(this, null);
		}
	}

	// requests of the call's Call-ID

	@Override
	public void onReceivedMessage(SipProvider provider, Message request) {
		String method = ((Request) request.getSipMessage()).getMethod();
		if (method.equals(Request.ACK) || method.equals(Request.INVITE)) return;
		provider.sendMessage(MessageFactory.createResponse(request, 200, "OK", null));
		if (method.equals(Request.BYE)) {
			if (move(ACTIVE, CLOSED) || move(OUTGOING, CLOSED)) {
				close();
				listener.onCallBye(this, request);
				listener.onCallClosed(this, request);
			}
		} else if (method.equals(Request.CANCEL)) {
			if (move(INCOMING, CLOSED)) {
				respond(487, "Request Terminated", null);
				close();
				listener.onCallCancel(this, request);
				listener.onCallClosed(this, request);
			}
		}
	}
}
