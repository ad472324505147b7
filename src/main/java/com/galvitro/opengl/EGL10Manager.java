/*
 * createContext brings up the default display, picks the first RGBA8888, pbuffer-capable ES 2
 * config, creates the context and pbuffer from it and binds them, then hands the four handles to
 * an instance whose release undoes the steps in reverse. Once eglInitialize has succeeded, every
 * failure path terminates the display before throwing IllegalStateException.
 */
package com.galvitro.opengl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 *
 * 画面を持たないOpenGL ES 2.0のコンテキスト
 * 呼び出したスレッドで、1x1のPbufferサーフェスとともにカレントにする。描画結果はフレームバッファオブジェクトで受け取る。
 *
 */
public class EGL10Manager {

    /**
     * Paired with 2 in eglCreateContext; without this attribute EGL creates an ES 1.x context.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final EGL10 egl;
    private final EGLDisplay display;
    private final EGLContext context;
    private final EGLSurface surface;

    private EGL10Manager(EGL10 egl, EGLDisplay display, EGLContext context, EGLSurface surface) {
        this.egl = egl;
        this.display = display;
        this.context = context;
        this.surface = surface;
    }

    /**
     * コンテキストを生成し、呼び出したスレッドでカレントにする
     *
     * @return 生成したコンテキスト (使い終わったらrelease)
     * @throws IllegalStateException EGLの初期化が失敗した場合
     */
    public static EGL10Manager createContext() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2])) {
            throw new IllegalStateException("eglInitialize failed: 0x" + Integer.toHexString(egl.eglGetError()));
        }

        int[] configAttributes = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                EGL10.EGL_NONE
        };
        // Room for one config: the first match is the one used.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // A successful call may still match nothing, so numConfigs is checked as well; no instance
        // exists yet, so the display is terminated here.
        if (!egl.eglChooseConfig(display, configAttributes, configs, 1, numConfigs) || numConfigs[0] == 0) {
            egl.eglTerminate(display);
            throw new IllegalStateException("eglChooseConfig found no config");
        }

        EGLContext context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT,
                new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        EGLSurface surface = egl.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE});
        // Built before the checks so release can free whatever was created; release skips handles
        // that came back as NO_CONTEXT or NO_SURFACE.
        EGL10Manager manager = new EGL10Manager(egl, display, context, surface);
        if (context == EGL10.EGL_NO_CONTEXT || surface == EGL10.EGL_NO_SURFACE
                || !egl.eglMakeCurrent(display, surface, surface, context)) {
            // Read before release, whose EGL calls would replace the error code.
            int error = egl.eglGetError();
            manager.release();
            throw new IllegalStateException("EGL context creation failed: 0x" + Integer.toHexString(error));
        }
        return manager;
    }

    /**
     * コンテキストを外して破棄する
     */
    public void release() {
        // Unbinding first means the context and surface are not current when destroyed, so they
        // are freed at once.
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        if (surface != EGL10.EGL_NO_SURFACE) {
            egl.eglDestroySurface(display, surface);
        }
        if (context != EGL10.EGL_NO_CONTEXT) {
            egl.eglDestroyContext(display, context);
        }
        egl.eglTerminate(display);
    }
}
