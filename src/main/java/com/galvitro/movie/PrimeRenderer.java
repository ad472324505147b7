/*
 * Plays a movie onto a textured sphere inside a GLSurfaceView. On the GL thread, onSurfaceCreated
 * builds an inner Renderer, which routes the player's output through a SurfaceTexture into an
 * external OES texture. On each frame it updates the view direction, latches the newest decoded
 * frame and draws the sphere. One of four Drawer instances decides whether the sphere fills the
 * surface or is drawn twice in two viewports. When dual-fisheye parameters are given, the playback
 * time of the latched frame picks a tilt matrix from the accelerometer stream for the draw.
 */
package com.galvitro.movie;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.galvitro.MovieSphereViewActivity;
import com.galvitro.dualfisheye.DualfisheyeParameters;
import com.galvitro.dualfisheye.accelsensor.AccelSensorStreamEmbed;
import com.galvitro.opengl.OpenGLException;
import com.galvitro.opengl.SightPosition;
import com.galvitro.opengl.Texture;
import com.galvitro.sphere.SplitPattern;
import com.galvitro.util.Logger;
import com.galvitro.util.Matrix3;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PrimeRenderer implements GLSurfaceView.Renderer {
    private static final Logger LOG = new Logger(PrimeRenderer.class.getSimpleName());

    /**
     * onPrepare runs on the GL thread each time prepareTexture hands a new Surface to the player,
     * including once during Renderer construction.
     */
    public interface MovieRendererStateListener {
        void onPrepare();
    }

    private final MovieSphereViewActivity activity;
    private final SightPosition sight;
    private final ThetaMoviePlayer player;
    private final DualfisheyeParameters dualfisheyeParameters;
    /**
     * Holds the initial pattern only until onSurfaceCreated applies it to the drawer and clears
     * it; after that, getSplitPattern derives the pattern from impl.
     */
    private SplitPattern splitPattern;

    /**
     * Non-null only for dual-fisheye sources, and every read sits behind an isDualfisheye() check.
     */
    private final AccelSensorStreamEmbed accelSensorStreamEmbed;
    /**
     * Stays null until onSurfaceCreated succeeds; while it is null, onDrawFrame draws nothing and
     * setSplitPattern ignores its argument.
     */
    private Renderer impl = null;
    private int width = 0;
    private int height = 0;
    /**
     * Holds the last surface height seen in portrait (height > width) and keeps its old value,
     * initially 0, in landscape; single-pane drawing passes it as the frameSize to the
     * perspective.
     */
    private int verticalHeight = 0;
    private MovieRendererStateListener stateListener;
    private SightPosition.SightPositionListener positionListener;
    /**
     * Pushed to the shader on every sphere draw, so a change shows on the next frame.
     */
    private boolean fullRange;

    public void setStateListener(MovieRendererStateListener listener) {
        this.stateListener = listener;
    }

    /**
     * Passing null dual-fisheye parameters selects the PrimeShader and Sphere path and leaves
     * accelSensorStreamEmbed null.
     */
    public static PrimeRenderer createForEquirectangular(MovieSphereViewActivity activity, SightPosition sight,
            ThetaMoviePlayer player, SplitPattern initSplitPattern, SightPosition.SightPositionListener listener) {
        return new PrimeRenderer(activity, sight, player, null, initSplitPattern, listener);
    }

    /**
     * dualfisheyeParameters must be non-null here, because the constructor reads its accelerometer
     * stream.
     */
    public static PrimeRenderer createForDualfisheye(MovieSphereViewActivity activity, SightPosition sight,
            ThetaMoviePlayer player, DualfisheyeParameters dualfisheyeParameters,
            SplitPattern initSplitPattern, SightPosition.SightPositionListener listener) {
        return new PrimeRenderer(activity, sight, player, dualfisheyeParameters, initSplitPattern, listener);
    }

    private PrimeRenderer(MovieSphereViewActivity activity, SightPosition sight, ThetaMoviePlayer player,
                          DualfisheyeParameters dualfisheyeParameters, SplitPattern initSplitPattern,
                          SightPosition.SightPositionListener listener) {
        this.activity = activity;
        this.sight = sight;
        this.player = player;
        this.dualfisheyeParameters = dualfisheyeParameters;
        this.splitPattern = initSplitPattern;

        if (isDualfisheye()) {
            this.accelSensorStreamEmbed = dualfisheyeParameters.getAccelSensorStreamEmbed();
        } else {
            this.accelSensorStreamEmbed = null;
        }

        positionListener = listener;
    }

    //thread=GLThread
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        LOG.d("onSurfaceCreated: " + gl.getClass());
        try {
            // On a re-created surface, impl still points to the previous Renderer, so this keeps
            // the pattern in use before the GL context was lost; on first creation without an
            // initial pattern, it yields FullScreen.
            if (splitPattern == null) {
                splitPattern = getSplitPattern();
            }
            // Construction compiles shaders, uploads sphere buffers and hands the player a
            // Surface, so it needs the GL context that is current only on this thread.
            impl = new Renderer();
            // The constructor defaults to FULL_SCREEN; this overrides it with the pending pattern,
            // and clearing the field makes later reads go through impl.
            setSplitPattern(splitPattern);
            splitPattern = null;
        } catch (IOException e) {
            LOG.e("Failed to create real renderer.", e);
        } catch (OpenGLException e) {
            LOG.e("Failed to create real renderer.", e);
        }
    }

    //thread=GLThread
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        // Only portrait sizes update verticalHeight.
        if (height > width) {
            this.verticalHeight = height;
        }
        LOG.d("onSurfaceChanged: " + width + " x " + height + ", frame: " + this.verticalHeight);
    }

    //thread=GLThread
    @Override
    public void onDrawFrame(GL10 gl) {
        if (this.impl == null) {
            return;
        }
        // The player still lacks an output surface, so a new one wrapping the same texture is
        // given to it.
        if (player.isSurfacePreparing()) {
            LOG.d("Surface has not set.");
            impl.prepareTexture();
        }
        // activity.updateViews is called on the GL thread once per drawn frame.
        if (player.isPrepared()) {
            impl.drawFrameUpdateCall();
            activity.updateViews();
        }
    }

    public SightPosition getSight() {
        return sight;
    }

    /**
     * Compares drawer instances by identity; with no impl it returns FullScreen, even if an
     * initial pattern was passed to the factory.
     */
    public SplitPattern getSplitPattern() {
        return impl == null ? SplitPattern.FullScreen
                : impl.drawer == impl.TWO_PANE ? SplitPattern.TwoPane
                : impl.drawer == impl.VR_FULL_SCREEN ? SplitPattern.VRFullScreen
                : impl.drawer == impl.VR_TWO_PANE ? SplitPattern.VRTwoPane
                : SplitPattern.FullScreen;
    }

    /**
     * Calls made before onSurfaceCreated are dropped, so the first pattern has to come through the
     * factory's initSplitPattern; otherwise the change applies on the next onDrawFrame.
     */
    public void setSplitPattern(SplitPattern pattern) {
        if (this.impl == null) {
            return;
        }
        switch (pattern) {
        case FullScreen:
            impl.drawer = impl.FULL_SCREEN;
            break;
        case TwoPane:
            impl.drawer = impl.TWO_PANE;
            break;
        case VRFullScreen:
            impl.drawer = impl.VR_FULL_SCREEN;
            break;
        case VRTwoPane:
            impl.drawer = impl.VR_TWO_PANE;
            break;
        default:
            break;
        }
    }

    public void setFullRange(boolean fullRange) {
        this.fullRange = fullRange;
    }

    private boolean isDualfisheye() {
        return dualfisheyeParameters != null;
    }

    /**
     * Bridges SurfaceTexture frame notifications to GL-thread drawing. onFrameAvailable may run on
     * another thread, so it only sets a flag under the same lock that updateSurface holds.
     */
    private static class TextureUpdater implements SurfaceTexture.OnFrameAvailableListener {
        private final SurfaceTexture texture;
        private boolean available = false;
        private Renderer renderer;
        /**
         * Player position recorded when the currently latched frame was taken, so the tilt lookup
         * matches the image on screen; when no new frame has arrived, the previous value is
         * reused.
         */
        private int synchronizedCurrentTime;

        public static TextureUpdater newInstance(SurfaceTexture texture, Renderer renderer) {
            TextureUpdater updater = new TextureUpdater(texture);
            updater.texture.setOnFrameAvailableListener(updater);
            updater.renderer = renderer;
            return updater;
        }

        private TextureUpdater(SurfaceTexture texture) {
            this.texture = texture;
        }

        /**
         * Each call wraps the same SurfaceTexture in a new Surface; prepareTexture releases its
         * own reference right after passing it to the player.
         */
        public Surface newSurface() {
            return new Surface(texture);
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            synchronized (this) {
                this.available = true;
            }
        }

        //thread=GLThread
        public void updateSurface(MovieShader shader, int currentTime) {
            // Drawing runs inside the lock, so a frame notification waits until the draw finishes.
            // The sphere is redrawn on every call, even without a new frame, so view changes still
            // appear on screen.
            synchronized (this) {
                if (available) {
                    // updateTexImage requires the GL context, so this runs only on the GL thread,
                    // and the transform matrix must be read after it.
                    this.texture.updateTexImage();
                    shader.updateTransformMatrix(texture);
                    available = false;
                    synchronizedCurrentTime = currentTime;
                }
                renderer.drawFrameSyncDraw(synchronizedCurrentTime);
            }
        }
    }

    /**
     * Drawing happens in two phases: drawFrameUpdateCall updates the view and latches a frame, and
     * TextureUpdater then calls back into drawFrameSyncDraw with the latched frame's time.
     */
    private interface Drawer {
        void drawFrameUpdateCall();
        void drawFrameSyncDraw(int synchronizedCurrentTime);
    }

    private class Renderer {
        private final MovieShader shader;
        private final MovieSphere sphere;
        private final TextureUpdater textureUpdater;

        private Drawer drawer;

        /**
         * Uses one viewport covering the whole surface.
         */
        private final Drawer FULL_SCREEN = new Drawer() {
            public void drawFrameUpdateCall() {
                Renderer.this.updateModels(positionListener);
                int currentTime = player.getCurrentPosition();
                textureUpdater.updateSurface(shader, currentTime);
            }
            public void drawFrameSyncDraw(int synchronizedCurrentTime) {
                GLES20.glViewport(0, 0, width, height);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                if (isDualfisheye()) {
                    // Converts milliseconds to a frame index at getBaseRate() per second; for
                    // example, a rate of 30 at 2500 ms gives 30 * 2500 / 1000 = 75.
                    int frameIndex = accelSensorStreamEmbed.getBaseRate() * synchronizedCurrentTime / 1000;
                    Matrix3 tiltMatrix = accelSensorStreamEmbed.acquire_tiltMatrixForPlay(frameIndex, -1, 0);
                    drawSphereDualfish(tiltMatrix);
                } else {
                    drawSphereEqui();
                }
            }
         };

        /**
         * Draws the current sight and a second sight from getAnotherSight(180) in two panes; the
         * surface is cleared before the view update, because drawTwoPanes does not clear.
         */
        private final Drawer TWO_PANE = new Drawer() {
            public void drawFrameUpdateCall() {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                Renderer.this.updateModels(positionListener);
                int currentTime = player.getCurrentPosition();
                textureUpdater.updateSurface(shader, currentTime);
            }
            public void drawFrameSyncDraw(int synchronizedCurrentTime) {
                drawTwoPanes(synchronizedCurrentTime, sight.getAnotherSight(180));
            }
        };

        /**
         * Draws the same image as FULL_SCREEN and differs only by an extra clear in the update
         * phase.
         */
        private final Drawer VR_FULL_SCREEN = new Drawer() {
            public void drawFrameUpdateCall() {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                Renderer.this.updateModels(positionListener);
                int currentTime = player.getCurrentPosition();
                textureUpdater.updateSurface(shader, currentTime);
            }
            public void drawFrameSyncDraw(int synchronizedCurrentTime) {
                GLES20.glViewport(0, 0, width, height);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                if (isDualfisheye()) {
                    int frameIndex = accelSensorStreamEmbed.getBaseRate() * synchronizedCurrentTime / 1000;
                    Matrix3 tiltMatrix = accelSensorStreamEmbed.acquire_tiltMatrixForPlay(frameIndex, -1, 0);
                    drawSphereDualfish(tiltMatrix);
                } else {
                    drawSphereEqui();
                }
            }
        };

        /**
         * Both panes use the same sight.
         */
        private final Drawer VR_TWO_PANE = new Drawer() {
            public void drawFrameUpdateCall() {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                Renderer.this.updateModels(positionListener);
                int currentTime = player.getCurrentPosition();
                textureUpdater.updateSurface(shader, currentTime);
            }
            public void drawFrameSyncDraw(int synchronizedCurrentTime) {
                drawTwoPanes(synchronizedCurrentTime, sight);
            }
        };

        //thread=GLThread
        public Renderer() throws IOException, OpenGLException {
            // SurfaceTexture output can only be sampled through an external OES texture, bound
            // here on texture unit 0.
            Texture srcTexture = new Texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE0);
            SurfaceTexture surfaceTexture = srcTexture.newSurfaceTexture();

            // shader and sphere are assigned after this, but frame callbacks only set a flag;
            // drawing starts only through drawFrameUpdateCall, after construction has finished.
            this.textureUpdater = TextureUpdater.newInstance(surfaceTexture, this);
            drawer = FULL_SCREEN;

            // Each shader is paired with its own sphere type, because the draw helpers cast shader
            // to DualfishPrimeShader or PrimeShader according to isDualfisheye().
            if (isDualfisheye()) {
                this.shader = new DualfishPrimeShader();
                DualfishPrimeShader dfpShader = (DualfishPrimeShader) shader;
                this.sphere = new DualfishSphere(dfpShader.getTextureHandle(),
                                                 dfpShader.getVertexHandle(),
                                                 dfpShader.getUVHandle1(),
                                                 dfpShader.getUVHandle2(),
                                                 dfpShader.getBlendHandle(),
                                                 srcTexture,
                                                 dualfisheyeParameters);
            } else {
                this.shader = new PrimeShader();
                PrimeShader pShader = (PrimeShader) shader;
                this.sphere = new Sphere(pShader.getTextureHandle(),
                                         pShader.getVertexHandle(),
                                         pShader.getUVHandle(),
                                         srcTexture);
            }

            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            GLES20.glClearColor(0f, 0f, 0f, 1f);
            // Gives the player its first output surface and fires onPrepare.
            prepareTexture();
        }

        //thread=GLThread
        public void drawFrameUpdateCall() {
            if (drawer != null) {
                drawer.drawFrameUpdateCall();
            }
        }

        //thread=GLThread
        public void drawFrameSyncDraw(int synchronizedCurrentTime) {
            if (drawer != null) {
                drawer.drawFrameSyncDraw(synchronizedCurrentTime);
            }
        }

        //thread=GLThread
        public void prepareTexture() {
            LOG.d("prepareTexture");
            Surface surface = textureUpdater.newSurface();
            player.setSurface(surface);
            // Only this local reference is released after setSurface.
            surface.release();
            if (stateListener != null) {
                stateListener.onPrepare();
            }
        }

        private void drawSphereEqui() {
            drawSphereEqui(sight, verticalHeight, width, height);
        }

        /**
         * Attaches the program before setting uniforms, because the matrix and fullRange uploads
         * act on this shader.
         */
        private void drawSphereEqui(SightPosition sight, int frameSize, int width, int height) {
            shader.attach();
            PrimeShader pShader = (PrimeShader) shader;
            pShader.updateMatrix(sight, frameSize, width, height);
            pShader.setFullRange(fullRange);
            sphere.draw();
        }

        private void drawSphereDualfish(Matrix3 tiltMatrix) {
            drawSphereDualfish(tiltMatrix, sight, verticalHeight, width, height);
        }

        private void drawSphereDualfish(Matrix3 tiltMatrix, SightPosition sight, int frameSize, int width, int height) {
            shader.attach();
            DualfishPrimeShader dfpShader = (DualfishPrimeShader) shader;
            dfpShader.updateMatrix(sight, frameSize, tiltMatrix, width, height);
            dfpShader.setFullRange(fullRange);
            sphere.draw();
        }

        /**
         * Advances camera angle and fling motion before the listener sees the sight, so the
         * listener and the following draw use the same state.
         */
        private void updateModels(SightPosition.SightPositionListener positionListener) {
            sight.updateCameraAngleAndPosition();
            sight.applyFling();
            if (positionListener != null) {
                positionListener.onUpdatePosition(sight);
            }
        }

        /**
         * Portrait stacks the panes and landscape puts them side by side, with any odd pixel going
         * to the second pane. For example, a height of 1001 gives h1=500 and h2=501, and dy=501
         * puts the primary sight on top, since GL viewports start at the bottom left.
         */
        private void drawTwoPanes(int synchronizedCurrentTime, SightPosition secondarySight) {
            if (width < height) {
                int h1 = height / 2;
                int h2 = height - h1;
                int dy = h2;
                drawTwoPanes(synchronizedCurrentTime, secondarySight, width, h1, width, h2, 0, dy);
            } else {
                int w1 = width / 2;
                int w2 = width - w1;
                int dx = w1;
                drawTwoPanes(synchronizedCurrentTime, secondarySight, w1, height, w2, height, dx, 0);
            }
        }

        /**
         * One tilt matrix is computed and shared by both panes, and each pane passes frameSize 0
         * instead of verticalHeight.
         */
        private void drawTwoPanes(
                int synchronizedCurrentTime, SightPosition secondarySight, int w1, int h1, int w2, int h2, int dx, int dy) {
            if (isDualfisheye()) {
                int frameIndex = accelSensorStreamEmbed.getBaseRate() * synchronizedCurrentTime / 1000;
                Matrix3 tiltMatrix = accelSensorStreamEmbed.acquire_tiltMatrixForPlay(frameIndex, -1, 0);
                GLES20.glViewport(0, dy, w1, h1);
                drawSphereDualfish(tiltMatrix, sight, 0, w1, h1);
                GLES20.glViewport(dx, 0, w2, h2);
                drawSphereDualfish(tiltMatrix, secondarySight, 0, w2, h2);
            } else {
                GLES20.glViewport(0, dy, w1, h1);
                drawSphereEqui(sight, 0, w1, h1);
                GLES20.glViewport(dx, 0, w2, h2);
                drawSphereEqui(secondarySight, 0, w2, h2);
            }
        }
    }
}
