/*
 * Wraps an Android MediaPlayer and mirrors its lifecycle in PlayerStatus, so start, pause, seek
 * and duration calls are ignored or answered with defaults when the state forbids them. A URI with
 * the app's own scheme gets no player until resolveMovie() swaps in the shared source and
 * rebuild() builds one. prepare() registers this object as the prepared, error and info listener.
 * It prepares content and file URIs synchronously and all other schemes asynchronously. release()
 * drops the player but keeps its position, which onPrepared() seeks back to after a rebuild.
 * Caller listeners are stored so they can be attached again to the new player.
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
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A {@code MediaPlayer} with specific purposes of Mono Sound Mode.
 */
public class MonoSoundMoviePlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener {

	private final static Logger LOG = new Logger("MoviePlayer");

	private MediaPlayer.OnSeekCompleteListener seekCompleteListener;
	private MediaPlayer.OnCompletionListener completionListener;
	private MediaPlayer.OnPreparedListener preparedListener;
	private MediaPlayer.OnErrorListener errorListener;
	private MediaPlayer.OnInfoListener infoListener;

	private PlayerStatus status = PlayerStatus.Null;
	/**
	 * Guards swapping the player in rebuild() and release(); other methods read the field without
	 * it.
	 */
	private final Object playerLock = new Object();
	private final Context context;
	private ProgressDialog loadingIndicator;
	private MediaPlayer player;
	private Uri movieFile;
	private boolean looping;
	/**
	 * Milliseconds saved by release() and restored by the next onPrepared(); starts at 0.
	 */
	private int position = 0;
	/**
	 * Cleared whenever a player is set or removed, so a rebuilt player again reports that it needs
	 * a surface.
	 */
	private boolean surfacePrepared;

	public static MonoSoundMoviePlayer newInstance(Context context, Uri movieFile) throws IOException {
		return new MonoSoundMoviePlayer(context, movieFile);
	}

	private MonoSoundMoviePlayer(Context context, Uri movieFile) throws IOException {
		// Returns null for an app-scheme URI, which leaves player null until rebuild().
		MediaPlayer mp = newPlayer(context, movieFile);

		this.context = context;
		this.movieFile = movieFile;
		this.player = mp;
	}

	public Uri getMovieFileUri() {
		return movieFile;
	}

	public int videoWidth() {
		MediaPlayer player = getPlayer();
		return player != null ? player.getVideoWidth() : 0;
	}

	public void setSurface(Surface sc) {
		MediaPlayer player = getPlayer();
		if (player != null) {
			player.setSurface(sc);
			surfacePrepared = true;
		}
	}

	public boolean isValid() {
		final MediaPlayer player = getPlayer();
		// An unresolved URI passes without any size check.
		return isUnresolved() || isAspectSizeValid(player);
	}

	private boolean isAspectSizeValid(MediaPlayer player) {
		// Accepts only a 2:1 frame, for example 1920x960 gives 0.5. A width of 0 gives NaN or
		// infinity and fails.
		return player != null && ((float)player.getVideoHeight()) / player.getVideoWidth() == 0.5f;
	}

	public boolean isSurfacePreparing() {
		final MediaPlayer player = getPlayer();
		return !surfacePrepared && player != null;
	}

	public boolean isUnresolved() {
		return context.getString(R.string.app_scheme).equals(movieFile.getScheme());
	}

	public void resolveMovie() throws ThetaApiException {
		final Uri movie = movieFile;
		// Replaces only the URI and leaves the player untouched; for an unresolved URI the player
		// is still null, so rebuild() is what creates one from the new source.
		movieFile = Uri.parse(ThetaApiConnector.getSharedMovieSource(movie.getPath()));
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

	public void setLooping(boolean looping) {
		setLoopingOfPlayer(looping);
		// The stored flag is applied again in onPrepared(), so it survives a rebuild.
		this.looping = looping;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		this.preparedListener = listener;
	}

	public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
		// Stored as well as applied, so prepare() can attach it to a rebuilt player in place of
		// the default logging listener.
		this.seekCompleteListener = listener;
		final MediaPlayer player = getPlayer();
		if (player != null) {
			player.setOnSeekCompleteListener(listener);
		}
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		this.completionListener = listener;
		final MediaPlayer player = getPlayer();
		if (player != null) {
			player.setOnCompletionListener(listener);
		}
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		this.errorListener = listener;
	}

	public void start() {
		// canPlay holds for Prepared, Started and Paused; in any other state the call is ignored.
		if (status.canPlay()) {
			player.start();
			status = PlayerStatus.Started;
		}
	}

	public void pause() throws IllegalStateException {
		// Only Started or Paused can pause.
		if (status.canPause()) {
			player.pause();
			status = PlayerStatus.Paused;
		}
	}

	public void seekTo(int msec) {
		if (status.canPlay()) {
			player.seekTo(msec);
		}
	}

