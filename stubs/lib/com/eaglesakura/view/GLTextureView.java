/*
 * Stand-in for eaglesakura's GLTextureView, an Android library that no registry serves. Written
 * from this app's calls only (view/TimelineTextureView, view/TimelineSphereAdapter,
 * opengl/TextureViewRenderer): a TextureView that, once its surface exists, runs the Renderer's
 * callbacks on its own GL thread with an EGL context of the chosen OpenGL ES version, drawing
 * continuously until paused or until the surface goes away.
 */
package com.eaglesakura.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * TextureView drawn by a Renderer on a GL thread of its own.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * OpenGL ES version of the context.
     */
    public enum GLESVersion {
        OpenGLES20(2);

        private final int clientVersion;

        GLESVersion(int clientVersion) {
            this.clientVersion = clientVersion;
        }
    }

    /**
     * Drawing callbacks, all called on the GL thread with the context current.
     */
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);

        void onSurfaceDestroyed(GL10 gl);
    }

    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final long FRAME_MILLIS = 16;

    private GLESVersion version = GLESVersion.OpenGLES20;
    private Renderer renderer;
    private GLThread thread;

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public GLTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(this);
    }

    /**
     * Sets the OpenGL ES version; call before setRenderer.
     */
    public void setVersion(GLESVersion version) {
        this.version = version;
    }

    /**
     * Sets the renderer. Drawing starts when the view's surface is available.
     */
    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
        SurfaceTexture surface = getSurfaceTexture();
        if (surface != null && thread == null) {
            startThread(surface, getWidth(), getHeight());
        }
    }

    /**
     * Resumes drawing after onPause.
     */
    public void onResume() {
        if (thread != null) {
            thread.setPaused(false);
        }
    }

    /**
     * Stops drawing; the GL context is kept until the surface goes away.
     */
    public void onPause() {
        if (thread != null) {
            thread.setPaused(true);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (renderer != null && thread == null) {
            startThread(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (thread != null) {
            thread.setSize(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (thread != null) {
            thread.finish();
            thread = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private void startThread(SurfaceTexture surface, int width, int height) {
        thread = new GLThread(surface, renderer, version.clientVersion);
        thread.setSize(width, height);
        thread.start();
    }

    /**
     * Owns the EGL context and window surface, and calls the renderer until finished.
     */
    private static class GLThread extends Thread {
        private final SurfaceTexture surfaceTexture;
        private final Renderer renderer;
        private final int clientVersion;
        private int width;
        private int height;
        private boolean sizeChanged;
        private boolean paused;
        private boolean finished;

        GLThread(SurfaceTexture surfaceTexture, Renderer renderer, int clientVersion) {
            super("GLTextureView");
            this.surfaceTexture = surfaceTexture;
            this.renderer = renderer;
            this.clientVersion = clientVersion;
        }

        synchronized void setSize(int width, int height) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
        }

        synchronized void setPaused(boolean paused) {
            this.paused = paused;
            notifyAll();
        }

        /**
         * Ends the thread and waits for it, so the surface is released only after the last
         * callback.
         */
        void finish() {
            synchronized (this) {
                finished = true;
                notifyAll();
            }
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display, new int[2]);
            int[] attributes = {
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 16,
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            if (!egl.eglChooseConfig(display, attributes, configs, 1, numConfigs) || numConfigs[0] == 0) {
                egl.eglTerminate(display);
                return;
            }
            EGLConfig config = configs[0];
            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                    new int[]{EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL10.EGL_NONE});
            EGLSurface surface = egl.eglCreateWindowSurface(display, config, surfaceTexture, null);
            if (context == EGL10.EGL_NO_CONTEXT || surface == EGL10.EGL_NO_SURFACE
                    || !egl.eglMakeCurrent(display, surface, surface, context)) {
                egl.eglTerminate(display);
                return;
            }
            GL10 gl = (GL10) context.getGL();

            renderer.onSurfaceCreated(gl, config);
            try {
                while (true) {
                    int drawWidth;
                    int drawHeight;
                    boolean changed;
                    synchronized (this) {
                        while (paused && !finished) {
                            wait();
                        }
                        if (finished) {
                            break;
                        }
                        drawWidth = width;
                        drawHeight = height;
                        changed = sizeChanged;
                        sizeChanged = false;
                    }
                    if (changed) {
                        renderer.onSurfaceChanged(gl, drawWidth, drawHeight);
                    }
                    renderer.onDrawFrame(gl);
                    egl.eglSwapBuffers(display, surface);
                    Thread.sleep(FRAME_MILLIS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                renderer.onSurfaceDestroyed(gl);
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display, surface);
                egl.eglDestroyContext(display, context);
                egl.eglTerminate(display);
            }
        }
    }
}
