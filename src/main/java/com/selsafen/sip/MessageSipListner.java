/*
 * Handles SIP MESSAGE traffic for the engine. Incoming MESSAGE requests get a 200 OK, and their
 * Call-ID is remembered. Outgoing OPCODE and BALANCE requests are sent as client transactions with
 * this object as listener. Transaction results are passed to one of two SipTransReceiver objects:
 * mainReceiver for replies with a "balance" header, and for successes while
 * SettingsActivity.fromMain is set; defaultReceiver otherwise. sendIMMsg and onTransTimeout share
 * opcodeRetry, so one timed-out OPCODE is resent once before the timeout is passed on.
 */
package com.selsafen.sip;

import android.content.SharedPreferences;

import com.selsafen.db.CallLogHelper;
import com.selsafen.object.UserProfile;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.ui2.SipTransReceiver;
import com.selsafen.ui2.StartActivity;
import com.selsafen.utils.Helper;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipProviderListener;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

public class MessageSipListner implements SipProviderListener, TransactionClientListener {
    public static String GCM_AND_URl = "gcm_and_url";
    SipProvider sipProvider;

    public static boolean isReceived = false;

    /**
     * Set by every sendIMMsg to the routing server chosen for that request.
     */
    String serverAddress = null;

    /**
     * Flipped by each sendIMMsg and cleared on success. True means the next timeout triggers one
     * resend; false means it goes to defaultReceiver.
     */
    boolean opcodeRetry = false;

    SipEngine sipEngine = null;

    private NameAddress fromAddress = null;

    UserProfile userProfile = null;

    /**
     * Starts empty and holds the Call-ID of the last MESSAGE handled, whether or not it had a
     * body.
     */
    String lastCallId = "";

    SipTransReceiver defaultReceiver = new StartActivity();

    SharedPreferences preferences = null;

    CallLogHelper callLogHelper;

    SipTransReceiver mainReceiver = new MainActivity();

    public MessageSipListner(SipEngine engine, SipProvider provider) {
        sipEngine = engine;
        sipProvider = provider;

        fromAddress = new NameAddress("opcode@sipserver.example");
    }

    @Override
    public void onReceivedMessage(SipProvider provider, Message message) {
        // Only requests whose first line contains MESSAGE are handled; anything else is ignored
        // without a reply.
        if (message.getFirstLine().indexOf("MESSAGE") != -1) {
            // Every MESSAGE, repeats included, is answered 200 OK before any other work, with the
            // To address as the contact.
            provider.sendMessage(MessageFactory.createResponse(message, 200,
                    "OK", message.getToHeader().getNameAddress()));
            // A MESSAGE counts as new when the stored Call-ID doesn't end with its Call-ID. A
            // repeat with the same Call-ID is skipped, and so is one without a body.
            if (!(lastCallId
                    .endsWith(message.getCallIdHeader().getCallId()))
                    && message.getBody() != null) {
                if (sipEngine != null)
                    callLogHelper = new CallLogHelper(sipEngine);
            }
            lastCallId = message.getCallIdHeader().getCallId();
        }
    }

    @Override
    public void onTransFailureResponse(TransactionClient client,
                                       Message message) {
        // Exceptions thrown by the receiver are swallowed here, so they never reach the
        // transaction layer that called this.
        try {
            defaultReceiver.onTransFailureResponse(client, message);
        } catch (Exception e) {
        }
    }

    @Override
    public void onTransProvisionalResponse(TransactionClient client,
                                           Message message) {
        try {
            defaultReceiver.onTransProvisionalResponse(client, message);
        } catch (Exception e) {
        }
    }

    @Override
    public void onTransSuccessResponse(TransactionClient client, Message message) {
        // Balance replies go straight to mainReceiver with the flag true. They skip the header
        // reads, terminate and retry reset below.
        if (message.hasHeader("balance")) {
            mainReceiver.onTransSuccessResponse(client, message, true);
            return;
        }
        String out = message.getHeader("out").getValue();
        String bal = message.getHeader("bal").getValue();
        String isi = message.getHeader("si").getValue();
        String hd = message.getHeader("hd").getValue();
        String ft = message.getHeader("ft").getValue();

        // Once the reply headers are read, the client transaction is ended.
        client.terminate();

        // A success ends the retry cycle, so the next sendIMMsg starts again with a resend
        // allowed.
        opcodeRetry = false;
        try {
            if (SettingsActivity.fromMain) {
                mainReceiver.onTransSuccessResponse(client, message, false);
            } else {
                defaultReceiver.onTransSuccessResponse(client, message, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTransTimeout(TransactionClient client) {
        try {
            // After a first send the flag is true, so the first timeout resends the fetch, which
            // sets it false. A second timeout then reaches defaultReceiver.
            if (opcodeRetry) {
                sendIMMsg(SettingsActivity.fetch_opcode, "opcode");
            } else {
                defaultReceiver.onTransTimeout(client);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends a BALANCE MESSAGE to user "Balance" at the given proxy, with body "balance" and the
     * url in a "burl" header. The answer comes back through this object's transaction callbacks.
     */
    public void sendBalMsg(String proxy, String url) {
        String from = "Balance";
        NameAddress name = new NameAddress(new SipURL(from, proxy));
        Message message = MessageFactory.createMessageRequest(sipProvider,
                name, fromAddress, "BALANCE", "text/plain", "balance");
        Header burl = new Header("burl", url);
        message.addHeader(burl, false);
        TransactionClient t = new TransactionClient(sipProvider,
                message, this);
        t.request();
    }

    public void sendIMMsg(String to, String body) {

        // When the shared server list is empty, two fallback servers are added, so the index below
        // always has an entry to pick.
        if (SettingsActivity.fetchIPSList.isEmpty()) {
            SettingsActivity.fetchIPSList.add("203.0.113.1:3006");
            SettingsActivity.fetchIPSList.add("203.0.113.2:3001");
        }
        int finalIndex = SettingsActivity.fetchIPSList.size() - 1;
        // A random entry is chosen from the range 0 to size - 1. For example, with two servers the
        // range is 0 to 1.
        int index = Helper.generateRandom(0, finalIndex);
        String routingServer = SettingsActivity.fetchIPSList.get(index);

        // Both branches pick the same server; only the retry flag toggles. A first send sets it
        // true, and the resend from onTransTimeout sets it false.
        if (!opcodeRetry) {
            serverAddress = routingServer;
            opcodeRetry = true;
        } else {
            serverAddress = routingServer;
            opcodeRetry = false;
        }

        NameAddress name = new NameAddress(new SipURL(to,
                serverAddress));
        Message message = MessageFactory.createMessageRequest(sipProvider,
                name, fromAddress, "OPCODE", "text/plain", body);
        // Each OPCODE request carries fixed "obver" and "os" headers alongside the body.
        Header out = new Header("obver", "out0");
        message.addHeader(out, false);
        Header os = new Header("os", "android");
        message.addHeader(os, false);
        TransactionClient t = new TransactionClient(sipProvider,
                message, this);
        t.request();
    }

}
