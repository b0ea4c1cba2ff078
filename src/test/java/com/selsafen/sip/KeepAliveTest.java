/*
 * Checks that KeepAliveSip sends repeated whitespace-only datagrams to a SipProvider's outbound
 * proxy, here a loopback UDP socket, and that its thread ends soon after halt().
 */
package com.selsafen.sip;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import com.selsafen.sip.net.KeepAliveSip;
import com.selsafen.utils.Helper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.provider.SipProvider;

public class KeepAliveTest {

	@Test
	public void sendsCrlfToOutboundProxyUntilHalted() throws Exception {
		// Port 0 lets the OS pick a free loopback port, which is then set as the provider's
		// outbound proxy.
		try (DatagramSocket proxy = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			SipProvider provider = new SipProvider("127.0.0.1", Helper.getRandomPortNumber());
			provider.setOutboundProxy(new SipURL("127.0.0.1", proxy.getLocalPort()));
			KeepAliveSip keepAlive = new KeepAliveSip(provider, 50);
			// Each receive throws SocketTimeoutException after 2 s, failing the test if the
			// keep-alives stall.
			proxy.setSoTimeout(2000);
			for (int i = 0; i < 3; i++) {
				DatagramPacket packet = new DatagramPacket(new byte[64], 64);
				proxy.receive(packet);
				assertTrue(packet.getLength() > 0 && new String(packet.getData(), 0, packet.getLength()).trim().isEmpty());
			}
			keepAlive.halt();
			// join waits at most 1 s, and the isAlive check below proves halt() stopped the thread
			// within that time.
			keepAlive.join(1000);
			provider.halt();
			assertFalse(keepAlive.isAlive());
		}
	}
}
