/*
 * Exercises sign-in through the host stub. Credentials are typed into StartActivity or
 * StartActivityWrapper and opButton is tapped. The tests then check stored preferences, dialogs,
 * toasts and which activity is on top. Opcode 7001 with user 1001 and secret1 is treated as valid,
 * and 9999 is expected to be refused.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;

import com.selsafen.JobBase;
import com.selsafen.sip.SipEngine;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends JobBase {

	/**
	 * The default shared preferences, where the assertions look for what sign-in stored.
	 */
	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(host.app);
	}

	@Test
	public void loginStoresProvisioningAndOpensDialer() {
		login("7001", "1001", "secret1");
		// Provisioning for opcode 7001 must point both the user host and the outbound proxy at
		// loopback, use port 5070, and store the opcode as opc7001.
		assertEquals("127.0.0.1", prefs().getString("user_host", null));
		assertEquals("5070", prefs().getString("userName_port", null));
		assertEquals("127.0.0.1", prefs().getString("outbound_host", null));
		assertEquals("opc7001", prefs().getString("opcode", null));
		assertEquals("1001", prefs().getString("userName_preference", null));
		assertTrue(prefs().getString(SettingsActivity.PREF_OMS_BALANCE_SETUP, "").contains("swu"));
	}

	@Test
	public void emptyFieldsAskForCredentials() {
		host.launch(StartActivity.class);
		host.click("opButton");
		// With every field empty the app shows an alert dialog rather than a toast, so the latest
		// alert dialog's message is read.
		assertEquals("Please enter credentials !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void unknownOpcodeIsRefused() {
		host.launch(StartActivity.class);
		host.type("opTxt", "9999");
		host.type("username", "1001");
		host.type("password", "secret1");
		host.click("opButton");
		// The refusal arrives asynchronously, so the toast text is polled, and the app must stay
		// on StartActivity.
		assertTrue(host.waitFor(() -> "Invalid opcode!".equals(ShadowToast.getTextOfLatestToast()), 10));
		assertTrue(top() instanceof StartActivity);
	}

	@Test
	public void noNetworkShowsToast() {
		// A null active network makes the device look offline. The toast is checked without
		// waiting because click's step() has already run the looper to rest.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.launch(StartActivity.class);
		host.type("opTxt", "7001");
		host.type("username", "1001");
		host.type("password", "secret1");
		host.click("opButton");
		assertEquals("Please Check your Internet Connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoLoginGoesStraightToDialer() {
		host.launch(StartActivity.class);
		// autologin is ticked before signing in so that the later relaunch can skip the login
		// screen.
		host.click("autologin");
		host.type("opTxt", "7001");
		host.type("username", "1001");
		host.type("password", "secret1");
		host.click("opButton");
		assertTrue(host.waitFor(() -> top() instanceof MainActivity, 10));
		// Halting the agent and engine and shutting the host down finishes every activity and
		// destroys the services. The relaunched StartActivity must then forward to MainActivity on
		// its own.
		SipEngine.registerAgent.halt();
		SipEngine.getInstance().halt();
		host.shutdown();
		host.launch(StartActivity.class);
		assertTrue(top() instanceof MainActivity);
	}

	@Test
	public void wrapperHidesOpcodeAndStoresManifestOne() {
		host.launch(StartActivityWrapper.class);
		// The wrapper hides the opcode field and has already stored opc7001 at launch, so only the
		// username and password are typed.
		assertEquals(View.GONE, host.view("opTxt").getVisibility());
		assertEquals("opc7001", prefs().getString("opcode", null));
		host.type("username", "1001");
		host.type("password", "secret1");
		host.click("opButton");
		assertTrue(host.waitFor(() -> top() instanceof MainActivity, 10));
	}
}
