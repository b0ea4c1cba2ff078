package com.selsafen.ui2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.ajwaatlk.dialer.app.R;
import com.selsafen.object.UserProfile;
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

	public static boolean enable_mic_vol_boost = false;
	public static boolean enable_spk_vol_boost = false;
	public static double volume_boost = 1;
	public static double spk_volume_boost = 1;

	static AudioControl audioControl = new AudioControl();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	public static AudioControl getAudioControl() {
		return audioControl;
	}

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
		switch (status) {
		case 1000:
			return "Registered";
		case 1001:
			return "Registration Failed";
		case 402:
			return "Low Balance";
		case 403:
			return "Invalid Username/Password";
		case 404:
			return "Not Found";
		case 2001:
			return "Call Started";
		case 2002:
		case 2003:
		case 2004:
			return "Call Ended";
		case 2005:
			return "Call Cancelled";
		case 2006:
			return "Call Timeout";
		case 2007:
			return "Call Refused";
		case 2008:
			return "Connected";
		case 2009:
			return "Ringing...";
		case 2010:
			return "Calling...";
		case 2011:
			return "Incoming Call";
		case 2012:
			return "Connecting...";
		case 2016:
			return "Account Expired";
		case 2017:
			return "Call Limit Exceed";
		case 2018:
			return "Server Reset";
		case 2019:
			return "Request Timeout";
		}
		return null;
	}
}
