/*
 * Plays an equirectangular movie by pairing a FrameLevelMoviePlayer for the video frames with an
 * AudioPlayer for the sound, and the video's pace maker reads the audio position, so the audio
 * clock drives playback. A PlayerStatus value gates which calls have any effect. A URI with the
 * app's own scheme is unresolved, and both players stay null until resolveMovie() swaps in a real
 * source and rebuild() builds and prepares them. release() drops both players under playerLock and
 * keeps the audio position, so a later rebuild() and onPrepared() resume from it.
 */
package com.galvitro.movie;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;

import com.galvitro.R;
import com.galvitro.api.ThetaApiConnector;
import com.galvitro.api.ThetaApiException;
import com.galvitro.eventlistener.OnMovieErrorListener;
import com.galvitro.lib.rexif.Mpeg4ReadException;
import com.galvitro.movie.audio.AudioPlayer;
import com.galvitro.opengl.SightPosition;
import com.galvitro.util.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Registers itself as the movie player's prepared listener in prepare(), so onPrepared() below
 * runs once the video side is ready.
 */
public class MovieEquirectangular implements FrameLevelMoviePlayer.OnPreparedListener {

    private static final Logger LOG = new Logger(MovieEquirectangular.class.getSimpleName());

    private static final int MEDIA_PLAYER_MEDIA_INFO_VIDEO_RENDERING_START = 3;

    private static final int MEDIA_PLAYER_MEDIA_ERROR_IO = -1004;
    private static final int MEDIA_PLAYER_MEDIA_ERROR_MALFORMED = -1007;
    private static final int MEDIA_PLAYER_MEDIA_ERROR_TIMED_OUT = -110;
    private static final int MEDIA_PLAYER_MEDIA_ERROR_UNSUPPORTED = -1010;
    private static final Map<Integer, String> MEDIAPLAYER_MESSAGES;
    private static final Set<String> LOCAL_SCHEMES;

    static {

        Map<Integer, String> mm = new HashMap<>();
        // Constant values defined by Android's MediaPlayer.
        mm.put(MEDIA_PLAYER_MEDIA_ERROR_IO, "IO");
        mm.put(MEDIA_PLAYER_MEDIA_ERROR_MALFORMED, "Malformed");
        mm.put(MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK,
                "Not valid for progressive");
        mm.put(MediaPlayer.MEDIA_ERROR_SERVER_DIED, "Server died");
        mm.put(MEDIA_PLAYER_MEDIA_ERROR_TIMED_OUT, "Timeout");
        mm.put(MediaPlayer.MEDIA_ERROR_UNKNOWN, "UNKNOWN");
        mm.put(MEDIA_PLAYER_MEDIA_ERROR_UNSUPPORTED, "Unsupported");

        mm.put(MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING, "Bad interleaving");
        mm.put(MediaPlayer.MEDIA_INFO_BUFFERING_END, "Buffering end");
        mm.put(MediaPlayer.MEDIA_INFO_BUFFERING_START, "Buffering start");
        mm.put(MediaPlayer.MEDIA_INFO_METADATA_UPDATE, "Metadata update");
        mm.put(MediaPlayer.MEDIA_INFO_NOT_SEEKABLE, "Not seekable");

        mm.put(MEDIA_PLAYER_MEDIA_INFO_VIDEO_RENDERING_START, "Rendering start");

        mm.put(MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING, "Video track lagging");

        mm.put(0, "");

        MEDIAPLAYER_MESSAGES = Collections.unmodifiableMap(mm);

        // Only content and file URIs count as local; any other scheme, such as a streamed http
        // source, takes the other branch of prepare().
        Set<String> localSchemes = new HashSet<>();
        localSchemes.add("content");
        localSchemes.add(ContentResolver.SCHEME_FILE);
        LOCAL_SCHEMES = Collections.unmodifiableSet(localSchemes);

    }

    /**
     * Handed to the audio player, so completion is reported from the audio track, not the video.
     */
    public interface OnCompletionListener {
        void onCompletion();
    }

    /**
     * Each state carries two flags: canPlay is true for Prepared, Started and Paused, and canPause
     * for Started and Paused only.
     */
    private enum PlayerStatus {
        Null(false, false), //
        Initialized(false, false), //
        Preparing(false, false), //
        Prepared(true, false), //
        Started(true, true), //
        Paused(true, true), //
        Stopped(false, false), //
        Error(false, false);

        private final boolean isPlay;

        private final boolean isPause;

        PlayerStatus(boolean isPlay, boolean isPause) {
            this.isPlay = isPlay;
            this.isPause = isPause;
        }

        public boolean canPlay() {
            return this.isPlay;
        }

        public boolean canPause() {
            return this.isPause;
        }

