/*
 * Controls Android audio for calls: static methods save the mode, ringer mode and speakerphone
 * state, switch to communication mode and later restore them, while instances play and stop the
 * default ringtone through a MediaPlayer. The static audioManager is set only by backupAudioState,
 * so that must run before setCallMode or restoreAudioState. Tones, notification sounds and the
 * ringtone use the shared MainActivity context.
 */
package com.selsafen.sip.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.provider.Settings;

import com.selsafen.ui2.MainActivity;

public class AudioControl {
    static boolean savedSpeakerOn;
    static int savedMode;
    static int savedRingerMode;
    AudioManager manager;
    MediaPlayer ringtonePlayer;
    /**
     * Assigned only in backupAudioState and null until that runs.
     */
    static AudioManager audioManager;
    static ToneGenerator toneGenerator;
    public static void backupAudioState() {
        audioManager = (AudioManager) MainActivity.mContext.getSystemService(Context.AUDIO_SERVICE);
        savedMode = audioManager.getMode();
        savedRingerMode = audioManager.getRingerMode();
        savedSpeakerOn = audioManager.isSpeakerphoneOn();
    }

    public AudioControl(){
        ringtonePlayer = null;
        manager = null;
    }
    /**
     * setAudioMode needs this constructor, because the no-argument one leaves manager null.
     */
    public AudioControl(AudioManager manager) {
        ringtonePlayer = null;
        this.manager = manager;
    }

    /**
     * Creates the ToneGenerator once, on the music stream at full volume, and reuses it on later
     * calls.
     */
    public static void calleeRingingStart() {
        if(toneGenerator == null)
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    }
    
    /**
     * Matches the manufacturer case-insensitively as a substring, and any exception gives false.
     */
    public static boolean isSamsung() {
        try{
            if (android.os.Build.MANUFACTURER.toLowerCase().indexOf("samsung") != -1)
                return true;
        }catch(Exception e){}
        return false;
    }
    
    public static void playNotify() {
        try{
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(MainActivity.mContext, notification);
            ringtone.play();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public static void restoreAudioState() {
        // The speakerphone is switched off whatever state backupAudioState saved.
        if (savedSpeakerOn)
            savedSpeakerOn = false;
        audioManager.setSpeakerphoneOn(savedSpeakerOn);
        audioManager.setMode(savedMode);
        audioManager.setRingerMode(savedRingerMode);
        // Bluetooth SCO is turned off only when an A2DP or SCO route is active, and failures are
        // ignored.
        if (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()) {
	        try{
	            audioManager.setBluetoothScoOn(false);
	            audioManager.stopBluetoothSco();
	        } catch(Exception e){}
        }
        
    }
    
    public static void setCallMode() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void setAudioMode() {
        manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void startRinging() {
        try {
            // A new player is created on each call; if create returns null, the start call throws
            // and the exception is printed here.
            ringtonePlayer = MediaPlayer.create(MainActivity.mContext, Settings.System.DEFAULT_RINGTONE_URI);
            ringtonePlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }

    public void stopRinging() {
        // Stops playback and releases the player; the next startRinging creates a new one.
        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
    }
}
