/*
 * A thread that calls the subclass's sendToken, then sleeps delayTime milliseconds, and repeats
 * until halt sets stopped.
 */
package com.selsafen.sip.net;

/** Sends a keep-alive token every delayTime milliseconds until halted. */
public abstract class KeepAliveUdp extends Thread {

	protected long delayTime;
	protected volatile boolean stopped = false;

	public KeepAliveUdp(long delay) {
		delayTime = delay;
	}

	public abstract void sendToken();

	@Override
	public void run() {
		while (!stopped) {
			sendToken();
			try {
				Thread.sleep(delayTime);
			} catch (InterruptedException e) {
			}
		}
	}

	public void halt() {
		stopped = true;
		// The interrupt wakes the sleep at once, so the loop sees stopped without waiting out
		// delayTime.
		interrupt();
	}
}
