/*
 * Puts two movie backends behind one API. One is a spatial-audio equirectangular player used for
 * THETA V files. The other is a mono-sound player used for other models, or when the spatial one
 * fails to load. getInstance picks and prepares the backend, then every other method branches on a
 * static flag and forwards to the chosen backend's matching method. The flag and both backend
 * references are static, so all instances share them and the latest getInstance call decides what
 * every instance controls.
 */
package com.galvitro.movie;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import com.galvitro.api.ThetaApiException;
import com.galvitro.eventlistener.OnMovieErrorListener;
import com.galvitro.lib.rexif.Mpeg4ReadException;
import com.galvitro.opengl.SightPosition;

import java.io.IOException;

/**
 * Instances hold no state of their own, so obtain one only through getInstance, which fills the
 * static backend fields before any forwarding method reads them.
 */
public class ThetaMoviePlayer {

    public static final float MOVIE_ASPECT_2_1 = 0.5f;
    /**
     * Set by each constructor call. True routes every call to movieEquirectangular and false
     * routes it to monoSoundMoviePlayer.
     */
    private static boolean useSpatialSoundPlayer = false;
    private static MovieEquirectangular movieEquirectangular;
    private static MonoSoundMoviePlayer monoSoundMoviePlayer;

    private ThetaMoviePlayer(boolean useSpatial) {
        useSpatialSoundPlayer = useSpatial;
        Log.d("ThetaMoviePlayer", "use SpatialSoundPlayer : " + useSpatial);
    }

    /**
     * Returns a player whose backend is already prepared. For the THETA V model it tries the
     * spatial player first. An IOException or Mpeg4ReadException there is absorbed after releasing
     * that player, and the mono path runs instead. Any other model goes straight to the mono path,
     * where a prepare failure releases the mono player and rethrows to the caller.
     */
    public static ThetaMoviePlayer getInstance(Context context,
                                               Uri movieUri, String model, ProgressDialog loadingIndicator,
                                               OnMovieErrorListener listener) throws IOException {
        // Only THETA V movies carry spatial audio; fall back to the mono player otherwise
        if ("RICOH THETA V".equals(model)) {
            try {
                movieEquirectangular = MovieEquirectangular.newInstance(context, movieUri, listener);
                movieEquirectangular.setLoadingIndicator(loadingIndicator);
                movieEquirectangular.prepare();
                // Reached only when newInstance, setLoadingIndicator and prepare have all
                // succeeded.
                return new ThetaMoviePlayer(true);
            } catch (IOException | Mpeg4ReadException e) {
                if (movieEquirectangular != null) movieEquirectangular.release();
            }
        }

        // Clears the spatial reference so mono mode keeps no half-built spatial player.
        movieEquirectangular = null;
        monoSoundMoviePlayer = MonoSoundMoviePlayer.newInstance(context, movieUri);
        monoSoundMoviePlayer.setLoadingIndicator(loadingIndicator);
        try {
            monoSoundMoviePlayer.prepare();
        } catch (IOException e) {
            monoSoundMoviePlayer.release();
            throw e;
        }
        return new ThetaMoviePlayer(false);
    }

    /**
     * The position argument is used only by the spatial player. In mono mode, playback resumes
     * from wherever the mono player currently is.
     */
    public void start(int position) throws IOException, Mpeg4ReadException {
        if (useSpatialSoundPlayer) {
            movieEquirectangular.start(position);
        } else {
            monoSoundMoviePlayer.start();
        }
    }

    public void start() throws IOException, Mpeg4ReadException {
        if (useSpatialSoundPlayer) {
            movieEquirectangular.start();
        } else {
            monoSoundMoviePlayer.start();
        }
    }

    public void pause() {
        if (useSpatialSoundPlayer) {
            movieEquirectangular.pause();
        } else {
            monoSoundMoviePlayer.pause();
        }
    }

    public void seekTo(int position) throws IOException, Mpeg4ReadException {
        if (useSpatialSoundPlayer) {
            movieEquirectangular.seekTo(position);
        } else {
            monoSoundMoviePlayer.seekTo(position);
        }
    }

    public void resolveMovie() throws ThetaApiException {
        if (useSpatialSoundPlayer) {
            movieEquirectangular.resolveMovie();
        } else {
            monoSoundMoviePlayer.resolveMovie();
        }
    }

    public void rebuild() throws IOException, Mpeg4ReadException {
        if (useSpatialSoundPlayer) {
            movieEquirectangular.rebuild();
        } else {
            monoSoundMoviePlayer.rebuild();
        }
    }

    /**
     * Returns a playback position. In spatial mode this is the result of the spatial player's
     * stop. In mono mode it is the mono player's current position, read without calling any stop
     * method.
     */
    public int stop() {
        if (useSpatialSoundPlayer) {
            return movieEquirectangular.stop();
        } else {
            return monoSoundMoviePlayer.getCurrentPosition();
        }
    }

    public void release() {
        if (useSpatialSoundPlayer) {
            movieEquirectangular.release();
        } else {
            monoSoundMoviePlayer.release();
        }
    }

