/*
 * Runs UdpAudio under Robolectric against a loopback socket acting as the far end. Setup feeds a
 * microphone that fills every read with samples of 1000, and swaps in an audio track whose write
 * records the first sample played. The mute and boost flags are static fields of GenericAudio and
 * SettingsActivity, shared by all tests in the JVM, so they are set per test and reset after each
 * one. Codec 0 is the only one used.
 */
package com.selsafen.sip.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.selsafen.sip.codecs.Codecs;
import com.selsafen.sip.media.udp.UdpAudio;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.utils.Helper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.zoolu.sdp.SessionDescriptor;

/** The rules a call's audio rests on: the codec chosen, mute and the volume boosters. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	/**
	 * Has a 500 ms receive timeout, so a receive with nothing sent throws SocketTimeoutException.
	 */
	DatagramSocket far;
	UdpAudio audio;
	/**
	 * Holds the first sample of the latest buffer written to the track, not a maximum.
	 */
	int loudestPlayed;

	@Before
	public void microphoneAndFarEnd() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				for (int i = 0; i < sizeInShorts; i++)
					audioData[offsetInShorts + i] = 1000;
				return sizeInShorts;
			}
		});
		far = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		far.setSoTimeout(500);
		GenericAudio.isMicOn = true;
		SettingsActivity.enable_mic_vol_boost = SettingsActivity.enable_spk_vol_boost = false;
		// Sends to the far socket's port from a random local port, with payload type 0 mapped to
		// Codecs.get(0).
		audio = new UdpAudio(RuntimeEnvironment.getApplication(), "127.0.0.1", far.getLocalPort(), Helper.getRandomPortNumber(), new Codecs.Map(0, Codecs.get(0)));
		// Replaced after construction so the overridden write captures what decodeMedia plays.
		audio.audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 1600,
				AudioTrack.MODE_STREAM) {
			@Override
			public int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
				loudestPlayed = audioData[offsetInShorts];
				return sizeInShorts;
			}
		};
	}

	@After
	public void stop() {
		audio.stopStream();
		far.close();
		// Reset because these fields are static and would otherwise carry into later tests.
		GenericAudio.isMicOn = true;
		SettingsActivity.enable_mic_vol_boost = SettingsActivity.enable_spk_vol_boost = false;
	}

	/** The first sample of the next RTP packet the far end gets, decoded. */
	int nextSample() throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		far.receive(packet);
		short[] lin = new short[2048];
		assertTrue(RtpPlayer.M(audio.handle, packet.getData(), lin, packet.getLength()) > 0);
		return lin[0];
	}

	@Test
	public void codecIsTheFirstRemoteFormatOfferedHere() {
		assertArrayEquals(new int[] { 0 }, Codecs.getCodecs());
		String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n";
		// Only codec 0 is enabled, so getCodec takes the first offered payload that is also
		// enabled. In "18 3 0 101" that is 0. With 0 removed nothing matches and null comes back.
		assertEquals(0, Codecs.getCodec(new SessionDescriptor(sdp + "m=audio 4000 RTP/AVP 18 3 0 101\r\n")).number);
		assertNull(Codecs.getCodec(new SessionDescriptor(sdp + "m=audio 4000 RTP/AVP 18 3 101\r\n")));
	}

	@Test
	public void mutedMicrophoneSendsNothing() throws Exception {
		GenericAudio.isMicOn = false;
		// No packet may arrive within the 500 ms timeout; the timeout exception is the passing
		// path.
		audio.startStream();
		try {
			far.receive(new DatagramPacket(new byte[2048], 2048));
			throw new AssertionError("a muted call sent audio");
		} catch (SocketTimeoutException e) {
		}
		// Turning the mic back on mid-stream must resume sending. The tolerance of 100 covers
		// codec rounding around the sample of 1000.
		GenericAudio.isMicOn = true;
		assertTrue(Math.abs(nextSample() - 1000) < 100);
	}

	@Test
	public void boostersScaleSentAndPlayedSamples() throws Exception {
		SettingsActivity.enable_mic_vol_boost = true;
		// volume_boost 2 doubles microphone samples, so 1000 is sent as about 2000.
		SettingsActivity.volume_boost = 2;
		audio.startStream();
		int sent = nextSample();
		assertTrue("sent " + sent, Math.abs(sent - 2000) < 200);

		// A second packet, also carrying boosted samples of about 2000, is fed to decodeMedia to
		// test the speaker side.
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		far.receive(packet);
		SettingsActivity.enable_spk_vol_boost = true;
		// With a speaker boost of 1.5, the decoded 2000 should play as about 3000, within 10 %.
		SettingsActivity.spk_volume_boost = 1.5;
		audio.decodeMedia(packet.getData(), packet.getLength());
		assertTrue("played " + loudestPlayed, Math.abs(loudestPlayed - 3000) < 300);
	}
}
