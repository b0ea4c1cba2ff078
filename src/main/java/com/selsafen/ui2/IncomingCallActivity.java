/*
 * Incoming-call screen. On creation it wakes the display, shows above the lock screen, starts
 * ringing and reads the user's host from preferences. Accept records the caller in the call log,
 * stops ringing, answers through the SIP call agent and brings MainActivity forward. Reject stops
 * ringing, declines the call and closes the screen. The latest instance is kept in a static field,
 * and MainActivity.fromIncommingAct is set to "2" on accept or "3" on reject.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ajwaatlk.dialer.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.sip.SipEngine;

public class IncomingCallActivity extends Activity {

	public static IncomingCallActivity incomingCallActivity = null;
	CallLogHelper callLog;
	SharedPreferences prefs = null;
	String localHost = null;
	public static String PREF_HOST = "user_host";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		incomingCallActivity = this;
		setContentView(R.layout.activity_incoming_call);

		// show the incoming call above the lock screen and wake the display
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		SettingsActivity.getAudioControl().startRinging();

		// This is an empty string if the host was never saved, and it keys the call-log entries
		// written on accept.
		localHost = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(PREF_HOST, "");

		callLog = new CallLogHelper(this);
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed, so the call has to be ended with the accept or reject buttons.
		return;

	}
	
	public static String getContactName(final Context context, final String phoneNumber) {
		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		Cursor cursor = cr.query(uri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
		// Null is returned only when the query itself gives no cursor; a number with no matching
		// contact yields "Unknown".
		if(cursor == null) { return null; }
		String contactName = null;
		if(cursor.moveToFirst()) { contactName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME)); }
		if(cursor != null && !cursor.isClosed()) { cursor.close(); }
		if(contactName == null) contactName="Unknown";
		return contactName;
	}

	public void onAcceptClick(View v) {
		String incomingCall = SipEngine.getInstance().getCallAgent().incomming_Call_No;
		String incomingCallName = getContactName(getApplicationContext(), incomingCall);
		int count;
		try {
			count = callLog.checkContact(incomingCall, "2", localHost);
			// -1 means no entry exists for this number, type "2" and host; any other value is
			// treated as the stored count and increased, so 3 is saved as "4".
			if (count == -1) {
				callLog.insertContact(incomingCall, "2", "1", incomingCallName, localHost, "0:0");
			} else {
				count = count + 1;
				callLog.updateContact(incomingCall, "2", String.valueOf(count), localHost, "0:0");
			}
		} catch (Exception e) {
			// Call-log errors are only printed, so the call is still answered.
			e.printStackTrace();
		}
		SettingsActivity.getAudioControl().stopRinging();
		SipEngine.getInstance().getCallAgent().acceptIncoming();
		MainActivity.fromIncommingAct = "2";

		Intent nextActivity = new Intent(this, MainActivity.class);
		// CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already on the stack instead of
		// adding a new one above it.
		nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.startActivity(nextActivity);

	}

	public void onRejectClick(View v) {
		MainActivity.fromIncommingAct = "3";
		SettingsActivity.getAudioControl().stopRinging();
		SipEngine.getInstance().getCallAgent().rejectIncoming();
		SettingsActivity.getAudioControl().stopRinging();
		finish();

	}

}
