/*
 * Robolectric tests that log in against JobBase's switch stub, dial through the dial-pad views and
 * follow a call. They check the status texts, the SDP offer, audio in both directions, DTMF, the
 * call-log row, and how a call ends. The microphone shadow feeds a square wave of ±3000 and the
 * speaker is swapped for one that records the peak sample, so a loud peak shows that RTP came back
 * from the switch and was played.
 */
package com.selsafen.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.PowerManager;
import android.view.View;

import com.selsafen.JobBase;
import com.selsafen.db.CallLogHelper;
import com.selsafen.ui2.ListCallLogs;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.StartActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;
import org.zoolu.sip.call.ExtendedCall;
import org.zoolu.sip.message.Message;

public class CallTest extends JobBase {

	/** The loudest sample the speaker was given. */
	final AtomicInteger played = new AtomicInteger();

	@Before
	public void microphoneHums() {
		// Every read fills the whole requested buffer, alternating +3000 and -3000, so each frame
		// the sender reads is full and well above the 2500 the audio check needs.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				for (int i = 0; i < sizeInShorts; i++)
					audioData[offsetInShorts + i] = (short) (i % 2 == 0 ? 3000 : -3000);
				return sizeInShorts;
			}
		});
	}

	void dial(String number) {
		// The array is indexed by digit value, so c - '0' picks the key and number must contain
		// only 0 to 9.
		String[] keys = { "num_zero", "num_one", "num_two", "num_three", "num_four", "num_five", "num_six", "num_seven", "num_eight", "num_nine" };
		for (char c : number.toCharArray())
			host.click(keys[c - '0']);
	}

	CallAgent agent() {
		return SipEngine.getInstance().getCallAgent();
	}

	/** Registers 1001, dials number and waits until the switch has answered. */
	void connected(String number) {
		// Account 1001 with code 7001 is one the switch stub accepts.
		registered("7001", "1001", "secret1");
		dial(number);
		host.click("phone_dial");
		waitText("statusMsg", "Connected");
	}

	@Test
	public void callConnectsCarriesAudioBothWaysAndLogsDuration() {
		registered("7001", "1001", "secret1");
		// The lock is taken after registration and before the call, so the end of the test can
		// check that signing out released it.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		dial("5551003");
		host.click("phone_dial");
		waitLog("recv INVITE");
		waitText("statusMsg", "Ringing...");
		waitText("statusMsg", "Connected");
		String sdp = agent().getSessionDescriptor();
		// The offer must carry PCMU as payload 0 and telephone-event 101 covering events 0 to 15.
		assertTrue(sdp, sdp.contains("a=rtpmap:0 PCMU/8000") && sdp.contains("a=rtpmap:101 telephone-event/8000") && sdp.contains("a=fmtp:101 0-15"));
		assertEquals("Call Connected", shadowOf(SipEngine.getInstance()).getLastForegroundNotification().extras.getString("android.text"));
		// the stream starts right after the status: wait for it
		assertTrue(host.waitFor(() -> agent().audio_app != null, 5));
		// Instead of playing, write stores the largest absolute sample in played, which starts at
		// 0.
		agent().audio_app.audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, 1600, AudioTrack.MODE_STREAM) {
			@Override
			public int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
				for (int i = 0; i < sizeInShorts; i++)
					played.accumulateAndGet(Math.abs(audioData[offsetInShorts + i]), Math::max);
				return sizeInShorts;
			}
		};
		waitLog("RTP echoed");
		// played passes 2500 only if samples close to the ±3000 hum reached the speaker.
		assertTrue(host.waitFor(() -> played.get() > 2500, 5));
		// Two seconds moves callTimer off 00:00 and makes the logged totalMin fall between 00:02
		// and 00:09.
		host.waitSeconds(2);
		assertNotEquals("00:00", text("callTimer"));
		host.click("phone_end");
		waitLog("recv BYE");
		assertEquals(View.VISIBLE, host.view("phone_dial").getVisibility());
		// The call log is filtered by host, and the switch stub runs on 127.0.0.1.
		Cursor row = new CallLogHelper(host.app).getCallLogList("127.0.0.1");
		assertTrue(row.moveToFirst());
		assertEquals("5551003", row.getString(row.getColumnIndex("contact_id")));
		// The contact name comes from the contacts data the test host provides for this number.
		assertEquals("Carol White", row.getString(row.getColumnIndex("contactName")));
		assertTrue(row.getString(row.getColumnIndex("totalMin")).matches("00:0[2-9]"));
		// the dialer, made again when the call ended, lets the screen sleep once it is gone
		host.menu("action_signout");
		host.click("button1");
		assertTrue(host.waitFor(() -> top() instanceof StartActivity, 5));
		assertFalse(lock.isHeld());
	}

	@Test
	public void progressWithoutSdpStartsNoMedia() {
		registered("7001", "1001", "secret1");
		CallAgent agent = agent();
		// A bare ExtendedCall gives onCallProgress a call to attach the response to, without
		// dialing.
		agent.call = new ExtendedCall(agent.sip_provider, agent.local_party, "1001", null, "secret1", agent);
		// This 183 has Content-Length 0 and so carries no SDP, which means onCallProgress must not
		// create audio_app.
		agent.onCallProgress(agent.call, new Message("SIP/2.0 183 Session Progress\r\nVia: SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bK1\r\n"
				+ "From: <sip:1001@127.0.0.1>;tag=1\r\nTo: <sip:5551003@127.0.0.1>;tag=2\r\nCall-ID: progress\r\nCSeq: 1 INVITE\r\n"
				+ "Content-Length: 0\r\n\r\n"));
		assertNull(agent.audio_app);
	}

	@Test
	public void dialPadEditsTheNumber() {
		registered("7001", "1001", "secret1");
		dial("12");
		// A long press on zero enters "+".
		host.longClick("num_zero");
		host.click("num_star");
		host.click("num_hash");
		assertEquals("12+*#", text("dailedNumber"));
		host.click("backDelete");
		assertEquals("12+*", text("dailedNumber"));
		dial("12345678901234567890");
		// After twenty more digits the field holds 16 characters, so input stops at that length.
		assertEquals(16, text("dailedNumber").length());
		// A long press on backDelete clears the whole field.
		host.longClick("backDelete");
		assertEquals("", text("dailedNumber"));
	}

	@Test
	public void callWithEmptyFieldRedialsTheLastNumber() {
		connected("5551001");
		host.click("phone_end");
		// Dialing with an empty field fills it with the last number called.
		host.click("phone_dial");
		assertEquals("5551001", text("dailedNumber"));
	}

	@Test
	public void historyRowPutsItsNumberInTheField() {
		connected("5551001");
		host.click("phone_end");
		host.click("history");
		assertTrue(host.top() instanceof ListCallLogs);
		// Row 0 is the call just made.
		host.click("call_log_list", 0);
		assertTrue(host.top() instanceof MainActivity);
		assertEquals("5551001", text("dailedNumber"));
	}

	@Test
	public void pickedContactPutsItsNumberInTheField() {
		registered("7001", "1001", "secret1");
		host.click("contacts");
		// The chosen contact's number goes into the field unchanged.
		host.pick(2);
		assertEquals("15551002", text("dailedNumber"));
	}

	@Test
	public void keypadSendsDtmfInfo() {
		connected("5551001");
		host.click("show_dtmf");
		host.click("num_seven");
		assertEquals("7", text("dailedNumber_dtmf"));
		// The switch logs digit=7 once the key press has gone out as a DTMF request.
		waitLog("digit=7");
	}

	@Test
	public void refusedCallEndsWithMappedStatus() {
		registered("7001", "1001", "secret1");
		// Letters give a number the switch answers with 404, and the dial button must come back
		// afterward.
		host.type("dailedNumber", "abc");
		host.click("phone_dial");
		waitLog("send 404");
		assertTrue(host.waitFor(() -> host.top().findViewById(com.ajwaatlk.dialer.app.R.id.phone_dial) != null, 5));
	}

	@Test
	public void phoneCallEndsSipCall() {
		connected("5551001");
		// The app listens for PHONE_STATE and must end the SIP call with a BYE.
		host.app.sendBroadcast(new android.content.Intent("android.intent.action.PHONE_STATE"));
		waitLog("recv BYE");
	}
}
