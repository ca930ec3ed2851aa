/*
 * Plays the default ringtone, the default notification sound or a looping bundled dialing tone
 * through one MediaPlayer field, together with vibration. Only one sound plays at a time, because
 * each play method returns early while mediaPlayer is set. stop releases the player and cancels
 * vibration, so it must be called before another sound can start.
 */
package com.dalroren.sdk;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import com.dalroren.R;

/**
 * Utility class used to ring, play dial tone or play notification
 */
public final class Ringer {
    private static final String TAG = "Ringer";

    private Context context;
    private Vibrator vib;

    /**
     * Off and on times in ms, starting with off: start at once, buzz 200, pause 500, buzz 200,
     * pause 1000.
     */
    private long vibrateRingingPattern[] = {
            0,
            200,
            500,
            200,
            1000
    };

    private MediaPlayer mediaPlayer;

    public Ringer(Context context) {
        this.context = context;
        this.vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void playRinging() {
        playSoundOnRingStream(getRingtoneUri());
        // Repeat index 0 restarts the pattern from the beginning until stop calls vib.cancel.
        vib.vibrate(vibrateRingingPattern, 0);
    }

    public void playNotification() {
        playSoundOnRingStream(getNotificationUri());
        vib.vibrate(100);
    }

    public void stop() {
        if (mediaPlayer != null) {
            Log.v(TAG, "Stopping sound");
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        vib.cancel();
    }

    private void playSoundOnRingStream(Uri uri) {
        if (mediaPlayer != null) return;

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(context, uri);

            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // When the ring volume is 0, the player is kept but never started, so the ring is
            // silent. Later play calls stay no-ops until stop releases it.
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mediaPlayer.prepare();
                mediaPlayer.start();

                Log.v(TAG, "Starting sound");
            }
        }
        catch (Exception ex) {
            // On failure the unstarted player stays in mediaPlayer, so stop is still needed to
            // release it.
            Log.e(TAG, "Starting sound ex" + ex);
            ex.printStackTrace();
        }
    }


    public void playDialing() {
        Log.v(TAG, "playDialing mediaPlayer=" + mediaPlayer);
        if (mediaPlayer != null) return;

        int resId = R.raw.dialing;

        // MediaPlayer.create returns a player that is already prepared, or null on failure. On
        // null nothing plays, and the next call tries again.
        mediaPlayer = MediaPlayer.create(context, resId);
        Log.v(TAG, "playDialing2 mediaPlayer=" + mediaPlayer + " resId=" + resId);
        if (mediaPlayer == null) return;

        try {
            mediaPlayer.setLooping(true);
            mediaPlayer.start();

            Log.v(TAG, "Starting dialing sound");
        }
        catch (Exception ex) {
            Log.e(TAG, "Starting dialing sound ex" + ex);
            ex.printStackTrace();
        }
    }

    private Uri getRingtoneUri() {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // Falls back to the notification sound when no default ringtone is set; the result can
        // still be null.
        if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        return uri;
    }

    private Uri getNotificationUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }
}
