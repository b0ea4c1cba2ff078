/*
 * Answers incoming NOTIFY and SUBSCRIBE requests with 200 OK and tracks contact presence from
 * their Event header. A "presence" event marks the sender online in the phone book and records the
 * number in the shared static list. An "offline" event marks it offline only if the number was
 * recorded before. RegisterAgent.notifyOffline later reads the same list.
 */
package com.selsafen.sip;

import java.util.ArrayList;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipProviderListener;

public class NotifySipListner implements SipProviderListener {

	SipEngine sipEngine = null;
	/**
	 * Static, so it is shared across instances and kept for the life of the process. It holds each
	 * number at most once.
	 */
	public static ArrayList notifiedContacts = new ArrayList();
	public String phoneNo="";
	

	public NotifySipListner(SipEngine sipEngine) {
		this.sipEngine = sipEngine;
	}

	@Override
	public void onReceivedMessage(SipProvider sipProvider, Message message) {

		Message SubscribeOK = MessageFactory.createResponse(message, 200, "OK", message.getToHeader().getNameAddress());
		sipProvider.sendMessage(SubscribeOK);
		
		// The sender's number is the user part of the From URL.
		phoneNo=message.getFromHeader().getNameAddress().getAddress().getUserName();

		// Requests without an Event header, or with any other event, get only the 200 OK.
		if (message.getEventHeader() != null) {
			if (message.getEventHeader().getEvent().toString().equals("presence")) {

				SipEngine.getInstance().statusChange(IStatusCommand.NotifyMsg, "");
				if (SipEngine.getInstance() != null)
					SipEngine.getInstance().notifyStatus(phoneNo, "online");
				
				// Each number is kept once, so RegisterAgent.notifyOffline sends it one NOTIFY.
				if (!notifiedContacts.contains(phoneNo)) notifiedContacts.add(phoneNo);

			} else if (message.getEventHeader().getEvent().toString().equals("offline")) {
				if(notifiedContacts.contains(phoneNo)){
				SipEngine.getInstance().notifyStatus(phoneNo, "offline");
				}
			}
		}
	}

}