	public void rebuild() throws IOException {
		// Builds a fresh player after release, or prepares an existing one again only from
		// Stopped; any other state does nothing. The choice is made under playerLock, and
		// prepare() runs outside it.
		boolean inInitialized;

		synchronized (playerLock) {

			if (this.player == null) {
				setPlayer(newPlayer(context, movieFile));
				inInitialized = true;
			} else {
				inInitialized = status.canPrepare();
			}
		}

		if (inInitialized) {
			if (loadingIndicator != null && !loadingIndicator.isShowing()) {
				loadingIndicator.show();
			}

			prepare();
		}
	}

	public void release() {
		if (loadingIndicator != null) {
			loadingIndicator.dismiss();
		}

		MediaPlayer mp;
		boolean savesPosition;
		// Taking and clearing the player under the lock means later calls see null and status
		// Null. The position is read only if the player had reached Prepared or a later state.
		synchronized (playerLock) {
			mp = this.player;
			savesPosition = status.canPlay();
			setPlayer(null);
		}

		if (mp != null) {
			if (savesPosition) {
				position = mp.getCurrentPosition();
			}
			mp.release();
		}
	}

	public int getCurrentPosition() {
		MediaPlayer player = getPlayer();
		return player != null ? player.getCurrentPosition() : 0;
	}

	public int getDuration() {
		// Returns -1 while not prepared.
		return status.canPlay() ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		MediaPlayer player = getPlayer();
		return player != null && player.isPlaying();
	}

	public void setLoadingIndicator(ProgressDialog loadingIndicator) {
		// When preparation has already finished, onPrepared() will not dismiss this dialog, so it
		// is dismissed here.
		if (status.canPlay() && loadingIndicator != null) {
			loadingIndicator.dismiss();
		}

		this.loadingIndicator = loadingIndicator;
	}

	@Override public boolean onError(MediaPlayer mp, int what, int extra) {
		status = PlayerStatus.Error;
		// Returning true tells MediaPlayer the error is handled, so it does not go on to call the
		// completion listener; with no caller listener the result is always true.
		return errorListener == null || errorListener.onError(mp, what, extra);
	}

