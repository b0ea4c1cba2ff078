// Stand-in for MjSip's org.zoolu.sip.message.Message (MjSip is not served): a JAIN-SIP request or
// response (a text with no start line, the keep-alive CRLF, stays raw text), with the JAIN-SIP
// server transaction and dialog the stand-in needs to answer it.
package org.zoolu.sip.message;

import gov.nist.javax.sip.header.SIPHeader;
import gov.nist.javax.sip.message.SIPMessage;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.sip.header.CallIdHeader;
import org.zoolu.sip.header.EventHeader;
import org.zoolu.sip.header.FromHeader;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.header.ToHeader;

public class Message {

	private javax.sip.message.Message sip;
	private String raw;
	private ServerTransaction serverTransaction;
	private Dialog dialog;

	/** Parses a whole message text; a text with no start line (e.g. "\r\n") is kept raw. */
	public Message(String text) {
		if (text.trim().isEmpty()) {
			raw = text;
			return;
		}
		try {
			sip = text.startsWith("SIP/") ? MessageFactory.messages.createResponse(text)
					: MessageFactory.messages.createRequest(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public Message(javax.sip.message.Message sip) {
		this.sip = sip;
	}

	/** The JAIN-SIP message, or null for a raw text. */
	public javax.sip.message.Message getSipMessage() {
		return sip;
	}

	public boolean isRequest() {
		return sip instanceof Request;
	}

	public boolean isResponse() {
		return sip instanceof Response;
	}

	/** For a received request: the server transaction its responses go through. */
	public ServerTransaction getServerTransaction() {
		return serverTransaction;
	}

	public void setServerTransaction(ServerTransaction serverTransaction) {
		this.serverTransaction = serverTransaction;
	}

	/** The JAIN-SIP dialog the message belongs to, if any. */
	public Dialog getDialog() {
		return dialog;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	public void addHeader(Header header, boolean top) {
		try {
			javax.sip.header.Header h = MessageFactory.headers.createHeader(header.getName(), header.getValue());
			if (top) sip.addFirst(h);
			else sip.addHeader(h);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public boolean hasHeader(String name) {
		return sip != null && sip.getHeader(name) != null;
	}

	/** The first header of that name (any case), or null. */
	public Header getHeader(String name) {
		javax.sip.header.Header h = sip == null ? null : sip.getHeader(name);
		return h == null ? null : new Header(h.getName(), value(h));
	}

	public String getFirstLine() {
		return sip == null ? "" : ((SIPMessage) sip).getFirstLine();
	}

	public ToHeader getToHeader() {
		return new ToHeader(value(sip.getHeader("To")));
	}

	public FromHeader getFromHeader() {
		return new FromHeader(value(sip.getHeader("From")));
	}

	public CallIdHeader getCallIdHeader() {
		return new CallIdHeader(value(sip.getHeader("Call-ID")));
	}

	public EventHeader getEventHeader() {
		javax.sip.header.Header h = sip.getHeader("Event");
		return h == null ? null : new EventHeader(value(h));
	}

	/** The body, or null when there is none. */
	public String getBody() {
		byte[] body = sip == null ? null : sip.getRawContent();
		return body == null || body.length == 0 ? null : new String(body, StandardCharsets.UTF_8);
	}

	private static String value(javax.sip.header.Header h) {
		return ((SIPHeader) h).getHeaderValue().trim();
	}

	@Override
	public String toString() {
		return sip == null ? raw : sip.toString();
	}
}
