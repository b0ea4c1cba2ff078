/*
 * Keeps process-wide static state that other code reads directly: preference keys, balance and
 * provisioning flags, and the microphone and speaker boost settings. UdpAudio, for one, checks
 * enable_mic_vol_boost and volume_boost on every frame it sends. getUserProfile builds the account
 * from the default SharedPreferences each time it is called, and getMsg maps IStatusCommand codes
 * to status-line text. The activity itself only inflates R.xml.preferences.
 */
package com.selsafen.ui2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.ajwaatlk.dialer.app.R;
import com.selsafen.object.UserProfile;
import com.selsafen.sip.IStatusCommand;
import com.selsafen.sip.media.AudioControl;

import java.util.ArrayList;

/**
 * The account settings screen, and the settings and status texts the whole app shares.
 */
public class SettingsActivity extends PreferenceActivity {

	public static final String MAIN_ACTIVITY_BRECEIVER = "com.ajwaatlk.dialer.app.MAIN_ACTIVITY_BRECEIVER";
	/** Put in front of the opcode the user types. */
	public static final String PREFIX = "opc";
	public static boolean LOG = false;

	public static String Enable_mic_Vol_Booster = "enable_mic_vol_booster";
	public static String Enable_spk_Vol_Booster = "enable_spk_vol_booster";
	public static String MIC_VOLUME = "mic_volume";
	public static String SPK_VOLUME = "spk_volume";
	public static String PREF_OMS_BALANCE_SETUP = "oms_balance_setup";
	public static String BALANCEURL = "balance_url";
	/**
	 * These keys alias StartActivity's, so both screens read and write the same preference
	 * entries.
	 */
	public static String OPCODE = StartActivity.OPCODE;
	public static String PREF_DISP_NAME = StartActivity.PREF_DISP_NAME;
	public static String PREF_USERNAME = StartActivity.PREF_USERNAME;
	public static String PREF_PASSWORD = StartActivity.PREF_PASSWORD;
	public static String PREF_HOST = StartActivity.PREF_HOST;

	/** Provisioning servers as "host:port", from the manifest's meta-data "ips". */
	public static ArrayList<String> fetchIPSList = new ArrayList<String>();
	public static String fetch_opcode;
	public static boolean fromMain = false;
	public static String mparam = "";
	public static Intent service;
	public static boolean getbalcalled = false;

	/**
	 * Both flags are plain statics, so a change here takes effect on the next frame the audio code
	 * handles, with no restart.
	 */
	public static boolean enable_mic_vol_boost = false;
	public static boolean enable_spk_vol_boost = false;
	/**
	 * A factor of 1 leaves samples unchanged; UdpAudio passes volume_boost to scale only while
	 * enable_mic_vol_boost is true.
	 */
	public static double volume_boost = 1;
	public static double spk_volume_boost = 1;

	/**
	 * One AudioControl serves the whole process, and getAudioControl returns it.
	 */
	static AudioControl audioControl = new AudioControl();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	public static AudioControl getAudioControl() {
		return audioControl;
	}

	/**
	 * Each field is read fresh from preferences. A missing string reads as "" and a missing port
	 * as "5060", but Integer.parseInt throws NumberFormatException if a stored port text is not a
	 * decimal number. The realm that UserProfile reports is the host read here.
	 */
	public static UserProfile getUserProfile(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return new UserProfile(prefs.getString(PREF_USERNAME, ""), prefs.getString(PREF_PASSWORD, ""),
				prefs.getString(PREF_DISP_NAME, ""), prefs.getString(PREF_HOST, ""),
				Integer.parseInt(prefs.getString(StartActivity.PREF_PORT, "5060")), prefs.getString(OPCODE, ""),
				prefs.getString(StartActivity.OUTBOUND_HOST, ""),
				Integer.parseInt(prefs.getString(StartActivity.OUTBOUND_PORT, "5060")));
	}

	/** The status line's text for an IStatusCommand code; null leaves the line as it is. */
	public static String getMsg(int status) {
		// Each code maps to exactly one text; a code not listed falls through to the final null.
		switch (status) {
		case IStatusCommand.REGISTER_SUCCESS:
			return "Registered";
		case IStatusCommand.REGISTER_FAIL:
			return "Registration Failed";
		case IStatusCommand.lowbalance:
			return "Low Balance";
		case IStatusCommand.FORBIDDEN:
			return "Invalid Username/Password";
		case IStatusCommand.NotFound:
			return "Not Found";
		case IStatusCommand.callStarted:
			return "Call Started";
		case IStatusCommand.callEnd:
		// callEnd, CallClosed and CallBye all show the same "Call Ended".
		case IStatusCommand.CallClosed:
		case IStatusCommand.CallBye:
			return "Call Ended";
		case IStatusCommand.Cancel:
			return "Call Cancelled";
		case IStatusCommand.Timeout:
			return "Call Timeout";
		case IStatusCommand.CallRefused:
			return "Call Refused";
		case IStatusCommand.CallAccepted:
			return "Connected";
		case IStatusCommand.CallRinging:
			return "Ringing...";
		case IStatusCommand.Invite:
			return "Calling...";
		case IStatusCommand.CallIncoming:
			return "Incoming Call";
		case IStatusCommand.CallProgress:
			return "Connecting...";
		case IStatusCommand.Expired:
			return "Account Expired";
		case IStatusCommand.LimitExceed:
			return "Call Limit Exceed";
		case IStatusCommand.ServerReset:
			return "Server Reset";
		case IStatusCommand.RequestTimeout:
			return "Request Timeout";
		}
		return null;
	}
}