        /**
         * Only Stopped can be prepared again on an existing player; rebuild() relies on this to
         * re-prepare after stop().
         */
        public boolean canPrepare() {
            return Stopped == this;
        }

        public boolean isPlaying() {
            return this == Started;
        }

    }

    /**
     * Throws IOException when the URI is null; an app-scheme URI yields an instance with no
     * players yet.
     */
    public static MovieEquirectangular newInstance(Context context,
            Uri movieFile,
            OnMovieErrorListener errorListener)
            throws IOException, Mpeg4ReadException {
        return new MovieEquirectangular(context, movieFile, errorListener);
    }

    private final Context context;
    private FrameLevelMoviePlayer moviePlayer;
    private AudioPlayer audioPlayer;

    private Uri movieFileUri;
    /**
     * Audio position in milliseconds saved by release() and restored by onPrepared(); it starts at
     * 0, so a first prepare begins at the start.
     */
    private int position = 0;

    private PlayerStatus status = PlayerStatus.Null;
    /**
     * Reset to false by setPlayer(), so each new movie player needs its own setSurface() call.
     */
    private boolean surfacePrepared;
    private boolean looping;

    private FrameLevelMoviePlayer.OnPreparedListener preparedListener;
    private FrameLevelMoviePlayer.OnSeekCompleteListener seekCompleteListener;
    private OnMovieErrorListener errorListener;
    private OnCompletionListener completionListener;

    /**
     * Guards only the swap of the two player fields in rebuild() and release(); other methods read
     * the fields without it.
     */
    private final Object playerLock = new Object();
    private ProgressDialog loadingIndicator;

    /**
     * Both factories return null for an app-scheme URI, so the null checks here keep construction
     * from failing on an unresolved movie.
     */
    private MovieEquirectangular(Context context,
            Uri movieFile,
            OnMovieErrorListener errorListener)
            throws IOException, Mpeg4ReadException {
        this.context = context;
        this.errorListener = errorListener;
        movieFileUri = movieFile;
        audioPlayer = newAudioPlayer(context, movieFile);
        // Both players are null while the URI is still unresolved.
        if (audioPlayer != null) {
            audioPlayer.setOnMovieErrorListener(errorListener);
        }
        moviePlayer = newMoviePlayer(context, movieFile);
        if (moviePlayer != null) {
            initializeMoviePlayer(moviePlayer, audioPlayer);
        }
    }

    /**
     * Forwards yaw and pitch to the audio player only while audio is actually playing; paused or
     * unprepared states ignore the sight.
     */
    public void setSightPosition(SightPosition sight) {
        if (audioPlayer != null && isPlaying()) {
            audioPlayer.setCameraAngle(sight.getYaw(), sight.getPitch());
        }
    }

    public Uri getMovieFileUri() {
        return movieFileUri;
    }

    /**
     * 0 without a movie player, which is absent while unresolved or after release().
     */
    public int getMovieWidth() {
        return moviePlayer != null ? moviePlayer.getVideoWidth() : 0;
    }

    /**
     * Does nothing without a movie player, so a surface set before rebuild() is not remembered and
     * must be set again.
     */
    public void setSurface(Surface surface) {
        if (moviePlayer != null) {
            moviePlayer.setSurface(surface);
            surfacePrepared = true;
        }
    }

    /**
     * True only when a movie player exists and no surface has reached it since the last
     * setPlayer() call.
     */
    public boolean isSurfacePreparing() {
        return !surfacePrepared && moviePlayer != null;
    }

    /**
     * @return {@code true} if the movie is still unresolved or its video has a 2:1 aspect ratio.
     */
    public boolean isValid() {
        return isUnresolved() || isAspectSizeValid();
    }

    /**
     * A 1920x960 video gives 960/1920 = 0.5 and passes; 1920x1080 gives 0.5625 and fails, as does
     * any state with no movie player.
     */
    private boolean isAspectSizeValid() {
        // Only equirectangular videos with a 2:1 aspect ratio are accepted.
        return moviePlayer != null
                && (float) moviePlayer.getVideoHeight()
                / (float) moviePlayer.getVideoWidth() == 1.0f / 2.0f;
    }

    /**
     * Compares only the URI scheme with the app_scheme string resource.
     */
    public boolean isUnresolved() {
        return context.getString(R.string.app_scheme).equals(movieFileUri.getScheme());
    }

    /**
     * Replaces the URI with the source the API connector returns for its path; it does not create
     * players, so rebuild() must follow.
     */
    public void resolveMovie() throws ThetaApiException {
        Uri movie = movieFileUri;
        movieFileUri = Uri.parse(ThetaApiConnector.getSharedMovieSource(movie.getPath()));
    }

    public boolean isPrepared() {
        return status.canPlay();
    }

    public boolean isPaused() {
        return status == PlayerStatus.Paused;
    }

    public boolean isLooping() {
        return looping;
    }

