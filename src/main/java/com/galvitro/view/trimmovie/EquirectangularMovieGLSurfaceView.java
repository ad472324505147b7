package com.galvitro.view.trimmovie;

import android.content.Context;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.galvitro.dualfisheye.DualfisheyeParameters;
import com.galvitro.dualfisheye.DualfisheyeParametersReader;

import java.io.File;
import java.io.IOException;

/**
 * Equirectangular image movie display view.
 */
public class EquirectangularMovieGLSurfaceView extends GLSurfaceView {

    private EquirectangularMovieRenderer renderer;
    private MediaPlayer.OnPreparedListener onPreparedListener;

    public EquirectangularMovieGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must be called before setRenderer, so the renderer gets an OpenGL ES 2.0 context.
        setEGLContextClientVersion(2);
    }

    /**
     * Set the video source file to the renderer.
     * @param file the video source file
     * @throws IOException I/O error occurs during reading the file.
     */
    public void setDataSource(File file) throws IOException {
        DualfisheyeParameters params = DualfisheyeParametersReader.read(file);
        renderer = new EquirectangularMovieRenderer(file.getAbsolutePath(), params);
        renderer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Clears the player's prepared listener after the first callback. Only the first
                // preparation reaches onPreparedListener; later prepares from resume() do not.
                mp.setOnPreparedListener(null);
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
            }
        });
        // GLSurfaceView accepts setRenderer only once, so setDataSource may be called only once
        // per view.
        setRenderer(renderer);
    }

    /**
     * Reset the renderer's movie player.
     */
    public void reset() {
        renderer.reset();
    }

    /**
     * Resume the renderer. The renderer will be prepared again.
     * @throws IOException if the video source can't be read
     */
    public void resume() throws IOException {
        renderer.resume();
    }

    /**
     * Set the prepared listener to the movie player.
     * @param l the prepared listener
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    /**
     * Release the renderer when the view disappeared from the screen.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The renderer exists only after setDataSource has succeeded.
        if (renderer != null) {
            renderer.release();
        }
    }

}
