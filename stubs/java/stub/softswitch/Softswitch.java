// Stand-in for the operator's provisioning server and softswitch (registrar, balance, calls), which
// can't be had here: one JAIN-SIP program on UDP 127.0.0.1, with its opcodes and accounts in
// stubs/softswitch.txt. It sends only to the address a REGISTER or request came from and echoes RTP
// there, to the audio port that the app's SDP offered or answered.
package stub.softswitch;

import gov.nist.javax.sip.EventScanner;
import gov.nist.javax.sip.EventWrapper;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.message.SIPMessage;
import gov.nist.javax.sip.stack.HopImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.*;
import javax.sip.address.*;
import javax.sip.header.*;
import javax.sip.message.*;

public class Softswitch implements SipListener {
    static final Map<String, Softswitch> STACKS = new ConcurrentHashMap<>();
    static final AtomicInteger COUNT = new AtomicInteger();

    final String dataFile;
    final int port;
    final Map<String, String[]> opcodes = new HashMap<>();  // opcode -> style, hd, ft
    final Map<String, String[]> accounts = new HashMap<>(); // user -> password, balance, state, opcode
    final Map<String, InetSocketAddress> bindings = new ConcurrentHashMap<>();
    final List<String> log = new ArrayList<>();
    final String nonce = Long.toHexString(System.nanoTime());

    SipStack stack;
    SipProvider provider;
    AddressFactory af;
    HeaderFactory hf;
    MessageFactory mf;
    DatagramSocket rtp;
    Timer timer;
    volatile int echoed;
    /** The audio port of the app's SDP in the current call; 0 before one is known. */
    volatile int mediaPort;

    // the current call: its dialog, the user on the app's side, and the INVITE still unanswered
    Dialog dialog;
    String callUser;
    ServerTransaction inviteIn;
    ClientTransaction inviteOut;
    TimerTask answer;
    String inviteTag;

