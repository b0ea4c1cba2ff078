package com.selsafen;

import android.app.Activity;
import android.widget.TextView;

import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.GenericAudio;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.ui2.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.Host;
import stub.softswitch.Softswitch;

/** Each job's test starts the switch stand-in and the app the way the start command does. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobBase {

	protected Softswitch softswitch;
	protected Host host;

	@Before
	public void startHost() {
		// a fresh process: the statics a previous test's app left behind go
		StartActivity.registerBalance = false;
		SettingsActivity.getbalcalled = false;
		SettingsActivity.enable_mic_vol_boost = SettingsActivity.enable_spk_vol_boost = false;
		GenericAudio.isMicOn = true;
		MainActivity.fromIncommingAct = "1";
		// The switch plays the script in stubs/softswitch.txt on local port 5070.
		softswitch = new Softswitch("stubs/softswitch.txt", 5070);
		softswitch.start();
		host = new Host(softswitch);
	}

	@After
	public void stopHost() {
		// Shut down in order: register agent, engine, host, and the switch last, so nothing still
		// running talks to a switch that is gone.
		if (SipEngine.getInstance() != null) {
			if (SipEngine.registerAgent != null)
				SipEngine.registerAgent.halt();
			SipEngine.getInstance().halt();
		}
		host.shutdown();
		softswitch.stop();
		// a call's end sets the status back to idle five seconds later (SipEngine.statusChange):
		// let that pass before the next test's app is up
		if (logged("INVITE"))
			Host.pause(5500);
	}

	/** Logs in from the start screen and waits for the dialer to show its registration. */
	protected MainActivity login(String code, String user, String password) {
		// Goes through StartActivity as a user would. A dialer that never opens fails the test
		// with a dump of the screen.
		host.launch(StartActivity.class);
		host.type("opTxt", code);
		host.type("username", user);
		host.type("password", password);
		host.click("opButton");
		if (!host.waitFor(() -> host.top() instanceof MainActivity, 10))
			throw new AssertionError("dialer did not open: " + host.show(false));
		return (MainActivity) host.top();
	}

	protected MainActivity registered(String code, String user, String password) {
		MainActivity main = login(code, user, password);
		// login only proves the dialer opened; registration is checked on the status line.
		waitText("statusMsg", "Registered");
		return main;
	}

	protected String text(String id) {
		return ((TextView) host.view(id)).getText().toString();
	}

	protected void waitText(String id, String expected) {
		if (!host.waitFor(() -> text(id).equals(expected), 10))
			throw new AssertionError(id + " not '" + expected + "': " + host.show(false));
	}

	protected void waitLog(String part) {
		if (!host.waitFor(() -> logged(part), 10))
			throw new AssertionError("switch never logged '" + part + "': " + softswitch.log());
	}

	/**
	 * A substring match on any log line, so a short part can match more lines than intended.
	 */
	protected boolean logged(String part) {
		for (String line : softswitch.log()) {
			if (line.contains(part))
				return true;
		}
		return false;
	}

	protected Activity top() {
		return host.top();
	}
}
