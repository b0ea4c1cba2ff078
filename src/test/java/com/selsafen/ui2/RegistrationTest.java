/*
 * Checks registration outcomes using the inherited registered() and login() helpers. Each account
 * and opcode leads to a different expected result: a balance taken from the register answer, a
 * balance message or a header; a 403 that blocks dialing; an expired account; a call limit; a
 * reset; and re-registration, exit and sign-out. dialog() reads the visible alert's message for
 * polling.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import com.selsafen.JobBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RegistrationTest extends JobBase {

	/**
	 * Gives the newest alert dialog's message only while it is showing, else null, so a dismissed
	 * dialog from an earlier step cannot satisfy a waitFor.
	 */
	String dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void registersAndShowsBalanceFromRegisterAnswer() {
		registered("7001", "1001", "secret1");
		waitText("balance", "$ 12.50");
		assertTrue(logged("200 OK"));
	}

	@Test
	public void balanceMessageFillsBalanceWhenRegisterAnswerHasNone() {
		registered("7002", "2001", "secret5");
		waitText("balance", "$ 7.2500");
		assertTrue(logged("burl"));
	}

	@Test
	public void iTelHeaderGivesTotalLimit() {
		registered("7003", "3001", "secret7");
		waitText("balance", "$ 20.00");
	}

	@Test
	public void wrongPasswordShowsStatusAndBlocksCalls() {
		login("7001", "1001", "wrong");
		// After the failed registration, dialing 5 and waiting 1 s must put no INVITE in the log.
		waitText("statusMsg", SettingsActivity.getMsg(403));
		host.click("num_five");
		host.click("phone_dial");
		host.waitSeconds(1);
		assertFalse(logged("INVITE"));
	}

	@Test
	public void expiredAccountSignsOutThroughAdministratorDialog() {
		login("7001", "1002", "secret2");
		assertTrue(host.waitFor(() -> "Please Contact Administrator".equals(dialog()), 10));
		// button1 is the framework's positive dialog button id; Host.view falls back to android
		// ids when the app defines none of that name.
		host.click("button1");
		assertTrue(host.waitFor(() -> top() instanceof StartActivity, 5));
	}

	@Test
	public void limitAccountShowsLimitDialog() {
		login("7001", "1004", "secret4");
		assertTrue(host.waitFor(() -> "Call Limit Exceed!".equals(dialog()), 10));
		// The limit dialog shows over MainActivity without leaving it.
		assertTrue(top() instanceof MainActivity);
	}

	@Test
	public void serverResetReturnsToLogin() {
		login("7001", "1003", "secret3");
		assertTrue(host.waitFor(() -> top() instanceof StartActivity, 10));
	}

	@Test
	public void settingsChangeReregistersWithNewValues() {
		registered("7001", "1001", "secret1");
		host.menu("action_settings");
		assertTrue(top() instanceof SettingsActivity);
		// without an outbound proxy host the REGISTER goes straight to the switch
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("userName_password", "wrong")
				.putString("outbound_host", "").commit();
		// Leaving settings must unregister (expires=0) and register again with the wrong password,
		// which is answered 403.
		host.back();
		waitLog("expires=0");
		waitText("statusMsg", SettingsActivity.getMsg(403));
	}

	@Test
	public void exitUnregistersAndEnds() {
		registered("7001", "1001", "secret1");
		host.back();
		// Back on the dialer asks for confirmation; its positive button must unregister and finish
		// every activity, leaving top() null.
		host.click("button1");
		waitLog("expires=0");
		assertTrue(host.waitFor(() -> top() == null, 5));
	}

	@Test
	public void signOutReturnsToLogin() {
		registered("7001", "1001", "secret1");
		host.menu("action_signout");
		host.click("button1");
		assertTrue(host.waitFor(() -> top() instanceof StartActivity, 5));
		// Sign-out must set user_host to an empty string; the null default would show if the key
		// had been removed instead.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(host.app).getString("user_host", null));
	}
}
