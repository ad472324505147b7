package com.galvitro.view.trimmovie;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.galvitro.dualfisheye.DualfisheyeParameters;
import com.galvitro.dualfisheye.opengl.MovieFrameDrawer;
import com.galvitro.opengl.OpenGLException;
import com.galvitro.opengl.Texture;
import com.galvitro.util.Logger;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Equirectangular image movie display renderer.
 */
public class EquirectangularMovieRenderer implements GLSurfaceView.Renderer {

    private static final Logger LOG = new Logger(EquirectangularMovieRenderer.class.getSimpleName());

    private String path;
    private DualfisheyeParameters params;
    private RendererFriendlyMediaPlayer player = new RendererFriendlyMediaPlayer();

    private int framePosition = 0;
    private Texture texture;
    private SurfaceTexture surfaceTexture;
    /**
     * -1 means no new frame is waiting. Otherwise it holds the player position at the moment a
     * frame arrived. It is written on the frame listener's thread and read on the GL thread.
     */
    private AtomicInteger availableFramePosition = new AtomicInteger(-1);
    private MovieFrameDrawer drawer;

    private MediaPlayer.OnPreparedListener onPreparedListener;

    /**
     * Constructor
     * @param path video source path
     * @param params dual fisheye parameters of the video
     * @throws IOException video information read error
     */
    public EquirectangularMovieRenderer(String path, DualfisheyeParameters params)
            throws IOException {
        texture = new Texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE0);
        surfaceTexture = texture.newSurfaceTexture();

        this.path = path;
        this.params = params;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
            }
        });
        // Only sets the source here. Preparation waits for onSurfaceCreated, because the player
        // needs its output surface first.
        player.setDataSource(path);
    }

    /**
     * Reset the movie player.
     */
    public void reset() {
        player.reset();
    }

    /**
     * Resume the renderer. The renderer will be prepared again.
     * @throws IOException if the video source can't be read
     */
    public void resume() throws IOException {
        // After reset() the player needs its source and a prepare again. This prepare is
        // synchronous and runs on the caller's thread.
        player.setDataSource(path);
        player.prepare();
    }

    /**
     * Set the prepared listener to the movie player.
     * @param l the prepared listener
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    /**
     * Release all resources.
     */
    public void release() {
        player.release();
        surfaceTexture.release();
    }

    /**
     * It is called when a surface is created.
     * @param gl OpenGL ES 1.0 interface
     * @param config EGL configuration
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        surfaceTexture.setOnFrameAvailableListener(
                new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        // Records which playback position this frame belongs to, for onDrawFrame
                        // to pick up.
                        availableFramePosition.set(player.getCurrentPosition());
                    }
                });

        Surface surface = new Surface(surfaceTexture);
        try {
            player.setSurface(surface);
        } finally {
            surface.release();
        }
        // The prepared listener fires once this asynchronous prepare completes.
        player.prepareAsync();
    }

    /**
     * It is called when a surface change is made.
     * @param gl OpenGL ES 1.0 interface.
     * @param width Surface width
     * @param height 	Surface height
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        try {
            // The drawer depends on the surface width, so it is rebuilt on every size change.
            // Failures are rethrown unchecked because Renderer callbacks cannot throw checked
            // exceptions.
            drawer = MovieFrameDrawer.createForContext(params, texture, width);
        } catch (IOException | OpenGLException e) {
            LOG.e("SurfaceCreate failed.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * It is called when a graphic is drawn.
     * @param gl OpenGL ES 1.0 interface.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // getAndSet(-1) consumes the flag, so each arriving frame is latched by updateTexImage
        // only once. Without a new frame, the last texture is drawn again at the previous
        // framePosition.
        int position = availableFramePosition.getAndSet(-1);
        if (position >= 0) {
            surfaceTexture.updateTexImage();
            framePosition = position;
            // Tells the player the previous seek's frame has reached the texture, so a queued seek
            // may proceed.
            player.onSurfaceTextureUpdated();
        }
        drawer.draw(surfaceTexture, framePosition);
    }

}
