/*
 * Draws a live preview onto a surface. Frames arrive as encoded image bytes through the preview
 * listener callbacks and are decoded into a bitmap held under a lock; a background thread keeps
 * copying the latest bitmap onto the surface canvas, scaled from a source rectangle to the view
 * width. start launches that thread and stop ends it, and drawing happens only between
 * surfaceCreated and surfaceDestroyed. The source rectangle is static, so setPreviewSize changes
 * it for every instance, and surfaceChanged sizes the view to its aspect ratio. Errors and
 * capture-mode changes go to the listener set through setPreviewErrorListener.
 */
package com.galvitro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.galvitro.R;
import com.galvitro.eventlistener.OnPreviewErrorListener;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.eventlistener.PreviewEventListener;

public class EquiPreviewSurfaceView extends SurfaceView implements SurfaceHolder.Callback, PreviewEventListener {
    private SurfaceHolder mHolder;
    private volatile Thread mThread = null;
    // Volatile: the draw thread reads both in its loop while the UI thread sets them.
    private volatile boolean surfaceDone = false;
    private volatile boolean mRun = false;
    private static final String TAG = EquiPreviewSurfaceView.class.getSimpleName();
    private static final int JPEG_RECT_LEFT = 0;
    private static final int JPEG_RECT_TOP = 0;
    private static final int JPEG_RECT_CUT = 0;
    private static final int JPEG_RECT_RIGHT_MID = 1024;
    private static final int JPEG_RECT_BOTTOM_MID = 512;
    private static final int JPEG_RECT_RIGHT_LOW = 640;
    private static final int JPEG_RECT_BOTTOM_LOW = 320;

    /**
     * Region of the frame bitmap that is drawn; it is static and replaced by setPreviewSize, and
     * surfaceChanged reads it to work out the view height.
     */
    private static Rect src;
    /**
     * Destination covering the view width and the adjusted height; set in surfaceChanged.
     */
    private Rect dst;

    /**
     * Latest decoded frame; it is swapped and read only while holding lock.
     */
    private Bitmap bitmapBuffer;
    private final Object lock = new Object();
    private OnPreviewErrorListener settingPreviewErrorListener;


    public EquiPreviewSurfaceView(final Context context, final AttributeSet attrs,
                                  final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public EquiPreviewSurfaceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EquiPreviewSurfaceView(final Context context) {
        super(context);
        init(context);
    }


    /**
     * Each thread redraws the latest frame on every pass of its loop, with no wait between passes.
     */
    private Thread createThread() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Paint p = new Paint();
                Canvas c = null;

                // Repeats until stop clears mRun or a newer draw thread replaces this one. It draws
                // only while the surface exists.
                while (mRun && mThread == Thread.currentThread()) {
                    if (surfaceDone) {
                        try {
                            // The holder monitor keeps locking, drawing and posting together; the
                            // frame lock is held only while the bitmap is drawn.
                            synchronized (mHolder) {
                                // lockCanvas can return null when the surface is gone, and then
                                // drawColor throws; that exception is logged, and the finally
                                // posts only a canvas that was really locked.
                                c = mHolder.lockCanvas();
                                c.drawColor(Color.BLACK);
                                synchronized (lock) {
                                    if (bitmapBuffer != null) {
                                        c.drawBitmap(bitmapBuffer, src, dst, p);
                                    }
                                }
                            }
                        } catch (NullPointerException e) {
                            Log.d(TAG, "NullPointerExcetpion", e);
                        } finally {
                            if (c != null) {
                                mHolder.unlockCanvasAndPost(c);
                            }
                        }
                    }
                }
            }
        });
        return thread;
    }

    @Override
    public void onGetFrameData(byte[] frameData) {
        setFrameData(frameData);
    }

    public void setFrameData(byte[] frameData) {
        // Bytes that do not decode leave the previous frame on screen; decoding happens before
        // taking the lock, so the draw thread waits only for the reference swap.
        Bitmap bm = BitmapFactory.decodeByteArray(frameData, 0, frameData.length);
        if (bm != null) {
            synchronized (lock) {
                bitmapBuffer = bm;
            }
        }
    }

    @Override
    public void onError(String stars, Exception e) {
        // Only ThetaIOException is forwarded, as a bare error signal; other exceptions and the
        // message are not passed on.
        if (e instanceof ThetaIOException) {
            settingPreviewErrorListener.onError();
        }
    }

    @Override
    public void onCaptureModeChange(String cerror) {
        // Forwarded unchanged; like onError, this expects a listener to have been set.
        settingPreviewErrorListener.onCaptureModeChange(cerror);
    }

    private void init(Context context) {
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Starts with the smaller source region; a later setPreviewSize call or the construction
        // of another instance replaces it for all instances.
        src = new Rect(JPEG_RECT_LEFT, JPEG_RECT_TOP, JPEG_RECT_RIGHT_LOW, JPEG_RECT_BOTTOM_LOW);
    }

    public void start() {
        mRun = true;
        // A new thread is made only when none is running, so repeated start calls do not stack
        // threads.
        if (mThread == null || !mThread.isAlive()) {
            mThread = createThread();
            mThread.start();
        }
    }

    public void stop() {
        // Clearing mThread makes the running thread fail its identity check and exit after its
        // current pass; a start before then creates a new thread, and the old one still exits
        // because it no longer matches.
        mRun = false;
        mThread = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        ViewGroup.LayoutParams lp = getLayoutParams();

        // Keeps the source aspect ratio at the given width: with a 640 by 320 source and width
        // 1080, the height becomes 540.
        int height_adjust = src.height() * width / src.width();
        lp.width = width;
        lp.height = height_adjust;
        setLayoutParams(lp);
        dst = new Rect(0, 0, width, height_adjust);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Lets the draw thread use the surface from now on; the surface is first filled once with
        // the capture background colour.
        surfaceDone = true;
        Canvas c = holder.lockCanvas();
        c.drawColor(getResources().getColor(R.color.capture_bg));
        holder.unlockCanvasAndPost(c);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The draw thread keeps looping but stops locking the canvas until a new surface is
        // created.
        surfaceDone = false;
    }

    public boolean isStreaming() {
        return mRun;
    }

    public void setPreviewErrorListener(OnPreviewErrorListener listener) {
        this.settingPreviewErrorListener = listener;
    }

    public static void setPreviewSize(String modelName) {
        // One model name gets the 1024 by 512 source region; any other name, null included, gets
        // 640 by 320.
        if ("RICOH THETA V".equals(modelName)) {
            src = new Rect(JPEG_RECT_LEFT, JPEG_RECT_TOP, JPEG_RECT_RIGHT_MID, JPEG_RECT_BOTTOM_MID);
        } else {
            src = new Rect(JPEG_RECT_LEFT, JPEG_RECT_TOP, JPEG_RECT_RIGHT_LOW, JPEG_RECT_BOTTOM_LOW);
        }
    }
}
