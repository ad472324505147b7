/*
 * Renders the first frame of a movie into a Bitmap with OpenGL. create sets up an EGL context, an
 * external OES texture and a SurfaceTexture on that texture, and releases them in reverse order.
 * draw has MediaPlayer decode frame 0 into the SurfaceTexture, then passes the texture, the video
 * width and any dual-fisheye parameters to MovieFrameDrawer. Each wait for a MediaPlayer callback
 * is limited to ten seconds and ends in a TimeoutException.
 */
package com.galvitro.dualfisheye;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.galvitro.dualfisheye.opengl.MovieFrameDrawer;
import com.galvitro.opengl.EGL10Manager;
import com.galvitro.opengl.OpenGLException;
import com.galvitro.opengl.Texture;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PosterFrameCreator {

    public static class PosterFrameCreatingFailedException extends Exception {
        public PosterFrameCreatingFailedException(String detailMessage) {
            super(detailMessage);
        }

        public PosterFrameCreatingFailedException(Exception e) {
            super(e);
        }
    }

    public static Bitmap create(File movieFile) throws PosterFrameCreatingFailedException {
        EGL10Manager egl = EGL10Manager.createContext();
        try {
            Texture texture = new Texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE0);
            try {
                SurfaceTexture surface = new SurfaceTexture(texture.getTextureId());
                try {
                    return draw(movieFile, texture, surface);
                } catch (InterruptedException | IOException | OpenGLException | TimeoutException e) {
                    throw new PosterFrameCreatingFailedException(e);
                } finally {
                    surface.release();
                }
            } finally {
                texture.release();
            }
        } finally {
            egl.release();
        }
    }

    private static Bitmap draw(File movieFile, Texture source, SurfaceTexture surfaceTexture) throws IOException, OpenGLException, TimeoutException, InterruptedException {
        int width = drawFirstFrame(movieFile.getAbsolutePath(), surfaceTexture);
        // params is null when the movie lacks the dual-fisheye boxes or cannot be read, and it is
        // passed to MovieFrameDrawer as it is.
        DualfisheyeParameters params = DualfisheyeParametersReader.readOrNull(movieFile);

        MovieFrameDrawer drawer = MovieFrameDrawer.createForBitmap(params, source, width);
        try {
            return drawer.draw(surfaceTexture, 0);
        } finally {
            drawer.release();
        }
    }

    private static int drawFirstFrame(String moviePath, SurfaceTexture surfaceTexture) throws IOException, TimeoutException, InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        // The listener is registered before the player exists, so a frame posted while the player
        // is being prepared still counts down the latch.
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                latch.countDown();
            }
        });
        MediaPlayer player = createPlayer(moviePath, surfaceTexture);
        try {
            // await returns false on timeout instead of throwing, so the remaining count is
            // checked afterwards.
            latch.await(10, TimeUnit.SECONDS);
            if (latch.getCount() != 0) {
                throw new TimeoutException();
            }
            // Latches the newest decoded frame into the external texture, so the drawer samples
            // frame 0.
            surfaceTexture.updateTexImage();
            // The width is read before the finally block releases the player.
            return player.getVideoWidth();
        } finally {
            player.release();
        }
    }

    private static MediaPlayer createPlayer(String moviePath, SurfaceTexture surfaceTexture) throws IOException, TimeoutException, InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        MediaPlayer player = new MediaPlayer();
        boolean succeeded = false;
        try {
            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    latch.countDown();
                }
            });
            player.setDataSource(moviePath);
            Surface surface = new Surface(surfaceTexture);
            try {
                player.setSurface(surface);
            } finally {
                surface.release();
            }
            player.setVolume(0F, 0F);
            player.prepare();
            player.start();
            player.pause();
            player.seekTo(0);
            // Waits up to ten seconds for the seek-complete callback; the second seekTo(0) is
            // issued whether or not the callback arrived.
            latch.await(10, TimeUnit.SECONDS);
            player.seekTo(0);
            if (latch.getCount() != 0) {
                throw new TimeoutException();
            }
            succeeded = true;
            return player;
        } finally {
            // On any failure the player is released here. On success the caller takes ownership
            // and releases it.
            if (!succeeded) {
                player.release();
            }
        }
    }
}
