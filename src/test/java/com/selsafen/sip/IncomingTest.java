/*
 * Drives incoming-call scenarios end to end using the inherited registered() helper and the
 * softswitch. The softswitch is told to call, notify or message user 1001, and the host stub runs
 * the app until the expected screen, text or log line appears. ringing() is the shared first step
 * for the accept and reject cases. phoneBookStatus reads presence state from the app's phone book
 * table, and the presence test polls it.
 */
package com.selsafen.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.selsafen.JobBase;
import com.selsafen.db.CallLogHelper;
import com.selsafen.ui2.IncomingCallActivity;
import com.selsafen.ui2.MainActivity;

import org.junit.Test;

public class IncomingTest extends JobBase {

	void ringing() {
		registered("7001", "1001", "secret1");
		softswitch.command("call 1001 5551001");
		// waitFor steps the main looper every 20 ms for up to 10 seconds, so the incoming screen
		// may appear asynchronously; a false result after the deadline fails the test.
		assertTrue(host.waitFor(() -> top() instanceof IncomingCallActivity, 10));
	}

	/**
	 * Scans every phone book row and keeps the status of the last one whose phno equals number
	 * exactly. It gives null when none matches, so the waitFor conditions below call
	 * "online".equals(...) on the literal rather than on the result.
	 */
	String phoneBookStatus(String number) {
		Cursor c = new CallLogHelper(host.app).getPhoneBookList();
		String status = null;
		while (c.moveToNext()) {
			if (c.getString(c.getColumnIndex("phno")).equals(number))
				status = c.getString(c.getColumnIndex("status"));
		}
		// The cursor is closed before returning because waitFor polls this method repeatedly,
		// opening a new cursor on each call.
		c.close();
		return status;
	}

	@Test
	public void acceptedCallConnectsWithAudioAndIsLogged() {
		ringing();
		host.click("accept");
		// Checked at once with no waiting, because click already ran step(), which idles the
		// looper until no service, permission or activity change remains.
		assertTrue(top() instanceof MainActivity);
		waitText("statusMsg", "connected");
		waitLog("RTP echoed");
		// Keeps the app running for 2 s so callTimer has advanced past "00:00".
		host.waitSeconds(2);
		assertNotEquals("00:00", text("callTimer"));
		Cursor row = new CallLogHelper(host.app).getCallLogList("127.0.0.1");
		assertTrue(row.moveToFirst());
		assertEquals("5551001", row.getString(row.getColumnIndex("contact_id")));
		assertEquals("2", row.getString(row.getColumnIndex("flag")));
		// The far side hangs up, and the app's 200 OK to the BYE shows the hang-up was answered.
		softswitch.command("bye");
		waitLog("recv 200 OK (BYE)");
	}

	@Test
	public void rejectedCallIsRefusedAndScreenCloses() {
		ringing();
		host.click("reject");
		waitLog("403");
		assertTrue(top() instanceof MainActivity);
	}

	@Test
	public void presenceAndMessagesAreAnswered() {
		registered("7001", "1001", "secret1");
		new CallLogHelper(host.app).insertPhoneBook("Alice Brown", "5551001");
		softswitch.command("notify 1001 5551001 presence");
		// Both status changes arrive asynchronously, hence the polling. The presence NOTIFY must
		// set the row to "online", and the offline one back to "offline".
		assertTrue(host.waitFor(() -> "online".equals(phoneBookStatus("5551001")), 10));
		softswitch.command("notify 1001 5551001 offline");
		assertTrue(host.waitFor(() -> "offline".equals(phoneBookStatus("5551001")), 10));
		// registerAgent is a static field of SipEngine, so the SUBSCRIBE is sent directly rather
		// than through the UI.
		SipEngine.registerAgent.sendSubscribe("5551001");
		waitLog("recv SUBSCRIBE");
		softswitch.command("message 1001 5551001 hello");
		waitLog("recv 200 OK (MESSAGE)");
	}
}