    /**
     * The flag is stored even when no player exists, and onPrepared() applies it again to the new
     * players.
     */
    public void setLooping(boolean looping) {
        this.setLoopingOfPlayer(looping);
        this.looping = looping;
    }

    public void setOnPreparedListener(FrameLevelMoviePlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    public void setOnSeekCompleteListener(FrameLevelMoviePlayer.OnSeekCompleteListener listener) {
        this.seekCompleteListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
        audioPlayer.setOnCompletionListener(listener);
    }

    /**
     * Seeks the audio first; the video then catches up through the pace maker, which reads the
     * audio position.
     */
    public void start(int startPosition) throws IOException, Mpeg4ReadException {
        if (status.canPlay()) {
            audioPlayer.seekTo(startPosition);
            this.playStart(startPosition);
        }
    }

    /**
     * Resumes from the audio player's own position, so a pause followed by start() continues where
     * it stopped.
     */
    public void start() throws IOException, Mpeg4ReadException {
        if (status.canPlay()) {
            this.playStart(audioPlayer.getCurrentPosition());
        }
    }

    private void playStart(int startPosition) throws IOException, Mpeg4ReadException {
        audioPlayer.start();
        status = PlayerStatus.Started;
    }

    /**
     * Pauses the audio only; the video follows because its frames are paced by the audio position.
     */
    public void pause() {
        if (status.canPause()) {
            audioPlayer.pause();
            status = PlayerStatus.Paused;
        }
    }

    /**
     * Sets Stopped even without players, so a later rebuild() on existing players re-prepares;
     * returns 0 when either player is absent.
     */
    public int stop() {
        status = PlayerStatus.Stopped;
        int currentPosition;
        if (audioPlayer != null && moviePlayer != null) {
            currentPosition = audioPlayer.getCurrentPosition();
            audioPlayer.stop();
            moviePlayer.stop();
        } else {
            currentPosition = 0;
        }

        return currentPosition;
    }

    /**
     * In a playable state the audio seeks first; then a seek to 0 with looping on also calls
     * start(), so seekTo(0) restarts a looping movie, while seekTo(0) without looping only seeks.
     */
    public void seekTo(int msec) throws IOException, Mpeg4ReadException {
        if (status.canPlay()) {
            audioPlayer.seekTo(msec);
        }
        if (msec == 0 && looping) {
            start();
        }
    }

    /**
     * With no movie player it builds both players from the current URI, which must already be
     * resolved because both factories return null for the app scheme; with existing players it
     * prepares again only after stop().
     */
    public void rebuild() throws IOException, Mpeg4ReadException {
        boolean needsPrepare;
        synchronized (playerLock) {
            if (this.moviePlayer == null) {
                AudioPlayer ap = newAudioPlayer(context, movieFileUri);
                FrameLevelMoviePlayer mp = newMoviePlayer(context, movieFileUri);
                initializeMoviePlayer(mp, ap);
                ap.setOnMovieErrorListener(errorListener);
                // Restores a completion listener set before release(), since the new audio player
                // does not inherit it.
                if (completionListener != null) {
                    ap.setOnCompletionListener(completionListener);
                }
                this.setPlayer(mp, ap);
                needsPrepare = true;
            } else {
                needsPrepare = status.canPrepare();
            }
        }
        // Preparation runs outside playerLock; the loading indicator shown here is dismissed in
        // onPrepared() or release().
        if (needsPrepare) {
            if (null != loadingIndicator) {
                if (!loadingIndicator.isShowing())
                    loadingIndicator.show();
            }
            this.prepare();
        }
    }

    /**
     * The indicator is dismissed first, then the fields are cleared under the lock and the old
     * players are released outside it.
     */
    public void release() {
        if (loadingIndicator != null) {
            loadingIndicator.dismiss();
        }
        final FrameLevelMoviePlayer oldMoviePlayer;
        final AudioPlayer oldAudioPlayer;
        final boolean savesPosition;
        synchronized (playerLock) {
            oldMoviePlayer = moviePlayer;
            oldAudioPlayer = audioPlayer;
            // The position is saved only from a prepared, started or paused player; otherwise the
            // earlier saved value is kept.
            savesPosition = status.canPlay();
            this.setPlayer(null, null);
        }
        if (oldMoviePlayer != null) {
            oldMoviePlayer.release();
        }
        if (oldAudioPlayer != null) {
            if (savesPosition) {
                // Must be read before oldAudioPlayer is released.
                position = oldAudioPlayer.getCurrentPosition();
            }
            oldAudioPlayer.release();
        }
    }

    public int getCurrentPosition() {
        return audioPlayer != null ? audioPlayer.getCurrentPosition() : 0;
    }

    /**
     * Returns -1 until preparation completes, and after stop() or release().
     */
    public int getDuration() {
        return status.canPlay() ? audioPlayer.getDuration() : -1;
    }

    /**
     * Asks the audio player directly, so it reflects real playback rather than the status field.
     */
    public boolean isPlaying() {
        return audioPlayer != null && audioPlayer.isPlaying();
    }

    public void setLoadingIndicator(ProgressDialog loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }

    /**
     * The order matters: status must be Prepared before seekTo(), which skips the seek in any
     * non-playable state.
     */
    @Override
    public void onPrepared(FrameLevelMoviePlayer mp) throws IOException, Mpeg4ReadException {
        status = PlayerStatus.Prepared;
        // Restores the position saved by release(); with a saved position of 0 and looping on,
        // this also starts playback at once.
        this.seekTo(position);
        this.setLoopingOfPlayer(looping);

        if (loadingIndicator != null) {
            loadingIndicator.dismiss();
        }
        if (preparedListener != null) {
            // The player itself is not handed to the listener.
            preparedListener.onPrepared(null);
        }
    }

    private void setLoopingOfPlayer(boolean looping) {
        if (moviePlayer != null
                && audioPlayer != null
                && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
        }
    }

    /**
     * Throws IOException for a null URI and returns null for the app scheme; otherwise the data
     * source is set here and preparation waits for prepare().
     */
    private FrameLevelMoviePlayer newMoviePlayer(Context context, Uri movieFile)
            throws IOException {
        if (movieFile == null) {
            throw LOG.d("No URI specified.", new IOException("No movie file."));
        } else if (context.getString(R.string.app_scheme).equals(movieFile.getScheme())) {
            return null;
        }
        FrameLevelMoviePlayer mp = new FrameLevelMoviePlayer();
        mp.setDataSource(context, movieFile);
        return mp;

    }

    /**
     * Same URI rules as newMoviePlayer(), so both players are either created together or both
     * skipped.
     */
    private AudioPlayer newAudioPlayer(Context context, Uri movieFile)
            throws IOException, Mpeg4ReadException {
        if (movieFile == null) {
            throw LOG.d("No URI specified.",
                    new IOException("No movie file."));
        } else if (context.getString(R.string.app_scheme).equals(movieFile.getScheme())) {
            return null;
        }
        return new AudioPlayer(context, movieFile);
    }

    /**
     * Installs the pace maker that makes the video frames follow the audio position.
     */
    private void initializeMoviePlayer(FrameLevelMoviePlayer moviePlayer, AudioPlayer audioPlayer) {
        LOG.d("Initialize MediaPlayer " + moviePlayer.hashCode());

        // The video frames follow the audio playback position.
        moviePlayer.setPaceMaker(new FrameLevelMoviePlayer.PaceMakerIF() {
            @Override
            public int getCurrentPosition() {
                // Reads the audio player passed in rather than the field, so each movie player
                // stays paired with the audio player it was built with, and reports 0 when none
                // was given.
                return audioPlayer == null ? 0 : audioPlayer.getCurrentPosition();
            }
        });
    }

    private static String toMessage(int what, int extra) {
        String w = MEDIAPLAYER_MESSAGES.get(what);
        if (w == null) {
            w = "what: " + what;
        }
        String ex = MEDIAPLAYER_MESSAGES.get(extra);
        if (ex == null) {
            ex = "extra: " + extra;
        }
        return w + ", " + ex;
    }

    /**
     * Returns quietly while either player is missing, such as for an unresolved URI or after
     * release().
     */
    public void prepare() throws IOException, Mpeg4ReadException {
        if (moviePlayer == null || audioPlayer == null) {
            return;
        }

        moviePlayer.setOnPreparedListener(this);

        // Both branches prepare audio before video; only streamed sources set Preparing, so a
        // local movie stays Initialized until onPrepared().
        if (LOCAL_SCHEMES.contains(movieFileUri.getScheme())) {
            audioPlayer.prepare();
            moviePlayer.prepare();
        } else {
            // Streamed movies are marked as preparing first.
            status = PlayerStatus.Preparing;
            audioPlayer.prepare();
            moviePlayer.prepare();
        }
    }

    /**
     * Status becomes Initialized with a movie player and Null without one; release() passes null
     * for both players.
     */
    private void setPlayer(FrameLevelMoviePlayer moviePlayer, AudioPlayer audioPlayer) {
        status = moviePlayer != null ? PlayerStatus.Initialized : PlayerStatus.Null;
        surfacePrepared = false;
        this.moviePlayer = moviePlayer;
        this.audioPlayer = audioPlayer;
    }

    private static class DefaultListener
            implements MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnVideoSizeChangedListener,
            MediaPlayer.OnSeekCompleteListener {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            LOG.d("Buffer updated: " + percent);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            LOG.d("Complete!");
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            LOG.d("Video size changed " + width + "x" + height);
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            LOG.d("Seek complete");
        }

    }

}
