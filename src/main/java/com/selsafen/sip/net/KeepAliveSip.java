/*
 * Sends a SIP keep-alive message through a SipProvider on the delay handled by KeepAliveUdp, with
 * sendToken() overriding the parent's send step. Both constructors set the provider and message
 * before start(), so the thread never sees them unset.
 */
package com.selsafen.sip.net;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;

public class KeepAliveSip extends KeepAliveUdp {

    SipProvider provider;
    /** Message token to be sent */
    Message keepAliveMessage = null;

    public KeepAliveSip(SipProvider sip_provider, long delay) {
        super(delay);
        init(sip_provider, null);
        start();
    }

    public KeepAliveSip(SipProvider sip_provider, Message token, long delay) {
        super(delay);
        init(sip_provider, token);
        start();
    }

    private void init(SipProvider sip_provider, Message token) {
        provider = sip_provider;
        // With no token given, a bare CRLF message is used.
        keepAliveMessage = token == null ? new Message("\r\n") : token;
    }

    @Override
    public void run() {
        super.run();
        // Clearing the provider after the parent loop returns turns sendToken() into a no-op and
        // makes toString() print "null" for the address.
        provider = null;
    }

    @Override
    public void sendToken() {
        if (stopped) {
            return;
        }
        // local copy, since run() may clear the field concurrently
        SipProvider sipProvider = provider;
        if (sipProvider != null) {
            sipProvider.sendMessage(keepAliveMessage);
        }
    }

    @Override
    public String toString() {
        String str = provider != null ? "sip:" + provider.getViaAddress()
                + ":" + provider.getPort() : null;
        return str + " (" + delayTime + "ms)";
    }

}