    public Softswitch(String dataFile, int port) {
        this.dataFile = dataFile;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        Softswitch s = new Softswitch(args.length > 0 ? args[0] : "stubs/softswitch.txt",
                args.length > 1 ? Integer.parseInt(args[1]) : 5070);
        s.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; )
            if (!line.trim().isEmpty()) System.out.println("switch: " + s.command(line));
        s.stop();
    }

    public synchronized void start() {
        try {
            for (String line : Files.readAllLines(Paths.get(dataFile))) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("account")) accounts.put(f[1], Arrays.copyOfRange(f, 2, 6));
                if (f[0].equals("opcode")) {
                    String[] text = line.trim().split("\\s+", 4)[3].split("\\|");
                    opcodes.put(f[1], new String[] {f[2], text[0].trim(), text[1].trim()});
                }
            }
            String name = "softswitch-" + port + "-" + COUNT.incrementAndGet();
            Properties p = new Properties();
            p.setProperty("javax.sip.STACK_NAME", name);
            p.setProperty("javax.sip.ROUTER_PATH", BindingRouter.class.getName());
            p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
            p.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
            STACKS.put(name, this);
            stack = new SipStackImpl(p);
            af = new gov.nist.javax.sip.address.AddressFactoryImpl();
            hf = new gov.nist.javax.sip.header.HeaderFactoryImpl();
            mf = new gov.nist.javax.sip.message.MessageFactoryImpl();
            provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, "udp"));
            provider.addSipListener(this);
            stack.start();
            rtp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
            timer = new Timer("softswitch-timer", true);
            Thread t = new Thread(this::echo, "softswitch-rtp");
            t.setDaemon(true);
            t.start();
            log("listening on 127.0.0.1:" + port + ", RTP echo on 127.0.0.1:" + rtp.getLocalPort());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void stop() {
        if (stack == null) return;
        timer.cancel();
        rtp.close();
        provider.removeSipListener(this);
        EventScanner scanner = ((SipStackImpl) stack).getEventScanner();
        stack.stop();
        scanner.addEvent(new EventWrapper(new EventObject(this), null)); // wakes its thread, which then ends
        STACKS.values().remove(this);
        stack = null;
        log("stopped");
    }

    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    void log(String line) {
        synchronized (log) {
            log.add(line);
        }
        System.out.println("switch: " + line);
    }

    /** Echoes every RTP packet to the address it came from, at the app's SDP audio port. */
    void echo() {
        byte[] buf = new byte[2048];
        while (!rtp.isClosed()) {
            try {
                DatagramPacket pk = new DatagramPacket(buf, buf.length);
                rtp.receive(pk);
                if (!pk.getAddress().isLoopbackAddress()) continue;
                if (mediaPort > 0) pk.setPort(mediaPort);
                rtp.send(pk);
                if (++echoed == 1) log("RTP echoed 1 packet to " + pk.getAddress().getHostAddress() + ":" + pk.getPort());
            } catch (Exception e) {
                // socket closed by stop()
            }
        }
    }

    // ---- commands ----

    public synchronized String command(String line) {
        String[] a = line.trim().split("\\s+", 4);
        try {
            if (a[0].equals("bye")) return bye();
            if (a.length < 3 || (!a[0].equals("call") && a.length < 4)) return "usage: call USER FROM | bye | notify USER FROM presence|offline | message USER FROM TEXT";
            if (!bindings.containsKey(a[1])) return "error: " + a[1] + " is not registered";
            if (a[0].equals("call")) {
                if (dialog != null || inviteIn != null || inviteOut != null) return "error: a call is in progress";
                Request r = request(Request.INVITE, a[1], a[2]);
                r.setContent(sdp(), hf.createContentTypeHeader("application", "sdp"));
                inviteOut = send(r);
                callUser = a[1];
                echoed = 0;
                mediaPort = 0;
                return "calling " + a[1] + " from " + a[2];
            }
            if (a[0].equals("notify")) {
                Request r = request(Request.NOTIFY, a[1], a[2]);
                r.addHeader(hf.createEventHeader(a[3]));
                r.addHeader(hf.createSubscriptionStateHeader("active"));
                send(r);
                return "notified " + a[1] + ": " + a[2] + " " + a[3];
            }
            if (a[0].equals("message")) {
                Request r = request(Request.MESSAGE, a[1], a[2]);
                r.setContent(a[3], hf.createContentTypeHeader("text", "plain"));
                send(r);
                return "message sent to " + a[1];
            }
            return "error: unknown command " + a[0];
        } catch (Exception e) {
            return "error: " + e;
        }
    }

    String bye() throws Exception {
        if (inviteIn != null) {
            terminate();
        } else if (inviteOut != null) {
            send(inviteOut.createCancel());
        } else if (dialog != null) {
            Request r = dialog.createRequest(Request.BYE);
            ClientTransaction ct = provider.getNewClientTransaction(r);
            log("send BYE to " + at(callUser));
            dialog.sendRequest(ct);
        } else {
            return "no call";
        }
        endCall();
        return "call ended";
    }

    Request request(String method, String user, String from) throws Exception {
        InetSocketAddress b = bindings.get(user);
        SipURI uri = af.createSipURI(user, "127.0.0.1");
        uri.setPort(b.getPort());
        Address fromA = af.createAddress(af.createSipURI(from, "127.0.0.1:" + port));
        Address toA = af.createAddress(af.createSipURI(user, "127.0.0.1:" + port));
        List<ViaHeader> via = new ArrayList<>();
        via.add(hf.createViaHeader("127.0.0.1", port, "udp", null));
        Request r = mf.createRequest(uri, method, provider.getNewCallId(), hf.createCSeqHeader(1L, method),
                hf.createFromHeader(fromA, Long.toHexString(System.nanoTime())), hf.createToHeader(toA, null),
                via, hf.createMaxForwardsHeader(70));
        r.addHeader(hf.createContactHeader(fromA));
        return r;
    }

    ClientTransaction send(Request r) throws Exception {
        ClientTransaction ct = provider.getNewClientTransaction(r);
        log("send " + r.getMethod() + " to " + at(user(r, ToHeader.NAME)));
        ct.sendRequest();
        return ct;
    }

    /** Answers the unanswered INVITE from the app with 487, with the To tag its 180 had. */
    void terminate() throws Exception {
        Response resp = response(inviteIn.getRequest(), 487, null);
        ((ToHeader) resp.getHeader(ToHeader.NAME)).setTag(inviteTag);
        send(inviteIn, resp);
    }

    synchronized void endCall() {
        if (dialog == null && inviteIn == null && inviteOut == null) return;
        if (answer != null) answer.cancel();
        log("RTP echoed " + echoed + " packets; call with " + callUser + " ended");
        dialog = null;
        inviteIn = null;
        inviteOut = null;
        callUser = null;
    }

    // ---- requests from the app ----

    public synchronized void processRequest(RequestEvent ev) {
        Request r = ev.getRequest();
        String m = r.getMethod();
        SIPMessage sm = (SIPMessage) r;
        String from = sm.getPeerPacketSourceAddress().getHostAddress() + ":" + sm.getPeerPacketSourcePort();
        try {
            ServerTransaction st = ev.getServerTransaction();
            try {
                if (st == null && !m.equals(Request.ACK)) st = provider.getNewServerTransaction(r);
            } catch (TransactionUnavailableException e) {
                // e.g. a NOTIFY without Subscription-State: answered without a transaction
            }
            if (m.equals(Request.REGISTER)) register(st, r, from);
            else if (m.equals(Request.MESSAGE)) message(st, r, from);
            else if (m.equals(Request.INVITE)) invite(st, r, from);
            else if (m.equals(Request.ACK)) log("recv ACK from " + from);
            else if (m.equals(Request.CANCEL)) {
                log("recv CANCEL from " + from);
                respond(st, r, 200, null);
                if (inviteIn != null) {
                    terminate();
                    endCall();
                }
            } else if (m.equals(Request.BYE)) {
                log("recv BYE from " + from);
                respond(st, r, 200, null);
                endCall();
            } else if (m.equals(Request.INFO)) {
                String body = r.getRawContent() == null ? "" : new String(r.getRawContent());
                int i = body.indexOf("Signal=");
                log("recv INFO from " + from + " digit=" + (i < 0 ? "?" : body.substring(i + 7).trim().split("\\s")[0]));
                respond(st, r, 200, null);
            } else {
                Header ev2 = r.getHeader(EventHeader.NAME);
                log("recv " + m + " from " + from + (ev2 == null ? "" : " event=" + ((EventHeader) ev2).getEventType()));
                Response resp = response(r, 200, null);
                if (m.equals(Request.SUBSCRIBE)) resp.addHeader(hf.createExpiresHeader(r.getExpires() == null ? 3600 : r.getExpires().getExpires()));
                send(st, resp);
            }
        } catch (Exception e) {
            log("error on " + m + ": " + e);
        }
    }

    void register(ServerTransaction st, Request r, String from) throws Exception {
        ContactHeader c = (ContactHeader) r.getHeader(ContactHeader.NAME);
        int expires = c != null && c.getExpires() >= 0 ? c.getExpires() : r.getExpires() != null ? r.getExpires().getExpires() : 3600;
        log("recv REGISTER from " + from + " expires=" + expires);
        String realm = ((SipURI) r.getRequestURI()).getHost();
        AuthorizationHeader auth = (AuthorizationHeader) r.getHeader(AuthorizationHeader.NAME);
        if (auth == null) {
            WWWAuthenticateHeader w = hf.createWWWAuthenticateHeader("Digest");
            w.setRealm(realm);
            w.setNonce(nonce);
            w.setAlgorithm("MD5");
            Response resp = response(r, 401, null);
            resp.addHeader(w);
            send(st, resp);
            return;
        }
        String user = auth.getUsername();
        String[] acc = accounts.get(user);
        if (acc == null) {
            respond(st, r, 404, "Not Found");
            return;
        }
        String ha1 = md5(user + ":" + realm + ":" + acc[0]);
        String ha2 = md5("REGISTER:" + auth.getURI());
        String want = auth.getQop() == null ? md5(ha1 + ":" + nonce + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + auth.getNonceCount() + ":" + auth.getCNonce() + ":" + auth.getQop() + ":" + ha2);
        if (!nonce.equals(auth.getNonce()) || !want.equalsIgnoreCase(auth.getResponse())) {
            respond(st, r, 403, null);
            return;
        }
        int refuse = acc[2].equals("expired") ? 520 : acc[2].equals("reset") ? 521 : acc[2].equals("limit") ? 522 : 0;
        if (refuse != 0) {
            respond(st, r, refuse, acc[2].equals("expired") ? "Account Expired" : acc[2].equals("reset") ? "Server Reset" : "Limit Exceeded");
            return;
        }
        SIPMessage sm = (SIPMessage) r;
        if (expires == 0) bindings.remove(user);
        else bindings.put(user, new InetSocketAddress(sm.getPeerPacketSourceAddress(), sm.getPeerPacketSourcePort()));
        log((expires == 0 ? "unbound " : "bound ") + user + (expires == 0 ? "" : " at " + from));
        Response resp = response(r, 200, null);
        if (c != null) resp.addHeader(c);
        resp.addHeader(hf.createExpiresHeader(expires));
        String opcode = header(r, "opcode");
        String[] op = opcodes.get(opcode != null && opcodes.containsKey(opcode) ? opcode : acc[3]);
        if (op[0].equals("header")) resp.addHeader(hf.createHeader("Balance", acc[1]));
        if (op[0].equals("itel")) resp.addHeader(hf.createHeader("iTelSwitchPlus", "Account=" + user + " Status=active Total-Limit=" + acc[1]));
        send(st, resp);
    }

    void message(ServerTransaction st, Request r, String from) throws Exception {
        String to = ((SipURI) r.getRequestURI()).getUser();
        String burl = header(r, "burl");
        log("recv MESSAGE from " + from + " to " + to + (burl != null ? " burl=" + burl : ""));
        Response resp = response(r, 200, null);
        if (burl != null) {
            Map<String, String> q = new HashMap<>();
            for (String kv : burl.substring(burl.indexOf('?') + 1).split("&"))
                q.put(kv.split("=", 2)[0], kv.split("=", 2).length > 1 ? kv.split("=", 2)[1] : "");
            String[] acc = accounts.get(q.get("u"));
            resp.addHeader(hf.createHeader("balance", acc != null && acc[0].equals(q.get("p")) ? acc[1] : "invalid user or password"));
        } else if (opcodes.containsKey(to)) {
            String[] op = opcodes.get(to);
            String me = "127.0.0.1:" + port;
            resp.addHeader(hf.createHeader("out", me));
            resp.addHeader(hf.createHeader("si", me));
            resp.addHeader(hf.createHeader("bal", "http://127.0.0.1/balance"));
            resp.addHeader(hf.createHeader("hd", op[1]));
            resp.addHeader(hf.createHeader("ft", op[2]));
            resp.addHeader(hf.createHeader("btype", "{\"swu\": \"http://127.0.0.1/balance?u=$u&p=$p\"}"));
        } else if (header(r, "obver") != null) {
            resp = response(r, 404, "Not Found");
        }
        send(st, resp);
    }

    void invite(ServerTransaction st, Request r, String from) throws Exception {
        String fromUser = user(r, FromHeader.NAME);
        String to = ((SipURI) r.getRequestURI()).getUser();
        log("recv INVITE from " + from + " " + fromUser + " -> " + to);
        String[] acc = accounts.get(fromUser);
        if (acc == null) respond(st, r, 403, null);
        else if (acc[2].equals("limit")) respond(st, r, 403, "Limit Exceed");
        else if (acc[2].equals("reset")) respond(st, r, 403, "Server Reset");
        else if (acc[2].equals("expired")) respond(st, r, 403, "Account Expired Contact Admin");
        else if (!bindings.containsKey(fromUser)) respond(st, r, 403, null);
        else if (to == null || !to.matches("[0-9]+")) respond(st, r, 404, "Not Found");
        else if (dialog != null || inviteIn != null || inviteOut != null) respond(st, r, 486, null);
        else {
            inviteIn = st;
            dialog = st.getDialog();
            callUser = fromUser;
            echoed = 0;
            mediaPort = audioPort(r);
            Response ring = response(r, 180, null);
            send(st, ring);
            String tag = inviteTag = ((ToHeader) ring.getHeader(ToHeader.NAME)).getTag();
            answer = new TimerTask() {
                public void run() {
                    synchronized (Softswitch.this) {
                        if (inviteIn != st) return;
                        try {
                            Response ok = response(r, 200, null);
                            ((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(tag);
                            ok.addHeader(hf.createContactHeader(af.createAddress(af.createSipURI(to, "127.0.0.1:" + port))));
                            ok.setContent(sdp(), hf.createContentTypeHeader("application", "sdp"));
                            send(st, ok);
                            inviteIn = null;
                        } catch (Exception e) {
                            log("error answering: " + e);
                        }
                    }
                }
            };
            timer.schedule(answer, 1000);
        }
    }

    // ---- responses to the stand-in's own requests ----

    public synchronized void processResponse(ResponseEvent ev) {
        Response resp = ev.getResponse();
        String m = ((CSeqHeader) resp.getHeader(CSeqHeader.NAME)).getMethod();
        log("recv " + resp.getStatusCode() + " " + resp.getReasonPhrase() + " (" + m + ")");
        if (!m.equals(Request.INVITE) || ev.getClientTransaction() != inviteOut || inviteOut == null) return;
        try {
            if (resp.getStatusCode() == 200) {
                dialog = ev.getDialog();
                inviteOut = null;
                mediaPort = audioPort(resp);
                Request ack = dialog.createAck(((CSeqHeader) resp.getHeader(CSeqHeader.NAME)).getSeqNumber());
                log("send ACK to " + at(callUser));
                dialog.sendAck(ack);
            } else if (resp.getStatusCode() >= 300) {
                endCall();
            }
        } catch (Exception e) {
            log("error on " + m + " response: " + e);
        }
    }

    public void processTimeout(TimeoutEvent ev) {
        if (ev.isServerTransaction()) return;
        log("timeout " + ev.getClientTransaction().getRequest().getMethod());
        if (ev.getClientTransaction() == inviteOut) endCall();
    }

    public void processIOException(IOExceptionEvent ev) {
        log("I/O error toward " + ev.getHost() + ":" + ev.getPort());
    }

    public void processTransactionTerminated(TransactionTerminatedEvent ev) {
    }

    public void processDialogTerminated(DialogTerminatedEvent ev) {
    }

    // ---- helpers ----

    Response response(Request r, int code, String reason) throws Exception {
        Response resp = mf.createResponse(code, r);
        if (reason != null) resp.setReasonPhrase(reason);
        ToHeader to = (ToHeader) resp.getHeader(ToHeader.NAME);
        if (code > 100 && to.getTag() == null) to.setTag(Long.toHexString(System.nanoTime()));
        return resp;
    }

    void respond(ServerTransaction st, Request r, int code, String reason) throws Exception {
        send(st, response(r, code, reason));
    }

    void send(ServerTransaction st, Response resp) throws Exception {
        log("send " + resp.getStatusCode() + " " + resp.getReasonPhrase() + " (" + ((CSeqHeader) resp.getHeader(CSeqHeader.NAME)).getMethod() + ")");
        if (st != null) st.sendResponse(resp);
        else provider.sendResponse(resp);
    }

    /** The port of the message's SDP audio line, 0 without one. */
    static int audioPort(javax.sip.message.Message m) {
        Matcher a = Pattern.compile("m=audio (\\d+)").matcher(m.getRawContent() == null ? "" : new String(m.getRawContent()));
        return a.find() ? Integer.parseInt(a.group(1)) : 0;
    }

    String sdp() {
        return "v=0\r\no=softswitch 1 1 IN IP4 127.0.0.1\r\ns=softswitch\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio " + rtp.getLocalPort() + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
    }

    String at(String user) {
        InetSocketAddress b = bindings.get(user);
        return user + " at " + (b == null ? "?" : b.getAddress().getHostAddress() + ":" + b.getPort());
    }

    static String header(Message m, String name) {
        Header h = m.getHeader(name);
        return h == null ? null : ((ExtensionHeader) h).getValue().trim();
    }

    static String user(Message m, String name) {
        return ((SipURI) ((HeaderAddress) m.getHeader(name)).getAddress().getURI()).getUser();
    }

    static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) b.append(String.format("%02x", x));
        return b.toString();
    }

    /** Sends every request of the stand-in to the binding of its To user (never to a Contact or Via address). */
    public static class BindingRouter implements Router {
        final SipStack stack;

        public BindingRouter(SipStack stack, String outboundProxy) {
            this.stack = stack;
        }

        public Hop getNextHop(Request r) {
            InetSocketAddress b = STACKS.get(stack.getStackName()).bindings.get(user(r, ToHeader.NAME));
            return b == null ? null : new HopImpl(b.getAddress().getHostAddress(), b.getPort(), "udp");
        }

        public ListIterator getNextHops(Request r) {
            return null;
        }

        public Hop getOutboundProxy() {
            return null;
        }
    }
}