	@Override public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return infoListener == null || infoListener.onInfo(mp, what, extra);
	}

	@Override public void onPrepared(MediaPlayer mp) {
		status = PlayerStatus.Prepared;
		// Restores the position saved by release(), or 0 on the first prepare.
		mp.seekTo(position);
		setLoopingOfPlayer(looping);

		if (loadingIndicator != null) {
			loadingIndicator.dismiss();
		}

		if (preparedListener != null) {
			preparedListener.onPrepared(mp);
		}
		// Reports the duration in whole seconds, at least 1: 45300 ms gives 45 and 800 ms gives 1.
		GoogleAnalyticsTracking.track(context
				, "uiAction"
				, "movie_length"
				, GoogleAnalyticsTracking.makeVideoTimeLabel(player.getDuration() > 1000? player.getDuration()/1000: 1)
		);

	}


	private void setLoopingOfPlayer(boolean looping){
		// On API 22 the player is never told to loop, whatever setLooping() asks.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1){
			//not support looping
		}else{
			if (player != null) {
				player.setLooping(looping);
			}
		}
	}

	private static MediaPlayer newPlayer(Context context, Uri movieFile) throws IOException {
		if (movieFile == null) {
			throw LOG.d("No URI specified.", new IOException("No movie file."));
		}

		MediaPlayer mp = null;
		// App-scheme URIs get no player here and need resolveMovie() first.
		if (!context.getString(R.string.app_scheme).equals(movieFile.getScheme())) {
			mp = new MediaPlayer();
			try {
				mp.setDataSource(context, movieFile);
			} catch (IOException | RuntimeException e) {
				// Releases the half-built player before rethrowing, so its native resources are
				// not left behind.
				mp.release();
				throw e;
			}
			initializePlayer(mp);
		}
		return mp;
	}

	private static void initializePlayer(MediaPlayer player) {
		// Installs listeners that only log; prepare() replaces the completion and seek ones with
		// caller listeners when those are set.
		DefaultListener playerListener = new DefaultListener();
		player.setOnBufferingUpdateListener(playerListener);
		player.setOnCompletionListener(playerListener);
		player.setOnVideoSizeChangedListener(playerListener);
		player.setOnSeekCompleteListener(playerListener);
	}

	/**
	 * Labels for MediaPlayer what/extra codes, read by toMessage().
	 */
	private static final Map<Integer, String> MEDIAPLAYER_MESSAGES;
	static {
		Map<Integer, String> mm = new HashMap<Integer, String>();
		mm.put(MediaPlayer.MEDIA_ERROR_IO, "IO");
		mm.put(MediaPlayer.MEDIA_ERROR_MALFORMED, "Malformed");
		mm.put(MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, "Not valid for progressive");
		mm.put(MediaPlayer.MEDIA_ERROR_SERVER_DIED, "Server died");
		mm.put(MediaPlayer.MEDIA_ERROR_TIMED_OUT, "Timeout");
		mm.put(MediaPlayer.MEDIA_ERROR_UNKNOWN, "UNKNOWN");
		mm.put(MediaPlayer.MEDIA_ERROR_UNSUPPORTED, "Unsupported");
		mm.put(MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING, "Bad interleaving");
		mm.put(MediaPlayer.MEDIA_INFO_BUFFERING_END, "Buffering end");
		mm.put(MediaPlayer.MEDIA_INFO_BUFFERING_START, "Buffering start");
		mm.put(MediaPlayer.MEDIA_INFO_METADATA_UPDATE, "Metadata update");
		mm.put(MediaPlayer.MEDIA_INFO_NOT_SEEKABLE, "Not seekable");
		mm.put(MonoSoundMoviePlayer.MEDIA_PLAYER_MEDIA_INFO_VIDEO_RENDERING_START, "Rendering start");
		mm.put(MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING, "Video track lagging");
		// Key 0 maps to an empty label, and because it is put last it replaces any earlier entry
		// with that key.
		mm.put(0, "");
		MEDIAPLAYER_MESSAGES = Collections.unmodifiableMap(mm);
	}

	private static class DefaultListener implements MediaPlayer.OnBufferingUpdateListener,
			MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener,
			MediaPlayer.OnSeekCompleteListener {
		@Override public void onBufferingUpdate(MediaPlayer mp, int percent) {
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

	private static String toMessage(int what, int extra) {

		// A code missing from the map becomes "what: N" or "extra: N" with its number.
		String w = MEDIAPLAYER_MESSAGES.get(what);
		w = (w == null) ? "what: " + what : w;

		String ex = MEDIAPLAYER_MESSAGES.get(extra);
		ex = (ex == null) ? "extra: " + extra : ex;

		return w + ", " + ex;
	}

	/**
	 * When no player exists it just returns this. Content and file URIs prepare synchronously and
	 * never pass through Preparing. Other schemes set Preparing and return at once, and
	 * onPrepared() moves the status on.
	 */
	public MonoSoundMoviePlayer prepare() throws IOException {
		final MediaPlayer player = getPlayer();
		if (player != null) {
			player.setOnPreparedListener(this);
			player.setOnErrorListener(this);
			player.setOnInfoListener(this);

			if (seekCompleteListener != null) {
				player.setOnSeekCompleteListener(seekCompleteListener);
			}
			if (completionListener != null) {
				player.setOnCompletionListener(completionListener);
			}

			if (LOCAL_SCHEMES.contains(movieFile.getScheme())) {
				player.prepare();
			} else {
				status = PlayerStatus.Preparing;
				player.prepareAsync();
			}
		}
		return this;
	}

	private MediaPlayer getPlayer() {
		return player;
	}

	private void setPlayer(MediaPlayer mp) {
		// Status becomes Initialized for a new player or Null for none, and surfacePrepared is
		// cleared in both cases.
		status = mp != null ? PlayerStatus.Initialized : PlayerStatus.Null;
		surfacePrepared = false;
		player = mp;
	}

	private static final int MEDIA_PLAYER_MEDIA_INFO_VIDEO_RENDERING_START = 3;
	private static final int MEDIA_PLAYER_MEDIA_ERROR_IO = -1004;
	private static final int MEDIA_PLAYER_MEDIA_ERROR_MALFORMED = -1007;
	private static final int MEDIA_PLAYER_MEDIA_ERROR_TIMED_OUT = -110;
	private static final int MEDIA_PLAYER_MEDIA_ERROR_UNSUPPORTED = -1010;

	/**
	 * Schemes that prepare() handles synchronously.
	 */
	private static final Set<String> LOCAL_SCHEMES;
	static {
		Set<String> localSchemes = new HashSet<String>();
		localSchemes.add(ContentResolver.SCHEME_CONTENT);
		localSchemes.add(ContentResolver.SCHEME_FILE);
		LOCAL_SCHEMES = Collections.unmodifiableSet(localSchemes);
	}

	/**
	 * Each status records whether start, seekTo and getDuration are allowed and whether pause is;
	 * only Stopped lets rebuild() prepare again.
	 */
	private enum PlayerStatus {
		Null(false, false),
		Initialized(false, false),
		Preparing(false, false),
		Prepared(true, false),
		Started(true, true),
		Paused(true, true),
		Stopped(false, false),
		Error(false, false);

		private final boolean play;
		private final boolean pause;

		PlayerStatus(boolean play, boolean pause) {
			this.play = play;
			this.pause = pause;
		}

		public boolean canPause() {
			return pause;
		}

		public boolean canPlay() {
			return play;
		}

		public boolean canPrepare() {
			return Stopped == this;
		}
	}
}
