// Part of the MjSip stand-in (org.zoolu.sip.call; MjSip is not served): answers a 401/407 digest
// challenge (MD5, qop "auth" or none) with a copy of the request carrying the credentials.
package org.zoolu.sip.call;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;

class Digest {

	/** The request again with CSeq + 1, a new branch and the Authorization, or null if no challenge. */
	static Message authorize(Message request, Message challenge, String user, String passwd) {
		try {
			Response resp = (Response) challenge.getSipMessage();
			boolean proxy = resp.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED;
			WWWAuthenticateHeader w = (WWWAuthenticateHeader) resp.getHeader(
					proxy ? ProxyAuthenticateHeader.NAME : WWWAuthenticateHeader.NAME);
			if (w == null) return null;
			Request r = (Request) request.getSipMessage().clone();
			r.removeHeader(AuthorizationHeader.NAME);
			r.removeHeader(ProxyAuthorizationHeader.NAME);
			CSeqHeader cseq = (CSeqHeader) r.getHeader(CSeqHeader.NAME);
			cseq.setSeqNumber(cseq.getSeqNumber() + 1);
			((ViaHeader) r.getHeader(ViaHeader.NAME)).setBranch(MessageFactory.newToken("z9hG4bK"));

			String uri = r.getRequestURI().toString();
			String realm = w.getRealm();
			String ha1 = md5(user + ":" + realm + ":" + passwd);
			String ha2 = md5(r.getMethod() + ":" + uri);
			AuthorizationHeader a = proxy ? MessageFactory.headers.createProxyAuthorizationHeader("Digest")
					: MessageFactory.headers.createAuthorizationHeader("Digest");
			a.setUsername(user);
			a.setRealm(realm);
			a.setNonce(w.getNonce());
			a.setURI(r.getRequestURI());
			if (w.getAlgorithm() != null) a.setAlgorithm(w.getAlgorithm());
			if (w.getOpaque() != null) a.setOpaque(w.getOpaque());
			String qop = w.getQop();
			if (qop != null && qop.contains("auth")) {
				String cnonce = MessageFactory.newToken("");
				a.setQop("auth");
				a.setNonceCount(1);
				a.setCNonce(cnonce);
				a.setResponse(md5(ha1 + ":" + w.getNonce() + ":00000001:" + cnonce + ":auth:" + ha2));
			} else a.setResponse(md5(ha1 + ":" + w.getNonce() + ":" + ha2));
			r.addHeader(a);
			Message m = new Message(r);
			m.setDialog(request.getDialog());
			return m;
		} catch (Exception e) {
			System.err.println("Digest: " + e);
			return null;
		}
	}

	static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, d));
	}
}