    public boolean isPrepared() {
        if (useSpatialSoundPlayer) {
            return movieEquirectangular.isPrepared();
        } else {
            return monoSoundMoviePlayer.isPrepared();
        }
    }

    public boolean isValid() {
        if (useSpatialSoundPlayer) {
            return movieEquirectangular.isValid();
        } else {
            return monoSoundMoviePlayer.isValid();
        }
    }

    public boolean isPlaying() {
        if (useSpatialSoundPlayer) {
            return movieEquirectangular.isPlaying();
        } else {
            return monoSoundMoviePlayer.isPlaying();
        }
    }

    public boolean isPaused() {
        if (useSpatialSoundPlayer) {
            return movieEquirectangular.isPaused();
        } else {
            return monoSoundMoviePlayer.isPaused();
        }
    }

    public boolean isLooping() {
        if (useSpatialSoundPlayer) {
            return movieEquirectangular.isLooping();
        } else {
            return monoSoundMoviePlayer.isLooping();
        }
    }

    public boolean isUnresolved() {
        if (useSpatialSoundPlayer) {
            return movieEquirectangular.isUnresolved();
        } else {
            return monoSoundMoviePlayer.isUnresolved();
        }
    }

    public boolean isSurfacePreparing() {
        if (useSpatialSoundPlayer) {
            return movieEquirectangular.isSurfacePreparing();
        } else {
            return monoSoundMoviePlayer.isSurfacePreparing();
        }
    }

    public void setLooping(boolean looping) {
        if (useSpatialSoundPlayer) {
            movieEquirectangular.setLooping(looping);
        } else {
            monoSoundMoviePlayer.setLooping(looping);
        }
    }

    /**
     * Sight position only steers the spatial player, so in mono mode this call has no effect.
     */
    public void setSightPosition(SightPosition sightPosition) {
        if (useSpatialSoundPlayer) {
            movieEquirectangular.setSightPosition(sightPosition);
        }
    }

    public void setSurface(Surface surface) {
        if (useSpatialSoundPlayer) {
            movieEquirectangular.setSurface(surface);
        } else {
            monoSoundMoviePlayer.setSurface(surface);
        }
    }

    public Uri getMovieFileUri() {
        if(useSpatialSoundPlayer) {
            return movieEquirectangular.getMovieFileUri();
        } else {
            return monoSoundMoviePlayer.getMovieFileUri();
        }
    }

    /**
     * In mono mode the width comes from the mono player's videoWidth method.
     */
    public int getMovieWidth() {
        if(useSpatialSoundPlayer) {
            return movieEquirectangular.getMovieWidth();
        } else {
            return monoSoundMoviePlayer.videoWidth();
        }
    }

    public int getCurrentPosition() {
        if(useSpatialSoundPlayer) {
            return movieEquirectangular.getCurrentPosition();
        } else {
            return monoSoundMoviePlayer.getCurrentPosition();
        }
    }

    public int getDuration() {
        if(useSpatialSoundPlayer) {
            return movieEquirectangular.getDuration();
        } else {
            return monoSoundMoviePlayer.getDuration();
        }
    }

    /**
     * Adapts the caller's parameterless listener to the active backend's own listener type and
     * discards the player argument that backend passes. Callers therefore register one listener
     * regardless of which backend getInstance chose.
     */
    public void setOnCompletionListener(final ThetaMoviePlayer.OnCompletionListener listener) {
        if (useSpatialSoundPlayer) {
            movieEquirectangular.setOnCompletionListener(new MovieEquirectangular.OnCompletionListener() {
                @Override
                public void onCompletion() {
                    listener.onCompletion();
                }
            });
        } else {
            monoSoundMoviePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    listener.onCompletion();
                }
            });
        }
    }

    /**
     * Same adapter approach for seek completion: the spatial player reports a
     * FrameLevelMoviePlayer and the mono player a MediaPlayer, and neither is forwarded.
     */
    public void setOnSeekCompleteListener(final ThetaMoviePlayer.OnSeekCompleteListener listener) {
        if (useSpatialSoundPlayer) {
            movieEquirectangular.setOnSeekCompleteListener(new FrameLevelMoviePlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(FrameLevelMoviePlayer player) {
                    listener.onSeekComplete();
                }
            });
        } else {
            monoSoundMoviePlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    listener.onSeekComplete();
                }
            });
        }
    }

    /**
     * Wraps the prepared callback for whichever backend is active. A listener set here only fires
     * if the backend reports preparation after this call.
     */
    public void setOnPreparedListener(final ThetaMoviePlayer.OnPreparedListener listener) {
        if (useSpatialSoundPlayer) {
            movieEquirectangular.setOnPreparedListener(new FrameLevelMoviePlayer.OnPreparedListener() {
                @Override
                public void onPrepared(FrameLevelMoviePlayer player) {
                    listener.onPrepared();
                }
            });
        } else {
            monoSoundMoviePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    listener.onPrepared();
                }
            });
        }
    }

    /**
     * The listener interfaces take no arguments so one callback shape fits both backends.
     */
    public interface OnCompletionListener {
        void onCompletion();
    }

    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete();
    }

}
