/*
 * Stand-in for the 360-degree audio player of an SDK that is not published anywhere
 * (jp.co.kyoeieng.audioplayer360). It has only the members that movie/audio/AudioPlayer calls:
 * it plays the movie's audio track with the platform's MediaPlayer and reports start, stop and
 * completion through PlayerCallbacks. The platform player renders no sound field, so the
 * listening direction given to setDirection is not applied.
 */
package jp.co.kyoeieng.audioplayer360;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

public class KyoeiAudioPlayer {

    /**
     * Player events.
     */
    public interface PlayerCallbacks {
        void onCompletion();

        void onAudioPlayerStarted();

        void onAudioPlayerStopped();
    }

    private MediaPlayer player;
    private PlayerCallbacks callbacks;

    /**
     * Makes the platform player.
     * @param context context
     */
    public void create(Context context) {
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (callbacks != null) {
                    callbacks.onCompletion();
                }
            }
        });
    }

    /**
     * @param callbacks receiver of the player's events
     */
    public void setCallbacks(PlayerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Opens the movie and prepares its audio.
     * @param path movie file
     * @return 0 when the movie can be played, -1 when it cannot be opened
     */
    public int setDataSource(String path) {
        try {
            player.setDataSource(path);
            player.prepare();
            return 0;
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            return -1;
        }
    }

    public void start() {
        player.start();
        if (callbacks != null) {
            callbacks.onAudioPlayerStarted();
        }
    }

    /**
     * Stops and goes back to the start; the player stays prepared, so start plays again.
     */
    public void stop() {
        player.pause();
        player.seekTo(0);
        if (callbacks != null) {
            callbacks.onAudioPlayerStopped();
        }
    }

    public void pause() {
        player.pause();
    }

    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    /**
     * The listening direction, in degrees; the platform player has no sound field to turn.
     */
    public void setDirection(float azimuth, float elevation, float roll, float pitch, float yaw) {
    }

    public void reset() {
        player.reset();
    }

    public void release() {
        player.release();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }
}
