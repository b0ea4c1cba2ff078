/*
 * Sets up one call's media: the constructor loads key material, picks an RTP cipher mode from the
 * provisioning text, opens a native RTP session and builds the recorder and player at the codec's
 * sample rate. Incoming payloads go through decodeMedia, which decodes them natively and writes
 * the PCM to the AudioTrack, and subclasses supply startStream and stopStream. The media address
 * and port are static, so the latest instance overwrites them.
 */
package com.selsafen.sip.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.selsafen.sip.codecs.Codec;
import com.selsafen.sip.codecs.Codecs;
import com.selsafen.ui2.SettingsActivity;

import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class GenericAudio {
    public static boolean isMicOn = true;
    public static InetAddress mediaInetAddress;
    public static int mediaPort;
    public AudioControl audioControl;
    // RTP cipher key material (placeholder, 48 values)
    short keyData[] = new short[48];

    public int RTP_CIPHER_ENABLE = 3;
    
    public GenericAudio genericAudio;
    
    final int payloadType = 12;

    public int handle = 0;
    int sequence = 0;
    public AudioRecord audioRecord = null;
    public AudioTrack audioTrack = null;
    Codec codec = null;
    boolean started = false;

    public String mediaIPStr = "";
    public byte VAD_ENABLE = 0;
    AudioManager audioManager = null;
    SharedPreferences preferences = null;

    int frameLength = 960;
    Boolean isActive = true;
    Context context;

    public GenericAudio(Context context, String ipaddr, int port, int localPort, Codecs.Map idCodec) {
        genericAudio = null;
        codec = idCodec.codec;
        RtpPlayer.p(context, keyData);
        // Pick the RTP cipher mode from the provisioning parameters
        if (SettingsActivity.mparam.contains("ccxxxx") || SettingsActivity.mparam.contains("ccstxx"))
            RTP_CIPHER_ENABLE = 3;
        else if (SettingsActivity.mparam.contains("cdxxxx"))
            RTP_CIPHER_ENABLE = 4;
        else
            RTP_CIPHER_ENABLE = 0;
        
        handle = RtpPlayer.y((short) codec.number(), (short) payloadType, (byte) RTP_CIPHER_ENABLE,  VAD_ENABLE, localPort, 0,ipaddr);
        int minBufSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, codec.samp_rate(),
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufSize);
        int minTrackBufSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, codec.samp_rate(), AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minTrackBufSize, AudioTrack.MODE_STREAM);
        // If the host cannot be resolved, mediaInetAddress keeps its earlier value and mediaIPStr
        // stays empty.
        try{
            mediaInetAddress = InetAddress.getByName(ipaddr);
            mediaIPStr = ipaddr;
        }catch(UnknownHostException e){}
        mediaPort = port;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.context = context;
        genericAudio = this;
        audioControl = new AudioControl(audioManager);
    }

    /**
     * Synchronized, so calls on one instance run one at a time; each call allocates a fresh
     * 4048-sample buffer, and exceptions are printed and not passed on.
     */
    public synchronized void decodeMedia(byte [ ] buf , int size) {
        
        try {
            short [ ] lin = new short [ 4048 ] ;
            // codec number in the upper 16 bits, payload size in the lower
            int len = RtpPlayer.M(handle, buf, lin, (codec.number() << 16) | size) ;
            // A zero or negative result writes nothing to the track.
            if ( len > 0 ) {
                if (SettingsActivity.enable_spk_vol_boost) scale(lin, len, SettingsActivity.spk_volume_boost);
                audioTrack.write ( lin , 0 , len ) ;
            }
        } catch (Exception e) {
            System.err.println("------> " + e);
        }
    }

    /** Multiplies the first n samples by factor, clamped to the short range (the volume boosters). */
    public static void scale(short[] lin, int n, double factor) {
        // For example, 20000 at factor 2.0 rounds to 40000 and clamps to 32767, and -20000 at the
        // same factor clamps to -32768.
        for (int i = 0; i < n; i++)
            lin[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(lin[i] * factor)));
    }

    public abstract void startStream();

    public abstract void stopStream();


}
