// Stand-in for MjSip's org.zoolu.sip.provider.SipProvider (MjSip is not served): one JAIN-SIP stack
// with a UDP listening point on 0.0.0.0:port; the given via address appears only in Via/Contact.
// Requests go to the outbound proxy when one is set, else to the request-URI's host:port (a custom
// JAIN-SIP router); responses go back through JAIN-SIP's server transactions. Only loopback
// destinations are allowed here.
package org.zoolu.sip.provider;

import gov.nist.javax.sip.EventScanner;
import gov.nist.javax.sip.EventWrapper;
import gov.nist.javax.sip.ListeningPointExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.stack.HopImpl;

import java.util.Collections;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Hop;
import javax.sip.address.SipURI;
import javax.sip.message.Request;

import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.transaction.TransactionClient;

public class SipProvider {

	private static final AtomicInteger stacks = new AtomicInteger();
	private static final Map<SipStack, SipProvider> byStack = new ConcurrentHashMap<SipStack, SipProvider>();

	private final String viaAddress;
	private final int port;
	private volatile SipURL outboundProxy;
	private volatile boolean halted;
	private final Map<MethodId, SipProviderListener> listeners = new ConcurrentHashMap<MethodId, SipProviderListener>();
	private final SipStack stack;
	private final ListeningPoint listeningPoint;
	private final javax.sip.SipProvider jain;

	public SipProvider(String viaAddress, int port) {
		this.viaAddress = viaAddress;
		this.port = port;
		Properties p = new Properties();
		p.setProperty("javax.sip.STACK_NAME", "zoolu-" + stacks.incrementAndGet() + "-" + port);
		p.setProperty("javax.sip.ROUTER_PATH", Router.class.getName());
		p.setProperty("javax.sip.USE_ROUTER_FOR_ALL_URIS", "true");
		p.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
		p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
		try {
			stack = new gov.nist.javax.sip.SipStackImpl(p);
			byStack.put(stack, this);
			listeningPoint = stack.createListeningPoint("0.0.0.0", port, ListeningPoint.UDP);
			jain = stack.createSipProvider(listeningPoint);
			jain.addSipListener(new Listener());
			stack.start();
		} catch (Exception e) {
			throw new IllegalStateException("SIP stack on port " + port + ": " + e, e);
		}
	}

	public String getViaAddress() {
		return viaAddress;
	}

	public int getPort() {
		return port;
	}

	/** "sip:user@viaAddress:port". */
	public String getContactAddress(String user) {
		return new SipURL(user, viaAddress, port).toString();
	}

	/** null clears it. */
	public void setOutboundProxy(SipURL proxy) {
		outboundProxy = proxy;
	}

	/** The JAIN-SIP provider under this one. */
	public javax.sip.SipProvider getJainProvider() {
		return jain;
	}

	/** New requests with that key (a method name, or a Call-ID) go to listener. */
	public void addSelectiveListener(MethodId id, SipProviderListener listener) {
		listeners.put(id, listener);
	}

	public void removeSelectiveListener(MethodId id) {
		listeners.remove(id);
	}

	/**
	 * Sends a response through the server transaction of its request, a request statelessly, and
	 * a text with no start line (keep-alive) to the outbound proxy.
	 */
	public void sendMessage(Message message) {
		if (halted) return;
		try {
			if (message.getSipMessage() == null) {
				SipURL proxy = outboundProxy;
				if (proxy != null && isLoopback(proxy.getHost()))
					((ListeningPointExt) listeningPoint).sendHeartbeat(proxy.getHost(), port(proxy.getPort()));
			} else if (message.isResponse()) {
				ServerTransaction st = message.getServerTransaction();
				if (st != null) st.sendResponse((javax.sip.message.Response) message.getSipMessage());
				else jain.sendResponse((javax.sip.message.Response) message.getSipMessage());
			} else jain.sendRequest((Request) message.getSipMessage());
		} catch (Exception e) {
			System.err.println("SipProvider: not sent: " + e);
		}
	}

