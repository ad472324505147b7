/*
 * Runs one background thread that keeps a live MJPEG preview flowing from the camera controller to
 * a listener, reconnecting when the stream fails. start creates the thread, and stop asks it to
 * finish by clearing two volatile flags. The thread opens the preview connection and wraps it in
 * an MjpegInputStream. It then passes each non-null frame to the listener until too many null
 * frames arrive, a read fails, or stop is called. All state is static, so there is at most one
 * preview thread for the process. setTheta and setEventListener must be called before start.
 */
package com.galvitro.lib.service;

import android.util.Log;

import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.eventlistener.PreviewEventListener;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.util.MjpegInputStream;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Thread which gets the preview image and notify listener.
 *
 */
public class PreviewEventListeningService {
    /**
     * Frame health is judged in windows of MEASUREMENT_TIME (1000 ms): 5 or more null frames in
     * one window ends the read loop and forces a reconnect. MEASUREMENT_TIME is also the pause
     * between start checks and between reconnects.
     */
    private static final int MAX_COUNT_MJPEG_FALSE = 5;
    private static final int MEASUREMENT_TIME = 1000;
    private static final int RETRY_TIMES_TO_START_THREAD = 3;
    private static final int WAIT_FOR_PREVIEW_OPEN_SLEEP_TIME = 2000;

    /**
     * The worker reads these without null checks. A missing controller makes getLivePreview throw,
     * and the generic catch then ends the thread.
     */
    private static ThetaController thetaController = null;
    private static PreviewEventListener previewEventListener = null;
    private static MjpegInputStream mjpegInputStream = null;
    private static Thread eventListeningThread;
    /**
     * Volatile because stop writes them from the caller's thread while the worker polls them.
     * readMjpegFrameFlag ends the frame loop, and retryFlag ends the reconnect loop.
     */
    private static volatile boolean readMjpegFrameFlag = true;
    private static volatile boolean retryFlag = true;

    /**
     * Serializes start and stop against each other. closeInputStream uses the class monitor
     * instead.
     */
    private static final Object lock = new Object();

    /**
     * Start an thread which gets the preview image (Sync mode).
     */
    public static void start() {
        synchronized (lock) {
            // A dead or absent thread is replaced at once. A live thread with either flag set is
            // running normally, so nothing is started. A live thread with both flags cleared is
            // still winding down after stop, so the loop sleeps and checks again. After three
            // checks it returns without starting anything.
            for (int i = 0; i < RETRY_TIMES_TO_START_THREAD; i++) {
                if (eventListeningThread == null || !eventListeningThread.isAlive()) {
                    retryFlag = true;
                    readMjpegFrameFlag = true;
                    eventListeningThread = createEventListeningThread();
                    eventListeningThread.start();
                    break;
                }
                if (retryFlag || readMjpegFrameFlag) {
                    break;
                }
                try {
                    Thread.sleep(MEASUREMENT_TIME);
                } catch (InterruptedException e) {
                    Log.e("getLivePreview start", "Thread.sleep error", e);
                }
            }
        }
    }

    /**
     * Stop an thread which gets the preview image.
     */
    public static void stop() {
        synchronized (lock) {
            if (eventListeningThread != null) {
                // Only clears the flags and does not interrupt. The worker exits at its next flag
                // check, which comes after any readMjpegFrame in progress returns.
                readMjpegFrameFlag = false;
                retryFlag = false;
            }
        }
    }

    /**
     * Setter of retrieving thetaController.
     * @param thetaController ThetaController instance
     */
    public static void setTheta(ThetaController thetaController) {
        PreviewEventListeningService.thetaController = thetaController;
    }

    /**
     * Setter of retrieving parameter.
     * @param previewEventListener PreviewEventListener instance.
     */
    public static void setEventListener(PreviewEventListener previewEventListener) {
        PreviewEventListeningService.previewEventListener = previewEventListener;
    }

