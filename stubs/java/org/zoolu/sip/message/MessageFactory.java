// Stand-in for MjSip's org.zoolu.sip.message.MessageFactory (MjSip is not served): builds requests
// and responses as JAIN-SIP messages. Via and Contact name the provider's via address and port.
package org.zoolu.sip.message;

import java.util.Collections;
import java.util.UUID;

import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.provider.SipProvider;

public class MessageFactory {

	/** JAIN-SIP's factories, shared by the stand-in. */
	public static final javax.sip.message.MessageFactory messages;
	public static final HeaderFactory headers;
	public static final AddressFactory addresses;

	static {
		try {
			messages = new gov.nist.javax.sip.message.MessageFactoryImpl();
			headers = new gov.nist.javax.sip.header.HeaderFactoryImpl();
			addresses = new gov.nist.javax.sip.address.AddressFactoryImpl();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** A new Via branch or tag. */
	public static String newToken(String prefix) {
		return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	}

	/**
	 * A request out of any dialog: new Call-ID, CSeq 1, From tag, Via with rport and a new branch;
	 * Contact and body (of type "type/subtype") when given.
	 */
	public static Message createRequest(SipProvider provider, String method, SipURL requestUri, NameAddress to,
			NameAddress from, NameAddress contact, String type, String body) {
		try {
			ViaHeader via = headers.createViaHeader(provider.getViaAddress(), provider.getPort(), "udp",
					newToken("z9hG4bK"));
			via.setRPort();
			Request r = messages.createRequest(addresses.createURI(requestUri.toString()), method,
					headers.createCallIdHeader(newToken("") + "@" + provider.getViaAddress()),
					headers.createCSeqHeader(1L, method),
					headers.createFromHeader(addresses.createAddress(from.toString()), newToken("")),
					headers.createToHeader(addresses.createAddress(to.toString()), null),
					Collections.singletonList(via), headers.createMaxForwardsHeader(70));
			if (contact != null) r.addHeader(headers.createContactHeader(addresses.createAddress(contact.toString())));
			if (body != null && !body.isEmpty()) {
				int slash = type.indexOf('/');
				r.setContent(body, headers.createContentTypeHeader(type.substring(0, slash), type.substring(slash + 1)));
			}
			return new Message(r);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A request to "to" (its address is the request-URI); a body is text/plain. */
	public static Message createRequest(SipProvider provider, String method, NameAddress to, NameAddress from,
			String body) {
		return createRequest(provider, method, to.getAddress(), to, from, null, "text/plain", body);
	}

	public static Message createInviteRequest(SipProvider provider, SipURL requestUri, NameAddress to,
			NameAddress from, NameAddress contact, String sdp) {
		return createRequest(provider, "INVITE", requestUri, to, from, contact, "application/sdp", sdp);
	}

	public static Message createMessageRequest(SipProvider provider, NameAddress to, NameAddress from,
			String subject, String type, String body) {
		Message m = createRequest(provider, "MESSAGE", to.getAddress(), to, from, null, type, body);
		try {
			if (subject != null) m.getSipMessage().addHeader(headers.createSubjectHeader(subject));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return m;
	}

	public static Message createSubscribeRequest(SipProvider provider, SipURL requestUri, NameAddress to,
			NameAddress from, NameAddress contact, String event, String id, String contentType, String body) {
		Message m = createRequest(provider, "SUBSCRIBE", requestUri, to, from, contact, contentType, body);
		try {
			javax.sip.header.EventHeader e = headers.createEventHeader(event);
			if (id != null) e.setEventId(id);
			m.getSipMessage().addHeader(e);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return m;
	}

	/**
	 * A response to a received request (sent later through its server transaction); a To tag is
	 * added to a non-100 response that has none; contact, when given, becomes the Contact.
	 */
	public static Message createResponse(Message request, int code, String reason, NameAddress contact) {
		try {
			Response r = messages.createResponse(code, (Request) request.getSipMessage());
			if (reason != null) r.setReasonPhrase(reason);
			ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
			if (code > 100 && to.getTag() == null) to.setTag(newToken(""));
			if (contact != null) r.setHeader(headers.createContactHeader(addresses.createAddress(contact.toString())));
			Message m = new Message(r);
			m.setServerTransaction(request.getServerTransaction());
			return m;
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
