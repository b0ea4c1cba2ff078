package com.selsafen.sip.media.udp;

import android.content.Context;

import com.selsafen.sip.codecs.Codecs;
import com.selsafen.sip.media.GenericAudio;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.ui2.SettingsActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/** One call's audio over UDP: the microphone is sent as RTP, the packets received are played. */
public class UdpAudio extends GenericAudio {
	int localPort;
	/** Samples in a 20 ms frame. */
	int frameSamples;
	DatagramSocket socket;
	UdpMediaTransport receiver;
	Thread sender;
	volatile boolean running;

	public UdpAudio(Context context, String remoteAddress, int remotePort, int localPort, Codecs.Map codec) {
		super(context, remoteAddress, remotePort, localPort, codec);
		this.localPort = localPort;
		// 20 ms of samples, e.g. 8000 / 50 = 160.
		frameSamples = codec.codec.samp_rate() / 50;
	}

	@Override
	public void startStream() {
		try {
			// If localPort is taken, nothing is started; stopStream then skips the threads and
			// socket but still releases the audio objects.
			socket = new DatagramSocket(localPort);
		} catch (SocketException e) {
			e.printStackTrace();
			return;
		}
		receiver = new UdpMediaTransport(socket, this, localPort);
		receiver.start();
		audioTrack.play();
		audioRecord.startRecording();
		running = true;
		sender = new Thread() {
			public void run() {
				send();
			}
		};
		sender.start();
	}

	/** Reads a frame every 20 ms and, unless muted (isMicOn false), sends it as one RTP packet. */
	void send() {
		short[] lin = new short[frameSamples];
		// A 12-byte RTP header plus one byte per sample: 172 bytes for 160 samples.
		byte[] buf = new byte[12 + frameSamples];
		long next = System.nanoTime();
		try {
			while (running) {
				int n = audioRecord.read(lin, 0, frameSamples);
				if (n > 0 && isMicOn) {
					if (SettingsActivity.enable_mic_vol_boost) scale(lin, n, SettingsActivity.volume_boost);
					int len = RtpPlayer.m(handle, lin, 0, buf, n, 0, 0);
					if (len > 0) socket.send(new DatagramPacket(buf, len, mediaInetAddress, mediaPort));
				}
				// AudioRecord.read may return at once, so the frame clock paces the sender.
				next += 20000000L;
				long wait = next - System.nanoTime();
				// When the loop runs late there is no sleep, so frames go out back to back until
				// the clock catches up.
				if (wait > 0) Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
			}
		} catch (Exception e) {
			// the socket was closed or the thread interrupted by stopStream
		}
	}

	@Override
	public void stopStream() {
		// Stop the sender before closing the socket, close the socket to end the receiver's
		// blocking receive, and release the audio objects only after both threads have ended.
		running = false;
		try {
			if (sender != null) {
				sender.interrupt();
				sender.join();
			}
			if (socket != null) socket.close();
			if (receiver != null) receiver.join();
		} catch (InterruptedException e) {
		}
		audioRecord.stop();
		audioRecord.release();
		audioTrack.stop();
		audioTrack.release();
		RtpPlayer.c(handle);
	}
}
