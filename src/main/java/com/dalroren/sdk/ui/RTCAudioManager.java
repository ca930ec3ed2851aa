/*
 * On init, saves the audio mode, speakerphone and microphone-mute settings, then switches to
 * in-communication mode with the speakerphone on and the microphone unmuted; close puts the saved
 * values back. The initialized flag makes both calls idempotent: a second init does not overwrite
 * the saved values with call settings, and close before init changes nothing. Each init or close
 * that does act runs the optional onStateChange callback.
 */
package com.dalroren.sdk.ui;

import android.content.Context;
import android.media.AudioManager;

/**
 * Puts the device's audio in communication mode for a call and restores it afterwards.
 */
public class RTCAudioManager {
    private final AudioManager audioManager;
    /**
     * This may be null; stateChanged checks before running it.
     */
    private final Runnable onStateChange;
    private boolean initialized;
    private int savedAudioMode;
    private boolean savedSpeakerphone;
    private boolean savedMicrophoneMute;

    public static RTCAudioManager create(Context context, Runnable onStateChange) {
        return new RTCAudioManager(context, onStateChange);
    }

    private RTCAudioManager(Context context, Runnable onStateChange) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.onStateChange = onStateChange;
    }

    public void init() {
        if (initialized) {
            return;
        }
        savedAudioMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
        audioManager.setMicrophoneMute(false);
        initialized = true;
        stateChanged();
    }

    public void close() {
        if (!initialized) {
            return;
        }
        audioManager.setMode(savedAudioMode);
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        initialized = false;
        stateChanged();
    }

    /**
     * Only the live setting changes, so close still restores the mute state saved before the call.
     */
    public void setMicrophoneMute(boolean on) {
        audioManager.setMicrophoneMute(on);
    }

    private void stateChanged() {
        if (onStateChange != null) {
            onStateChange.run();
        }
    }
}
