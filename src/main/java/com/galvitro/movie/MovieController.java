/*
 * Drives the on-screen playback controls for a movie player that the hosting activity supplies:
 * play and pause buttons, a seek bar, a repeat toggle and position and duration labels. The host
 * must implement Holder. onCreate fetches the player and preferences, and onCreateView binds the
 * views and calls initPanel, which wires the widgets to the player and registers the player's
 * completion, seek and prepared callbacks. Those callbacks keep the seek bar and labels in step,
 * with visual changes posted to the UI thread. The repeat setting is stored in shared preferences,
 * and a looping movie that ends is rebuilt, rewound and restarted from a background task.
 */
package com.galvitro.movie;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galvitro.MovieSphereViewActivity;
import com.galvitro.R;
import com.galvitro.eventlistener.OnMovieErrorListener;
import com.galvitro.lib.rexif.Mpeg4ReadException;
import com.galvitro.sphere.SplitPattern;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.Logger;
import com.galvitro.view.sphere.MovieControllerAnimator;

import java.io.IOException;

/**
 * Implements Runnable so a caller can schedule run(), which refreshes the shown position from the
 * player.
 */
public class MovieController extends Fragment implements Runnable {
    /**
     * Argument keys read in onCreateView; the fragment needs an arguments Bundle before its view
     * is created, and a missing key reads as false.
     */
    public static final String VR_VIEW_ON = "VR_VIEW_ON";
    public static final String HEAD_TRACKING_ENABLED = "HEAD_TRACKING_ENABLED";
    private static final Logger LOG = new Logger("MovieController");
    private LinearLayout panel;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar positionSeeker;
    private ToggleButton repeatButton;
    private TextView positionText;
    private TextView durationText;
    private ImageButton btnBottomVR;
    /**
     * Null when the host supplies no player; then onCreateView returns no view and play() only
     * records autoPlay.
     */
    private ThetaMoviePlayer movie;
    private RestartEnforcer restartEnforcer;

    private Animator animation;

    private SharedPreferences prefs;

    private OnMovieErrorListener errorListener;

    /**
     * Needed by the framework to re-create the fragment; errorListener stays unset here.
     */
    public MovieController() {
    }

