/*
 * Manages the account's SIP registration and presence messages. init builds the registrar and
 * addresses from the stored user profile, and register starts a looping RegistrationClient with
 * this object as listener. The callbacks turn results into sipEngine.statusChange codes, taking a
 * balance from the success reply. unRegister first sends offline NOTIFYs to the numbers
 * NotifySipListner recorded, then sets isUnRegister, so the next success callback halts the client
 * instead of reporting. The static flags and contact list are shared by every instance.
 */
package com.selsafen.sip;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.selsafen.db.CallLogHelper;
import com.selsafen.object.UserProfile;
import com.selsafen.ui2.SettingsActivity;

import java.util.ArrayList;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.call.RegistrationClient;
import org.zoolu.sip.call.RegistrationClientListener;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;

public class RegisterAgent implements RegistrationClientListener {
	/**
	 * Static and filled by getOnlineContacts, which only appends. Running it again adds the same
	 * numbers again.
	 */
	public static ArrayList onlineContactsList = new ArrayList();
	/**
	 * Set by unRegister, cleared by register and read by onRegistrationSuccess.
	 */
	public static boolean isUnRegister = false;

	/**
	 * True after the last success callback, false after a failure.
	 */
	public static boolean registrationStatus=false;

	/** The registration client */
	private RegistrationClient registrationClient = null;

	/** User profile */
	UserProfile userProfile = null;

	SipEngine sipEngine = null;

	SipProvider sipProvider = null;

	private SipURL registrar = null;

	private NameAddress toAddress = null;

	private NameAddress fromAddress = null;

	CallLogHelper callLogHelper = null;
	Cursor phoneBookCursor = null;

	/**
	 * init runs here, so the profile and addresses are ready before register or any send.
	 */
	public RegisterAgent(SipEngine sipEngine, SipProvider provider) {

		this.sipEngine = sipEngine;
		sipProvider = provider;
		init();

		callLogHelper = new CallLogHelper(sipEngine);

	}

	/**
	 * Copies the "phno" column of each phone book row into onlineContactsList. A row that fails to
	 * read is skipped, and the cursor is closed in finally even after an SQLiteException.
	 */
	public void getOnlineContacts() {

		try {

			phoneBookCursor = callLogHelper.getPhoneBookList();
			if (phoneBookCursor != null) {

				if (phoneBookCursor.moveToFirst()) {
					do {
						try {
							onlineContactsList.add(

							phoneBookCursor.getString(
									phoneBookCursor.getColumnIndex("phno")));
						} catch (Exception exc) {

							exc.printStackTrace();
						}
					} while (phoneBookCursor.moveToNext());
				}
			}
		} catch (SQLiteException e) {

			e.printStackTrace();
		} finally {

			if (phoneBookCursor != null) {
				phoneBookCursor.close();
			}
		}

	}

	public void halt() {
		if (registrationClient != null) {
			registrationClient.halt();
		}
	}

	public void init() {
		userProfile = SettingsActivity.getUserProfile(sipEngine.getApplicationContext());
		// The registrar is the profile host and port. To and From are both user@host and carry the
		// display name only when it is non-empty.
		registrar = new SipURL(userProfile.getHost(), userProfile.getPort());
		toAddress = new NameAddress(userProfile.getUserName() + "@"
				+ userProfile.getHost());
		fromAddress = new NameAddress(userProfile.getUserName() + "@"
				+ userProfile.getHost());
		if (!("".equals(userProfile.getDisplayName()))) {
			fromAddress.setDisplayName(userProfile.getDisplayName());
			toAddress.setDisplayName(userProfile.getDisplayName());
		}
	}



	/**
	 * Sends one NOTIFY with Event "offline" to each number in NotifySipListner.notifiedContacts,
	 * as user@host from this account. They are sent statelessly, so no replies are tracked.
	 */
	public void notifyOffline() {

		for (int i = 0; i < NotifySipListner.notifiedContacts.size(); i++) {
			NameAddress notifyTo = new NameAddress(new SipURL(NotifySipListner.notifiedContacts.get(i).toString(), userProfile.getHost()));
			NameAddress notifyFrom = new NameAddress(new SipURL(userProfile.getUserName(), userProfile.getHost()));

			Message notifyMsg = MessageFactory.createRequest(sipProvider, "NOTIFY", notifyTo, notifyFrom, null);

			Header eventItem = new Header("Event", "offline");
			notifyMsg.addHeader(eventItem, false);

			if (sipProvider != null) {
				sipProvider.sendMessage(notifyMsg);

			}
		}

	}

