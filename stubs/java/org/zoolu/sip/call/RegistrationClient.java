// Stand-in for MjSip's org.zoolu.sip.call.RegistrationClient (MjSip is not served): REGISTERs to a
// registrar (one Call-ID, rising CSeq), answering a digest challenge once per REGISTER, and
// re-registers on a timer thread until halt().
package org.zoolu.sip.call;

import java.util.Timer;
import java.util.TimerTask;

import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

/**
 * Each REGISTER starts from MessageFactory's request, then takes this client's fixed Call-ID, the
 * next CSeq and an Expires header, and goes out through a new TransactionClient that calls back
 * here. The timer thread and response callbacks share cseq under the lock; an authorized retry's
 * CSeq is adopted, so the next timed REGISTER counts on from it. A 401 or 407 is retried only when
 * the rejected request carried no credentials.
 */
public class RegistrationClient implements TransactionClientListener {

	private final SipProvider provider;
	private final SipURL registrar;
	private final NameAddress target;
	private final NameAddress from;
	private final NameAddress contact;
	private final String user;
	private final String passwd;
	private volatile RegistrationClientListener listener;
	private final String callId;
	private long cseq = 0;
	private String opcode;
	private Timer timer;

	/** realm is not needed: a challenge is answered in the realm it names. */
	public RegistrationClient(SipProvider provider, SipURL registrar, NameAddress to, NameAddress from, String user,
			String realm, String passwd, RegistrationClientListener listener) {
		this.provider = provider;
		this.registrar = registrar;
		this.target = to;
		this.from = from;
		this.user = user;
		this.passwd = passwd;
		this.listener = listener;
		this.contact = new NameAddress(provider.getContactAddress(to.getAddress().getUserName()));
		this.callId = MessageFactory.newToken("") + "@" + provider.getViaAddress();
	}

	/** Every REGISTER carries the header "opcode: value". */
	public void setOpcode(String opcode) {
		this.opcode = opcode;
	}

	/** Registers now and again every renewSeconds until halt(). */
	public synchronized void loopRegister(final int expires, int renewSeconds) {
		if (listener == null) return;
		if (timer != null) timer.cancel();
		timer = new Timer("RegistrationClient", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				register(expires);
			}
		}, 0, renewSeconds * 1000L);
	}

	private void register(int expires) {
		Message m = MessageFactory.createRequest(provider, Request.REGISTER, registrar, target, from, contact, null, null);
		try {
			Request r = (Request) m.getSipMessage();
			((CallIdHeader) r.getHeader(CallIdHeader.NAME)).setCallId(callId);
			synchronized (this) {
				((CSeqHeader) r.getHeader(CSeqHeader.NAME)).setSeqNumber(++cseq);
			}
			r.addHeader(MessageFactory.headers.createExpiresHeader(expires));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		if (opcode != null) m.addHeader(new Header("opcode", opcode), false);
		new TransactionClient(provider, m, this).request();
	}

	/** REGISTER with expires 0. */
	public void unregister() {
		register(0);
	}

	/** Stops the loop; no callbacks after this. */
	public synchronized void halt() {
		listener = null;
		if (timer != null) timer.cancel();
		timer = null;
	}

	@Override
	public void onTransProvisionalResponse(TransactionClient client, Message response) {
	}

	@Override
	public void onTransSuccessResponse(TransactionClient client, Message response) {
		RegistrationClientListener l = listener;
		if (l != null) l.onRegistrationSuccess(this, target, contact, result(response), response);
	}

	@Override
	public void onTransFailureResponse(TransactionClient client, Message response) {
		int code = ((Response) response.getSipMessage()).getStatusCode();
		Message request = client.getRequestMessage();
		if ((code == 401 || code == 407) && request.getSipMessage().getHeader("Authorization") == null
				&& request.getSipMessage().getHeader("Proxy-Authorization") == null) {
			Message again = Digest.authorize(request, response, user, passwd);
			if (again != null) {
				synchronized (this) {
					cseq = ((CSeqHeader) again.getSipMessage().getHeader(CSeqHeader.NAME)).getSeqNumber();
				}
				new TransactionClient(provider, again, this).request();
				return;
			}
		}
		RegistrationClientListener l = listener;
		if (l != null) l.onRegistrationFailure(this, target, contact, result(response));
	}

	@Override
	public void onTransTimeout(TransactionClient client) {
		RegistrationClientListener l = listener;
		if (l != null) l.onRegistrationFailure(this, target, contact, "Timeout");
	}

	private static String result(Message response) {
		Response r = (Response) response.getSipMessage();
		return r.getStatusCode() + " " + r.getReasonPhrase();
	}
}