    public MovieController(OnMovieErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public View getControllerPanel() {
        return panel;
    }

    private ImageButton resetSightButton;

    /**
     * Set by play() while the player is still null, so that onCreate starts playback once the
     * player is fetched.
     */
    private boolean autoPlay = false;
    /**
     * True after a non-looping finish, so updatePanel stops overwriting the end position; play()
     * and a seek drag clear it.
     */
    private boolean completed = false;
    private boolean seeking = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the fragment and its fields across activity re-creation, so onCreate is not
        // repeated on a configuration change.
        setRetainInstance(true);

        // getHolder casts the activity, so the host must implement Holder.
        movie = getHolder().getMoviePlayer();
        restartEnforcer = new RestartEnforcer(movie);
        prefs = getActivity().getSharedPreferences("RICOH_THETA", Activity.MODE_PRIVATE);

        if (autoPlay) {
            try {
                play();
            } catch (IOException | Mpeg4ReadException e) {
                errorListener.onException(e);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle data = this.getArguments();
        boolean headTrackingEnabled = data.getBoolean(HEAD_TRACKING_ENABLED);
        boolean isVrModeOn = data.getBoolean(VR_VIEW_ON);

        View view = inflater.inflate(R.layout.fragment_movie_controller_view, container, false);
        this.panel = (LinearLayout) view.findViewById(R.id.layout_movie_controller_area);
        this.playButton = findImageButton(view, R.id.movie_play);
        this.pauseButton = findImageButton(view, R.id.movie_pause);
        this.positionSeeker = (SeekBar) view.findViewById(R.id.movie_seek);
        this.repeatButton = (ToggleButton) view.findViewById(R.id.movie_repeat);
        this.positionText = (TextView) view.findViewById(R.id.movie_position);
        this.durationText = (TextView) view.findViewById(R.id.movie_duration);

        // The reset-sight button is bound only when the host gives a listener; otherwise the field
        // stays unassigned.
        View.OnClickListener onClickResetSightButtonListener = getHolder().getResetSightButtonListener();
        if (onClickResetSightButtonListener != null) {
            this.resetSightButton = findImageButton(view, R.id.movie_reset_site);
            this.resetSightButton.setOnClickListener(onClickResetSightButtonListener);
            if (isVrModeOn){
                this.resetSightButton.setEnabled(false);
            }
        }

        // Repeating defaults to true when the key has never been saved.
        boolean isRepeating = prefs.getBoolean("SHARED_PREFERENCE_KEY_MOVIE_REPEATING", true);
        // With no player the fragment shows no view at all.
        if (movie == null) {
            view = null;
        } else {
            movie.setLooping(isRepeating);
            repeatButton.setChecked(isRepeating);
            btnBottomVR = (ImageButton) view.findViewById(R.id.movie_vr_view);
            if(headTrackingEnabled){
                btnBottomVR.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click handler requires the host to be a MovieSphereViewActivity.
                        MovieSphereViewActivity movieSphereViewActivity = (MovieSphereViewActivity) getActivity();
                        movieSphereViewActivity.callChangeViewDialog();
                    }
                });
            }
            else{
                btnBottomVR.setVisibility(View.GONE);
            }

            initPanel();
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!getHolder().isMovieControllerVisibleInitially()) {
            // INVISIBLE rather than GONE keeps the panel laid out, so getHeight in setBottomY
            // stays meaningful.
            panel.setVisibility(View.INVISIBLE);
        }
    }

    public void rebuildMovie() throws IOException, Mpeg4ReadException {
        movie.rebuild();
    }

    /**
     * Rebuilds the player and then reruns initPanel so the duration, position, buttons and
     * listeners match the rebuilt player.
     */
    public void onRestart() throws IOException, Mpeg4ReadException {
        if (movie != null) {
            movie.rebuild();
            initPanel();
        }
    }

    /**
     * Places the panel's bottom edge at the given y; with bottom 1800 and a height of 200, the
     * panel's top goes to 1600.
     */
    public void setBottomY(int bottom) {
        if (panel != null) {
            panel.setY(bottom - panel.getHeight());
        }
    }

    public void show() {
        // A running animation is cancelled first so a show and a hide never act on the panel
        // together.
        if (isAnimating()) {
            animation.cancel();
        }
        animation = MovieControllerAnimator.show(panel);
    }

    public void hide() {
        if (isAnimating()) {
            animation.cancel();
        }
        animation = MovieControllerAnimator.hide(panel);
    }


    /**
     * The reset-sight button is enabled only in FullScreen and TwoPane; any other pattern disables
     * it.
     */
    public void changeViewMode(SplitPattern splitPattern) {
        if(splitPattern.equals(SplitPattern.FullScreen) ||
                splitPattern.equals(SplitPattern.TwoPane) ) {
            this.resetSightButton.setEnabled(true);
        } else {
            this.resetSightButton.setEnabled(false);
        }
    }

    /**
     * Does nothing while the player is unprepared; the prepared callback set in initPanel calls
     * play() once it is ready.
     */
    public void play(int startPosition) throws IOException, Mpeg4ReadException {
        if (movie != null) {
            if (movie.isPrepared()) {
                enablePauseButton();
                // Clearing completed lets updatePanel move the seek bar again.
                completed = false;
                movie.start(startPosition);
            }
        } else {
            autoPlay = true;
        }
    }

    public void play() throws IOException, Mpeg4ReadException {
        if (movie != null) {
            if (movie.isPrepared()) {
                enablePauseButton();
                completed = false;
                movie.start();
            }
        } else {
            autoPlay = true;
        }

    }

    public void pause() {
        if (movie.isPrepared()) {
            enablePlayButton();
            movie.pause();
        }
    }

    public void releaseMovie() {
        this.movie.release();
    }

    /**
     * While completed is set, the end position written by the completion callback is kept.
     */
    public void updatePanel() {
        if (!completed) {
            setPositionSeekerPos(movie.getCurrentPosition());
        }
    }

    @Override
    public void run() {
        updatePanel();
    }

    private static ImageButton findImageButton(View parent, int id) {
        return (ImageButton) parent.findViewById(id);
    }

    /**
     * Called from onCreateView and onRestart; it syncs the widgets with the player's current state
     * and registers every listener, replacing earlier ones.
     */
    private void initPanel() {
        setDuration(movie.getDuration());
        setPositionSeekerPos(movie.getCurrentPosition());

        if (movie.isPlaying()) {
            enablePauseButton();
        } else {
            enablePlayButton();
        }

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    play();
                } catch (IOException | Mpeg4ReadException e) {
                    errorListener.onException(e);
                }
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
                // Reports seconds played with a floor of one: 12345 ms gives 12, while 500 or 1000
                // ms gives 1.
                GoogleAnalyticsTracking.track(getActivity().getApplicationContext(), "uiAction", "play_time",
                        GoogleAnalyticsTracking.makeVideoTimeLabel((movie.getCurrentPosition()>1000) ? movie.getCurrentPosition() / 1000 : 1));
            }
        });

        positionSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Remembers whether the movie was playing when the drag began, so it resumes only in
            // that case.
            private boolean played;

            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                // Progress set by code through setPositionSeekerPos arrives with fromUser false
                // and is ignored, so it is never sent back into seekTo.
                if (!fromUser || seeking || !movie.isPrepared()) {
                    return;
                }
                try {
                    movie.seekTo(position);
                } catch (IOException | Mpeg4ReadException e) {
                    errorListener.onException(e);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback pauses during a drag so each progress change seeks a still player.
                played = movie.isPlaying();
                pause();
                completed = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (played) {
                    try {
                        play();
                    } catch (IOException | Mpeg4ReadException e) {
                        errorListener.onException(e);
                    }
                }
            }
        });
        repeatButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setRepeating(isChecked);
            }
        });
        movie.setOnCompletionListener(new ThetaMoviePlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                // Restarts only when looping is on and the user has not paused; otherwise the
                // movie is treated as finished.
                if (!movie.isPaused() && movie.isLooping()) {
                    LOG.d("onCompletion() was called but isLooping() returned true. Restart the movie.");
                    try {
                        rebuildMovie();
                        // Rebuilding comes first, then the rewind to the start before the
                        // background restart.
                        movie.seekTo(0);
                    } catch (IOException | Mpeg4ReadException e) {
                        LOG.e("fail to rebuild movie onCompletion()", e);
                        errorListener.onException(e);
                        return;
                    }
                    try {
                        // An AsyncTask instance runs at most once, so each restart uses a new
                        // RestartEnforcer.
                        restartEnforcer = new RestartEnforcer(movie);
                        restartEnforcer.execute();
                    } catch (IllegalStateException e) {
                    }
                } else {
                    // Non-looping end: show the play button, freeze the seek bar at the final
                    // position and mark completed.
                    enablePlayButton();
                    setPositionSeekerPos(movie.getCurrentPosition());
                    completed = true;
                }
            }
        });
        movie.setOnSeekCompleteListener(new ThetaMoviePlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete() {
                setPositionSeekerPos(movie.getCurrentPosition());
            }
        });
        movie.setOnPreparedListener(new ThetaMoviePlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                // Once the player is prepared, the duration is shown and playback starts at once.
                int duration = movie.getDuration();
                setDuration(duration);
                try {
                    play();
                } catch (IOException | Mpeg4ReadException e) {
                    errorListener.onException(e);
                }
            }
        });
    }

    private void enablePlayButton() {
        // Posted to the UI thread because player callbacks and the restart task may call this off
        // it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);

            }
        });

    }

    private void enablePauseButton() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The views can still be null here, as when autoPlay starts playback in onCreate
                // before onCreateView has bound them.
                if (playButton != null && pauseButton != null) {
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private boolean isAnimating() {
        return animation != null && animation.isRunning();
    }

    private void setDuration(int duration) {
        // The seek bar's maximum is the duration in milliseconds, so progress values are positions
        // in milliseconds; a zero or negative duration disables seeking.
        if (duration > 0) {
            positionSeeker.setEnabled(true);
            positionSeeker.setMax(duration);
            setTimeText(duration, durationText);
        } else {
            positionSeeker.setEnabled(false);
        }
    }

    private void setPositionSeekerPos(int position) {
        // setProgress fires onProgressChanged with fromUser false, which the seek listener
        // ignores.
        positionSeeker.setProgress(position);
        setTimeText(position, positionText);
    }

    private void setRepeating(boolean repeating) {
        movie.setLooping(repeating);
        // apply writes the preference in the background without blocking the caller.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SHARED_PREFERENCE_KEY_MOVIE_REPEATING", repeating);
        editor.apply();
    }

    /**
     * ミリ秒単位の時間を分と秒に変換してセットする。
     *
     * @param time ミリ秒単位の時間
     * @param view 出力先のTextView
     */
    private void setTimeText(final int time, final TextView view) {
        final Activity activity = getActivity();
        // A detached fragment has no activity, so the text update is skipped.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For example, 125000 ms gives 2 minutes and 5 seconds; minutes are not
                    // capped, so 3720000 ms shows 62 minutes, and a zero or negative time shows
                    // zeros.
                    int min = 0;
                    int sec = 0;
                    if (time > 0) {
                        min = time / 60000;              // 分
                        sec = (time / 1000) % 60;        // 秒
                    }
                    String formatStr = getResources().getString(R.string.moviesphere_time_format);
                    view.setText(String.format(formatStr, min, sec));
                }
            });
        }
    }

    /**
     * Throws ClassCastException if the host activity does not implement Holder.
     */
    private Holder getHolder() {
        Activity activity = getActivity();
        return (Holder) activity;
    }

    /**
     * Contract the host activity fulfils: it supplies the player, the reset-sight click listener
     * and whether the panel starts visible.
     */
    public interface Holder {
        boolean isMovieControllerVisibleInitially();
        ThetaMoviePlayer getMoviePlayer();
        View.OnClickListener getResetSightButtonListener();
    }

    /**
     * Starts the given player on a background thread; run() executes the task, so it can also be
     * posted as a Runnable, but each instance can execute only once.
     */
    private class RestartEnforcer extends AsyncTask<Void, Void, Void> implements Runnable {
        private final ThetaMoviePlayer player;

        public RestartEnforcer(ThetaMoviePlayer mp) {
            player = mp;
        }

        @Override
        public void run() {
            execute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                player.start();
            } catch (IOException | Mpeg4ReadException e) {
                // Errors are reported on the background thread, not the UI thread.
                errorListener.onException(e);
            }
            return null;
        }
    }
}
