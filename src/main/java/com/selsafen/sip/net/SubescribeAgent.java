package com.selsafen.sip.net;

/** The presence-subscription agent SipEngine holds; RegisterAgent sends the SUBSCRIBE itself. */
public class SubescribeAgent {
}