    private static Thread createEventListeningThread() {
        return new Thread(new Runnable() {
            public void run() {

                // Both flags are set by start before this thread begins, so a later stop ends it.
                while (retryFlag) {
                    // i counts null frames within the current window, which began at start.
                    int i = 0;
                    long start = System.currentTimeMillis();
                    HttpURLConnection connection;
                    try {
                        connection = thetaController.getLivePreview();
                    } catch (ThetaException e) {
                        try {
                            // When the preview cannot be opened, the capture mode is read and any
                            // mode other than "image" is reported to the listener. The thread then
                            // waits 2000 ms before deciding whether to retry.
                            String capturemode = thetaController.getOptions(new OptionNames().captureMode()).getCaptureMode();
                            if (!capturemode.equals("image")) {
                                previewEventListener.onCaptureModeChange(capturemode);
                            }
                            Thread.sleep(WAIT_FOR_PREVIEW_OPEN_SLEEP_TIME);
                        } catch (InterruptedException e1) {
                            Log.e("getLivePreview thread", "Thread.sleep error", e1);
                        } catch (ThetaIOException e1) {
                            previewEventListener.onError("stop", e1);
                        } catch (ThetaException e1) {
                            previewEventListener.onError("stop", e1);
                        }
                        // Only these two status values loop back, and the loop rechecks retryFlag.
                        // Any other status ends the thread.
                        if (1002 == e.getStatus() || 1007 == e.getStatus()) {
                            continue;
                        } else {
                            break;
                        }
                    } catch (ThetaIOException e) {
                        previewEventListener.onError("stop", e);
                        break;
                    } catch (Exception e) {
                        break;
                    }

                    try {
                        // If the stream cannot be built, the connection is disconnected and the
                        // thread ends instead of retrying.
                        mjpegInputStream = new MjpegInputStream(
                                connection);
                    } catch (IOException e) {
                        connection.disconnect();
                        break;
                    } catch (Exception e) {
                        connection.disconnect();
                        break;
                    }
                    while (readMjpegFrameFlag) {
                        try {
                            byte[] byteData = mjpegInputStream
                                    .readMjpegFrame();
                            if(byteData != null) {
                                previewEventListener.onGetFrameData(byteData);
                            } else {
                                i++;
                            }
                            // The count is checked only once a window has elapsed. For example, 3
                            // nulls after 1000 ms starts a new window with i reset to 0, while 6
                            // nulls ends the loop. Nulls can therefore pile past 5 before the
                            // check runs.
                            if ((System.currentTimeMillis() - start) < MEASUREMENT_TIME) {
                                // Nothing to do here.
                            } else if (i < MAX_COUNT_MJPEG_FALSE) {
                                start = System.currentTimeMillis();
                                i = 0;
                            } else {
                                break;
                            }
                        } catch (NullPointerException e) {
                            // Any failure, including one thrown by the listener, ends only the
                            // frame loop. The outer loop then reconnects if retryFlag is still
                            // true.
                            break;
                        } catch (IOException e) {
                            break;
                        } catch (Exception e) {
                            break;
                        }
                    }
                    // The stream is closed and the thread pauses 1000 ms before reconnecting.
                    // readMjpegFrameFlag is still true unless stop ran, so the next connection
                    // reads frames again.
                    closeInputStream();
                    try {
                        Thread.sleep(MEASUREMENT_TIME);
                    } catch (InterruptedException e) {
                        Log.d("getLivePreview retry", "Failed Thread.sleep", e);
                    }
                }
                closeInputStream();
                // Clearing the field lets start see no thread and create a fresh one.
                eventListeningThread = null;
            }
        });
    }

    /**
     * Being static synchronized, this locks the class object. Nulling the field after close makes
     * a second call, such as the one after the outer loop, do nothing.
     */
    private static synchronized void closeInputStream() {
        if (mjpegInputStream != null) {
            try {
                mjpegInputStream.close();
            } catch (IOException
                    | ArrayIndexOutOfBoundsException
                    | NullPointerException e) {
                Log.d("closeInputStream", "Exception: ", e);
            }
            mjpegInputStream = null;
        }
    }
}
