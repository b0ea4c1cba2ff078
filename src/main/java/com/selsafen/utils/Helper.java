package com.selsafen.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class Helper {

	static final String[] PERMISSIONS = { Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_PHONE_STATE };
	static Random random = new Random();
	static WifiManager.WifiLock wifiLock;

	/** The first address of this device that is not a loopback one, or "" when there is none. */
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					// The first match in interface enumeration order wins. An IPv6 result may
					// carry a scope suffix after '%'.
					if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4)
						return addr.getHostAddress();
				}
			}
		} catch (Exception e) {
		}
		// Reached on any exception as well as when nothing matches.
		return "";
	}

	/** An even port above the well-known and registered ranges. */
	public static int getRandomPortNumber() {
		// generateRandom gives 10000 to 30000, so the port is even and lies from 20000 to 60000.
		return generateRandom(10000, 30000) * 2;
	}

	/** A random number from min to max, both included. */
	public static int generateRandom(int min, int max) {
		// max must not be below min, because nextInt throws on a bound of zero or less.
		return min + random.nextInt(max - min + 1);
	}

	/**
	 * Asks for the contacts, audio and phone-state permissions that are not granted yet (request
	 * code 106) and tells whether all three are granted.
	 */
	public static boolean checkAndRequestPermissions(Context context, Activity activity) {
		List<String> missing = new ArrayList<String>();
		for (String permission : PERMISSIONS) {
			// checkSelfPermission and requestPermissions need API 23 or later.
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				missing.add(permission);
		}
		if (missing.isEmpty())
			return true;
		// The activity's permission-result callback receives request code 106.
		activity.requestPermissions(missing.toArray(new String[0]), 106);
		return false;
	}

	/** Keeps Wi-Fi up during a call. */
	public static void wifiLock(Context context) {
		if (wifiLock == null) {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SipCall");
			// Not reference-counted: repeated calls hold it once, and a single release frees it.
			// It is created once from the application context and shared by every caller.
			wifiLock.setReferenceCounted(false);
		}
		wifiLock.acquire();
	}
}
