package com.galvitro.view.trimmovie;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galvitro.R;
import com.galvitro.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Movie player with the range specified.
 */
public class MovieRangePlayer extends FrameLayout {

    private static final Logger LOG = new Logger(MovieRangePlayer.class.getSimpleName());

    private MediaPlayer player;
    private MovieRangePlayerButton button;
    private boolean isPlaying;

    private int beginning;
    private int end;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private OnStateChangeListener onStateChangeListener;
    private OnCurrentPositionUpdateListener onCurrentPositionUpdateListener;


    public MovieRangePlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout must provide play_button, pause_button and gl_surface_view.
        LayoutInflater.from(context).inflate(R.layout.movie_range_player, this);

        button = new MovieRangePlayerButton(this, findViewById(R.id.play_button),
                findViewById(R.id.pause_button));

        EquirectangularMovieGLSurfaceView surfaceView = getEquirectangularMovieGLSurfaceView();
        surfaceView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // mp is the renderer's player. Every method except the setters uses it, so they
                // must not run before this callback.
                player = mp;
                initPlayer();
                // Overwrites any end set through setEnd before preparation. The end becomes the
                // full duration.
                end = player.getDuration();
                button.setOnPlayClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        start();
                    }
                });
                button.setOnPauseClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pause();
                    }
                });

                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        ViewGroup.LayoutParams lp = getEquirectangularMovieGLSurfaceView().getLayoutParams();
        // Height is half the screen width, giving a 2:1 equirectangular frame. For example, 1080
        // px wide gives 540 px.
        lp.height = getResources().getDisplayMetrics().widthPixels / 2;
        getEquirectangularMovieGLSurfaceView().setLayoutParams(lp);
    }

    /**
     * Indicate whether the player is being played.
     * @return Currently being played : true
     */
	public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Set the video source file to the player.
     * @param file the video source file
     * @throws IOException I/O error occurs during reading the file.
     */
    public void setDataSource(File file) throws IOException {
        getEquirectangularMovieGLSurfaceView().setDataSource(file);
    }

    /**
     * Set the beginning position of the video.
     * @param beginning the beginning position of the video [msec].
     */
    public void setBeginning(int beginning) {
        this.beginning = beginning;
    }

    /**
     * Set the end position to the player.
     * @param end the end position of the video [msec].
     */
    public void setEnd(int end) {
        this.end = end;
    }

    /**
     * Set the prepared listener
     * @param l the prepared listener
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    /**
     * Set the state change listener
     * @param l the state change listener
     */
    public void setOnStateChangeListener(OnStateChangeListener l) {
        onStateChangeListener = l;
    }

    /**
     * Set the current position update listener
     * @param l the current position update listener
     */
    public void setOnCurrentPositionUpdateListener(OnCurrentPositionUpdateListener l) {
        onCurrentPositionUpdateListener = l;
    }

    /**
     * Seek the player to the specified position.
     * If it is playing it will be paused.
     * @param msec the offset in milliseconds from the start to seek to
     */
    public void seekTo(int msec) {
        // Pausing first stops the watcher thread, which exits once the player is no longer
        // playing.
        pause();

        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // One-shot listener: it is cleared on first completion, so it reports only this
                // seek.
                player.setOnSeekCompleteListener(null);
                if (onCurrentPositionUpdateListener != null) {
                    onCurrentPositionUpdateListener
                            .onCurrentPositionUpdate(player.getCurrentPosition());
                }
            }
        });
        player.seekTo(msec);
    }

    /**
     * Get the actual video duration
     * @return the actual video duration in milliseconds
     */
    public int getDuration() {
        return player.getDuration();
    }

    /**
     * Pause the player.
     * Does nothing if it is not playing.
     */
    public void pause() {
        if (isPlaying) {
            // Muted while paused. startNow restores the volume.
            player.setVolume(0, 0);
            player.pause();
            isPlaying = false;
            button.pause();

            if (onStateChangeListener != null) {
                onStateChangeListener.onStateChange(State.PAUSE);
            }
        }
    }

    /**
     * Stop the player.
     * Pauses playback and resets the movie player.
     */
    public void stop() {
        pause();
        getEquirectangularMovieGLSurfaceView().reset();
    }

    /**
     * Resume the player.
     * Prepares the movie player again after it was stopped.
     * @throws IOException if the video source can't be read
     */
    public void resume() throws IOException {
        getEquirectangularMovieGLSurfaceView().resume();
    }

    /**
     * Start playing the player.
     * Does nothing if it is already playing.
     * If the current position is outside the range, it seeks to the beginning first.
     */
    private void start() {
        if (!isPlaying) {
            isPlaying = true;
            button.play();
            // A Handler created here is bound to the calling thread's looper. The watcher posts
            // pause() back to this thread.
            final Handler handler = new Handler();

            // In range means beginning <= position < end. For example, with beginning 2000 and end
            // 5000, position 4999 plays on, while 5000 seeks back to 2000 first.
            if (beginning <= player.getCurrentPosition() && player.getCurrentPosition() < end) {
                startNow(handler);
            } else {
                // Playback starts when the seek completes or after one second, whichever comes
                // first. The await result is ignored, so a slow seek still starts on timeout.
                final CountDownLatch latch = new CountDownLatch(1);
                player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        latch.countDown();
                    }
                });
                player.seekTo(beginning);
                Executors.defaultThreadFactory().newThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            latch.await(1, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            LOG.e("Interrupted.", e);
                        }

                        // Skips starting if pause() ran during the wait.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isPlaying) {
                                    startNow(handler);
                                    player.setOnSeekCompleteListener(null);
                                }
                            }
                        });
                    }
                }).start();
            }

        }
    }

    /**
     * Play the player.
     */
    private void startNow(Handler handler) {
        player.setVolume(1, 1);
        player.start();
        if (onCurrentPositionUpdateListener != null) {
            onCurrentPositionUpdateListener
                    .onCurrentPositionUpdate(player.getCurrentPosition());
        }

        if (onStateChangeListener != null) {
            onStateChangeListener.onStateChange(State.PLAY);
        }
        startWatcher(handler);
    }

    /**
     * Start watching the playback position.
     * @param h handler used to pause the player on its thread
     */
    private void startWatcher(final Handler h) {
        Executors.defaultThreadFactory().newThread(new Runnable() {
            @Override
            public void run() {
                // The skip back to beginning happens at most once per watcher run.
                boolean skipped = false;
                while (true) {
                    int current = player.getCurrentPosition();

                    if (onCurrentPositionUpdateListener != null) {
                        onCurrentPositionUpdateListener.onCurrentPositionUpdate(current);
                    }

                    // Stops when playback ended by itself or reached end. pause() is posted to the
                    // handler's thread, where it updates the buttons and listeners.
                    if (!player.isPlaying() || end <= current) {
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                pause();
                            }
                        });
                        break;
                    } else if (!skipped && isLessThanBeginning(current)) {
                        skipped = true;
                        try {
                            skipToBeginning();
                        } catch (InterruptedException e) {
                            LOG.e("Interrupted.", e);
                            break;
                        }
                    }

                    try {
                        // Polls every 10 ms, so position updates and the end check happen at about
                        // that interval.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        LOG.e("Interrupted.", e);
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Check whether the position is less than half of the beginning position.
     * @param current current position
     * @return less : true
     */
    private boolean isLessThanBeginning(int current) {
        // The threshold is half of beginning, not beginning itself. For example, with beginning
        // 3000, position 1400 triggers the skip and 2000 does not. With beginning 0 or 1 it is
        // never true.
        return current < beginning / 2;
    }

    /**
     * Seek the player to the beginning position and wait up to one second for it.
     * @throws InterruptedException Skip processing interruption occur.
     */
    private void skipToBeginning() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                player.setOnSeekCompleteListener(null);
                latch.countDown();
            }
        });
        player.seekTo(beginning);
        // Waits at most one second and carries on even if the seek has not completed.
        latch.await(1, TimeUnit.SECONDS);

        if (onCurrentPositionUpdateListener != null) {
            onCurrentPositionUpdateListener.onCurrentPositionUpdate(player.getCurrentPosition());
        }
    }

    /**
     * Initiate the player.
     * Starts and pauses it once muted, then seeks to the beginning position.
     */
    private void initPlayer() {
        // Muted so the brief start and pause make no sound. The volume is restored after the seek
        // to beginning is issued.
        player.setVolume(0, 0);
        player.start();
        player.pause();
        player.seekTo(beginning);
        player.setVolume(1, 1);
    }

    /**
     * Find the EquirectangularMovieGLSurfaceView.
     * @return EquirectangularMovieGLSurfaceView
     */
    private EquirectangularMovieGLSurfaceView getEquirectangularMovieGLSurfaceView() {
        return (EquirectangularMovieGLSurfaceView) findViewById(R.id.gl_surface_view);
    }

    /**
     * State of the MovieRangePlayer
     */
    public enum State {

        PAUSE,

        PLAY
    }

    /**
     * Listener for receiving a notification when the state of the MovieRangePlayer is changed.
     */
    public interface OnStateChangeListener {

        /**
         * It is called when the state of the player is changed.
         * @param state MovieRangePlayer state
         */
        void onStateChange(State state);

    }

    /**
     * Listener for receiving a notification when the current position of the movie is changed.
     */
    public interface OnCurrentPositionUpdateListener {

        /**
         * It is called when the current position of the movie is changed.
         * @param currentPosition current position
         */
        void onCurrentPositionUpdate(int currentPosition);

    }

}