	/** Releases the port and stops the stack's threads. */
	public void halt() {
		// the app halts the engine before it stops the service, whose onDestroy halts it again
		if (halted) return;
		halted = true;
		EventScanner scanner = ((SipStackImpl) stack).getEventScanner();
		try {
			stack.stop();
		} catch (NullPointerException e) {
			// JAIN-SIP: the UDP thread had not started yet; the port is closed, stop the rest
			stack.stop();
		}
		// JAIN-SIP's event thread waits for one more event after stop(): give it one
		if (scanner != null) scanner.addEvent(new EventWrapper(new IOExceptionEvent(jain, "127.0.0.1", port, "udp"), null));
		byStack.remove(stack);
		listeners.clear();
	}

	static int port(int port) {
		return port > 0 ? port : 5060;
	}

	/** Packets may go only to 127.0.0.0/8 or localhost here (no name lookup is done). */
	static boolean isLoopback(String host) {
		return host.equals("localhost") || host.matches("127\\.\\d+\\.\\d+\\.\\d+");
	}

	/** JAIN-SIP's router for every request of a stack: the outbound proxy, else the request-URI. */
	public static class Router implements javax.sip.address.Router {

		private final SipStack stack;

		public Router(SipStack stack, String outboundProxy) {
			this.stack = stack;
		}

		@Override
		public Hop getNextHop(Request request) throws SipException {
			SipProvider provider = byStack.get(stack);
			SipURL proxy = provider == null ? null : provider.outboundProxy;
			String host;
			int port;
			if (proxy != null) {
				host = proxy.getHost();
				port = proxy.getPort();
			} else {
				SipURI uri = (SipURI) request.getRequestURI();
				host = uri.getHost();
				port = uri.getPort();
			}
			if (!isLoopback(host)) {
				System.err.println("SipProvider: not sent to " + host + " (only loopback destinations here)");
				throw new SipException("not a loopback destination: " + host);
			}
			return new HopImpl(host, port(port), "udp");
		}

		@Override
		public Hop getOutboundProxy() {
			return null;
		}

		@Override
		@SuppressWarnings("rawtypes")
		public ListIterator getNextHops(Request request) {
			try {
				return Collections.singletonList(getNextHop(request)).listIterator();
			} catch (SipException e) {
				return Collections.emptyList().listIterator();
			}
		}
	}

	private class Listener implements SipListener {

		@Override
		public void processRequest(RequestEvent event) {
			if (halted) return;
			Request request = event.getRequest();
			ServerTransaction st = event.getServerTransaction();
			if (st == null && !request.getMethod().equals(Request.ACK)) {
				try {
					st = jain.getNewServerTransaction(request);
				} catch (TransactionAlreadyExistsException e) {
					return;
				} catch (Exception e) {
					System.err.println("SipProvider: " + e);
					return;
				}
			}
			Message message = new Message(request);
			message.setServerTransaction(st);
			message.setDialog(st != null ? st.getDialog() : event.getDialog());
			SipProviderListener l = listeners.get(new MethodId(message.getCallIdHeader().getCallId()));
			if (l == null) l = listeners.get(new MethodId(request.getMethod()));
			if (l != null) deliver(l, message);
		}

		@Override
		public void processResponse(ResponseEvent event) {
			if (halted) return;
			ClientTransaction ct = event.getClientTransaction();
			if (ct == null || !(ct.getApplicationData() instanceof TransactionClient)) return;
			Message message = new Message(event.getResponse());
			message.setDialog(event.getDialog() != null ? event.getDialog() : ct.getDialog());
			deliver((TransactionClient) ct.getApplicationData(), message);
		}

		private void deliver(SipProviderListener l, Message message) {
			try {
				l.onReceivedMessage(SipProvider.this, message);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		@Override
		public void processTimeout(TimeoutEvent event) {
			if (halted || event.isServerTransaction()) return;
			ClientTransaction ct = event.getClientTransaction();
			if (ct != null && ct.getApplicationData() instanceof TransactionClient) {
				try {
					((TransactionClient) ct.getApplicationData()).onTimeout();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		@Override
		public void processIOException(IOExceptionEvent event) {
		}

		@Override
		public void processTransactionTerminated(TransactionTerminatedEvent event) {
		}

		@Override
		public void processDialogTerminated(DialogTerminatedEvent event) {
		}
	}
}
