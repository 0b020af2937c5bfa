/*
 * Plays a looping outgoing-call ringtone from a bundled raw sound and stops it after 30 seconds or
 * on request. Every start first calls stopRingtone, so at most one player and one pending timeout
 * exist at a time, and stopRingtone releases the player and cancels the timeout together.
 */
package VoIP;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import classes.ChatAPI;
import classes.PreferencesManager;

import com.mitetro.connect.R;

public class voipcalls_RingtoneManager {

    private MediaPlayer mediaPlayer;
    private boolean isPlaying = false;
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;

    public voipcalls_RingtoneManager() {
        timeoutHandler = new Handler(Looper.getMainLooper());
    }

    public void startOutgoingRingtone() {
        stopRingtone();
        try {
            mediaPlayer = MediaPlayer.create(PreferencesManager.getInstance().getContext(), R.raw.callring);

            // MediaPlayer.create returns null when the sound cannot be prepared; the method then
            // ends with isPlaying still false and no timeout scheduled.
            if (mediaPlayer == null) {
                ChatAPI.loga("❌ Failed to create MediaPlayer from raw file");
                return;
            }

            // Настраиваем атрибуты аудио
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            mediaPlayer.setAudioAttributes(attrs);

            mediaPlayer.setLooping(true);
            mediaPlayer.start();
            isPlaying = true;
            ChatAPI.loga("🔊 Outgoing ringtone started from raw file");

            // Таймаут
            timeoutRunnable = () -> {
                if (isPlaying) {
                    ChatAPI.loga("⏰ Ringtone timeout (30 seconds)");
                    stopRingtone();
                }
            };
            timeoutHandler.postDelayed(timeoutRunnable, 30000);

        } catch (Exception e) {
            ChatAPI.loga("❌ Error starting outgoing ringtone: " + e.getMessage());
        }
    }

    public void stopRingtone() {
        if (timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }

        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (Exception e) {
                ChatAPI.loga("⚠️ Error stopping ringtone: " + e.getMessage());
            }
            // Released even when stop threw, and the field nulled so a second stop leaves the
            // player alone.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPlaying = false;
        ChatAPI.loga("🔇 Ringtone stopped");
    }

    public boolean isPlaying() {
        return isPlaying;
    }
}