	@Override
	public void onRegistrationFailure(RegistrationClient registrationClient,
			NameAddress target, NameAddress contact, String result) {

		registrationStatus=false;
		// The result text is matched by substring, and the first match wins. For example, "403
		// Forbidden" sends FORBIDDEN and "522 ..." sends LimitExceed. Any other result sends no
		// status and only clears registrationStatus.
		if (result.contains("404 Not Found")
				|| result.contains("403 Forbidden")) {

			sipEngine.statusChange(IStatusCommand.FORBIDDEN, "");

		} else if (result.contains("520")) {

			sipEngine.statusChange(IStatusCommand.Expired, "");

		} else if (result.contains("521")) {

			sipEngine.statusChange(IStatusCommand.ServerReset, "");

		} else if (result.contains("522")) {

			sipEngine.statusChange(IStatusCommand.LimitExceed, "");

		} else if (result.contains("Timeout")) {

			sipEngine.statusChange(IStatusCommand.RequestTimeout, "");

		}
	}

	@Override
	public void onRegistrationSuccess(RegistrationClient registrationClient,
			NameAddress target, NameAddress contact, String result,
			Message message) {
		registrationStatus=true;

		// During unRegister the success is the de-registration reply, so the client is halted and
		// no status is broadcast.
		if (isUnRegister) {
			registrationClient.halt();

		} else {
			// While a call is active, success callbacks send no status.
			if (!sipEngine.getCallAgent().isActiveCall()) {
				String bal = "";
				try {

					if (message.toString().contains("200 OK")
							&& message.hasHeader("iTelSwitchPlus")) {

						String balTemp = message.getHeader("iTelSwitchPlus").getValue().trim();

						String balData[] = balTemp.split(" ");
						// The third space-separated token, when there is one, carries the limit.
						// Example: "... ... Total-Limit=12.50" gives "$ 12.50".
						if (balData.length > 2 && balData[2].contains("Total-Limit=")) {
							balData[2] = balData[2].replaceAll("[^.0-9]", "");
							bal = "$ " + balData[2];
						}

					}
					// When both headers are present, Balance wins because it runs second. Example:
					// "7.25 USD" trims to "7.25 USD", loses spaces as "7.25USD", and keeps digits
					// and dots as "7.25", giving "$ 7.25".
					if (message.toString().contains("200 OK")
							&& message.hasHeader("Balance")) {

						String balTemp = message.getHeader("Balance").getValue()
								.trim().replace(" ", "")
								.replaceAll("[^.0-9]", "");
						bal = "$ " + balTemp;
					}

				} catch (Exception e) {
				}

				// Sent even when parsing threw, with bal as it stood at that point; it is empty if
				// no header matched.
				sipEngine.statusChange(IStatusCommand.REGISTER_SUCCESS, bal);

			}

		}

	}

	public void register() {

		// Cleared first so that success callbacks of the new client report status again.
		isUnRegister = false;

		registrationClient = new RegistrationClient(sipProvider, registrar,
				toAddress, fromAddress, userProfile.getUserName(),
				userProfile.getRealm(), userProfile.getPassword(), this);

		// The profile opcode is handed to the client before the loop starts.
		registrationClient.setOpcode(userProfile.getOpCode());
		// Asks for 90 seconds and renews after 60, before the registration lapses.
		registrationClient.loopRegister(90, 60);
	}

	/**
	 * Sends an SMS1 MESSAGE to a fixed proxy without a transaction, so no reply reaches any
	 * callback.
	 */
	public void sendIMMsg(String to, String body) {
		String proxy = "203.0.113.3";
		NameAddress name = new NameAddress(new SipURL(to, proxy));
		Message message = MessageFactory.createMessageRequest(sipProvider,
				name, fromAddress, "SMS1", "text/plain", body);
		sipProvider.sendMessage(message);
	}

	/**
	 * Sends a SUBSCRIBE for the "presence" event to contact@host, statelessly, with an empty
	 * pidf+xml body.
	 */
	public void sendSubscribe(String contact) {

		NameAddress SubscribeTo = new NameAddress(new SipURL(contact,
				userProfile.getHost()));

		Message SubscribeToMsg = MessageFactory.createSubscribeRequest(
				sipProvider, new SipURL(contact, userProfile.getHost()),
				SubscribeTo, fromAddress, toAddress, "presence", null,
				"application/pidf+xml", "");
		if (sipProvider != null) {
			sipProvider.sendMessage(SubscribeToMsg);

		}

	}

	/**
	 * Adds the profile opcode to the given message as an "opcode" header.
	 */
	public void setOpcode(Message message) {
		Header opcode = new Header("opcode", userProfile.getOpCode());
		message.addHeader(opcode, false);
	}

	/**
	 * The offline NOTIFYs go out first, while still registered. Then the flag is set so the
	 * de-registration success halts the client.
	 */
	public void unRegister() {
		notifyOffline();

		isUnRegister = true;
		SipEngine.getInstance().callWatcher.halt();
		if (registrationClient != null) {
			registrationClient.unregister();
		}
	}

}
