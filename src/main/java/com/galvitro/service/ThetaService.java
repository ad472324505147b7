/*
 * Runs a bound Android service that lets clients drive a camera over its HTTP API on Wi-Fi or over
 * BLE, through the binder stub mBinder. Each camera command runs in an AsyncTask. Session start
 * and option writes block on the task's result while holding lock, so they don't overlap. Results
 * reach clients through three RemoteCallbackLists, serialized by broadcastLock, and screen and
 * connection changes go out as app broadcasts. The tasks share theta, firm, currentCameraState,
 * the preview thread with its two flags, and the saved option preferences.
 */
package com.galvitro.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.galvitro.R;
import com.galvitro.ThetaApplication;
import com.galvitro.ThetaApplicationException;
import com.galvitro.ThetaBleStateCallback;
import com.galvitro.ThetaMovieStateCallback;
import com.galvitro.ThetaServiceCallback;
import com.galvitro.ThetaServiceInterface;
import com.galvitro.camera.settingvalue.AppExposureProgram;
import com.galvitro.camera.settingvalue.AppWhiteBalance;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.db.DBAdapter;
import com.galvitro.entity.CameraFirmVersion;
import com.galvitro.entity.Photo;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.ble.BleConnector;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.ble.entity.ExecuteTable;
import com.galvitro.lib.ble.entity.StateTable;
import com.galvitro.lib.event.BleStateUpdateListener;
import com.galvitro.lib.event.StateUpdateListener;
import com.galvitro.lib.eventlistener.DataReceivingListener;
import com.galvitro.lib.http.entity.AutoBracket;
import com.galvitro.lib.http.entity.CameraState;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.FileFormat;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.State;
import com.galvitro.lib.http.entity.StateResponseBody;
import com.galvitro.lib.http.entity.StatusResponseBody;
import com.galvitro.lib.http.util.MjpegInputStream;
import com.galvitro.receiver.ChangeCapturingScreenReceiver;
import com.galvitro.receiver.ThetaEventReceiver;
import com.galvitro.util.FileUtil;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.PrefSettingOptionsUtil;
import com.galvitro.util.SettingOptionsUtil;
import com.galvitro.util.ThetaLibUtil;
import com.galvitro.util.WifiController;
import com.galvitro.view.EquiPreviewSurfaceView;
import com.galvitro.view.shooting.ShootingModeStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThetaService extends Service {

    private static final String TAG = "ThetaService";

    /**
     * startPreview checks at most this many times for a preview worker that is still shutting
     * down, sleeping one second between checks.
     */
    private static final int RETRY_TIMES_TO_START_PREVIEW_THREAD = 3;

    /**
     * Used twice: as the pause between preview reconnects, and as the length of the window in
     * which null MJPEG frames are counted.
     */
    private static final int WAIT_FOR_PREVIEW_OPEN_SLEEP_TIME_1000 = 1000;

    /**
     * Pause after getLivePreview throws, before the worker decides whether to try again or give
     * up.
     */
    private static final int WAIT_FOR_PREVIEW_OPEN_SLEEP_TIME_2000 = 2000;

    /**
     * When a one-second window closes with this many null frames or more, the frame loop ends and
     * the worker reconnects.
     */
    private static final int MAX_COUNT_MJPEG_FALSE = 5;

    private static final String SHARED_PREFERENCE_KEY_POSTVIEW = "SHARED_PREFERENCE_KEY_POSTVIEW";

    /**
     * Serializes session start, option writes and preview start/stop. It is held while the calling
     * thread waits on an AsyncTask's get(), so a second caller waits for the first command to
     * finish.
     */
    private static final Object lock = new Object();

    /**
     * A RemoteCallbackList allows only one broadcast at a time, and beginBroadcast throws
     * IllegalStateException if another is in progress. Every broadcast in this class takes this
     * lock first, because the preview worker, task threads and binder threads can all broadcast at
     * once.
     */
    private static final Object broadcastLock = new Object();

    /**
     * These toasts are static and are rebuilt by makeToast on each onCreate. Tasks show them from
     * onPostExecute, which runs on the main thread.
     */
    protected static Toast deviceBusyToast;

    protected static Toast failStoreFullCameraToast;

    protected static Toast failStoreFullDeviceToast;

    protected static Toast captureStatusMismatchToast;

    protected static Toast failSaveImageToast;

    protected static Toast startCompositeToast;

    protected static Toast failedToConnectToast;

    protected static Toast startIntervalToast;

    /**
     * Stays null until the first StartSessionTask runs. ConnectionStatusToThetaByWifi,
     * ConnectionStatusToThetaByBle and getCameraPower test it for null before use.
     */
    private ThetaController theta = null;

    /**
     * Built from the info response in StartSessionTask. doDisconnectHandling and CloseSessionTask
     * set it back to null only when BLE is unconnected as well.
     */
    private CameraFirmVersion firm = null;

    /**
     * Built at session start from the camera state and the options rebuilt for the current mode.
     * onGetState merges polled updates into it, and the getters and screen-mode refreshes read it.
     * It may be null if no session has succeeded.
     */
    private CameraState currentCameraState = null;

    /**
     * The live preview worker. The worker sets this field back to null when it exits, and
     * startPreview starts a new one only when it is null or no longer alive.
     */
    private Thread previewListeningThread;

    /**
     * Volatile because the binder thread writes it and the worker reads it. It keeps the reconnect
     * loop going until stopPreview clears it.
     */
    private volatile boolean previewRetryFlag;

    /**
     * Keeps the frame loop reading. stopPreview clears it, and the loop ends after the current
     * frame read returns.
     */
    private volatile boolean readMjpegFrameFlag;

    /**
     * Stream of the current preview connection. Only closeInputStream closes it and sets it back
     * to null.
     */
    private MjpegInputStream mjpegInputStream;

    /**
     * An AsyncTask can run only once, so getImagePostView replaces this instance after its status
     * is FINISHED.
     */
    private GetImagePostViewTask getImagePostViewTask;

    /**
     * Clients here receive camera state, preview frames, download progress, saved file paths,
     * errors, battery status and capture counts.
     */
    private RemoteCallbackList<ThetaServiceCallback> callbackList
            = new RemoteCallbackList<ThetaServiceCallback>();

    /**
     * Clients here receive only the recorded movie time reported by the update poller.
     */
    private RemoteCallbackList<ThetaMovieStateCallback> movieCallbackList
            = new RemoteCallbackList<ThetaMovieStateCallback>();

    private RemoteCallbackList<ThetaBleStateCallback> bleCallbackList
            = new RemoteCallbackList<ThetaBleStateCallback>();

    private SharedPreferences pref;

    SharedPreferences.Editor edit;

    @SuppressLint("ShowToast")
    private void makeToast() {
        Context context = getApplicationContext();
        deviceBusyToast = Toast.makeText(context,
                R.string.text_common_fail_by_device_busy, Toast.LENGTH_LONG);
        failStoreFullCameraToast = Toast.makeText(getApplicationContext(),
                R.string.text_insufficient_capacity, Toast.LENGTH_LONG
        );
        failStoreFullDeviceToast = Toast.makeText(getApplicationContext(),
                R.string.text_fail_to_transfer_size_over, Toast.LENGTH_LONG
        );
        captureStatusMismatchToast = Toast.makeText(getApplicationContext(),
                R.string.mismatch_capture_status, Toast.LENGTH_LONG
        );
        failSaveImageToast = Toast.makeText(context,
                R.string.err_failed_save_image, Toast.LENGTH_LONG
        );
        startCompositeToast = Toast.makeText(getApplicationContext(),
                R.string.composite_start, Toast.LENGTH_SHORT);
        failedToConnectToast = Toast.makeText(context,
                getString(R.string.text_failed_to_connect), Toast.LENGTH_LONG
        );
        startIntervalToast = Toast.makeText(getApplicationContext(),
                R.string.timelapse_start, Toast.LENGTH_SHORT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        try {
            startConnection();
            // Restarts the session when BLE reconnects. When BLE drops, it only broadcasts the
            // disconnect.
            BleConnector.setBleStateUpdateListener(new BleStateUpdateListener() {
                @Override
                public void onDisconnect() {
                    ThetaEventReceiver.sendBleDisConnectBroadcast(getApplicationContext());
                }

                @Override
                public void onConnect() {
                    // ThetaController.info is null before the first successful session and after a
                    // full disconnect. Only then does a BLE reconnect restart the session and
                    // broadcast a BLE connect; otherwise nothing is sent.
                    if (ThetaController.info == null) {
                        try {
                            startConnection();
                            ThetaEventReceiver.sendBleConnectBroadcast(getApplicationContext());
                        } catch (ExecutionException | InterruptedException e) {
                            android.util.Log.e("BleStateUpdateListener",
                                    "startConnection error", e);
                            // A failed restart is reported as a BLE disconnect, so receivers don't
                            // wait for a connect that won't come.
                            ThetaEventReceiver.sendBleDisConnectBroadcast(getApplicationContext());
                        }
                    }
                }
            });
        } catch (ExecutionException | InterruptedException e) {
            android.util.Log.e("onBind", "startConnection error", e);
        }

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boolean ret = super.onUnbind(intent);
        return ret;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        makeToast();
        // The first post-view task must exist before any binder call, because getImagePostView
        // reads its status before deciding whether to replace it.
        getImagePostViewTask = new GetImagePostViewTask();
        // Private preferences file that PrefSettingOptionsUtil reads and writes for the saved
        // shooting options, movie options and BLE device.
        pref = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        edit = pref.edit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs StartSessionTask and returns its Boolean. Wi-Fi is forced only when WifiController
     * reports the phone already on the camera's network. The calling thread blocks until
     * doInBackground returns. The task's onPostExecute, which sends the connect or disconnect
     * broadcasts, may run after this method returns.
     */
    private boolean startConnection() throws ExecutionException, InterruptedException {
        synchronized (lock) {
            StartSessionTask startSessionTask = new StartSessionTask(WifiController
                    .isConnectedToOsc(getApplicationContext()));
            startSessionTask.execute();
            return startSessionTask.get();
        }
    }

    /**
     * Sends options to the camera, and saves them as shooting options for the cached model only if
     * the result is SUCCESS and info is cached. A SUCCESS with null info falls through to default
     * and returns false. Every failure result, an interruption or an execution error also returns
     * false.
     */
    private boolean startSetOption(Options newOptions) {
        synchronized (lock) {
            SetOptionsTask setOptionsTask = new SetOptionsTask(newOptions);
            setOptionsTask.execute();
            try {
                switch (setOptionsTask.get()) {
                    case SUCCESS:
                        if (null != ThetaController.info) {
                            PrefSettingOptionsUtil.updateShootingOptions(pref, newOptions,
                                    ThetaController.info.getModel());
                            return true;
                        }
                    default:
                        break;
                }
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
            }
            return false;
        }
    }

    /**
     * Like startSetOption, except it saves movie options keyed on the whole info response.
     * Example: updateMovieEvSetting loads the saved movie options, changes the EV, and calls this.
     * The preference changes only if the camera accepted the new value.
     */
    private boolean startSetMovieOption(Options newOptions) {
        synchronized (lock) {
            SetOptionsTask setOptionsTask = new SetOptionsTask(newOptions);
            setOptionsTask.execute();
            try {
                switch (setOptionsTask.get()) {
                    case SUCCESS:
                        if (null != ThetaController.info) {
                            PrefSettingOptionsUtil.updateMovieOptions(pref, newOptions, ThetaController.info);
                            return true;
                        }
                    default:
                        break;
                }
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
            }
            return false;
        }
    }

    /**
     * Always marks the Wi-Fi link unconnected. Firmware, cached info and the camera-disconnect
     * screen broadcast are cleared only when BLE is also unconnected, so a camera still reachable
     * over BLE keeps answering the feature queries.
     */
    private void doDisconnectHandling() {
        ThetaController.setConnectStatus(ConnectOscApiStatus.UNCONNECTED);
        if (BleConnector.getBleConnectStatus() == BleConnectStatus.UNCONNECTED) {
            firm = null;
            ThetaController.info = null;
            ChangeCapturingScreenReceiver.sendBroadcast(getApplicationContext(), ShootingModeStatus.CAMERA_DISCONNECT);
        }
    }

    /**
     * Builds the preview worker but doesn't start it. While previewRetryFlag holds, it opens the
     * live preview, wraps it in MjpegInputStream, and forwards frames until the frame loop ends.
     * Then it closes the stream, waits one second and reopens. With no cached info it exits at
     * once and clears the thread field.
     */
    private Thread previewListeningThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                int count;
                InfoResponseBody info = ThetaController.info;
                if (null != info) {
                    // The preview size is keyed on the camera model and set before the first frame
                    // arrives.
                    EquiPreviewSurfaceView.setPreviewSize(info.getModel());
                    while (previewRetryFlag) {
                        count = 0;
                        long previousTime = System.currentTimeMillis();
                        HttpURLConnection cn;
                        try {
                            cn = theta.getLivePreview();
                        } catch (ThetaException e) {
                            try {
                                Thread.sleep(WAIT_FOR_PREVIEW_OPEN_SLEEP_TIME_2000);
                            } catch (InterruptedException ie) {
                                android.util.Log.e("getLivePreview thread",
                                        "Thread.sleep error", ie);
                            }
                            // Example: status 1002 or 1007 goes back to the top of the loop after
                            // the two-second pause. Any other status ends the worker.
                            if (1002 != e.getStatus() &&
                                    1007 != e.getStatus()) {
                                break;
                            } else {
                                continue;
                            }
                        } catch (ThetaIOException e) {
                            // An I/O failure or any other exception while opening the preview ends
                            // the worker without retrying.
                            android.util.Log.e("getLivePreview thread",
                                    "ThetaIOException", e);
                            break;
                        } catch (Exception e) {
                            break;
                        }

                        try {
                            // If the stream can't be built, the connection is dropped and the
                            // worker ends.
                            mjpegInputStream = new MjpegInputStream(cn);
                        } catch (IOException e) {
                            cn.disconnect();
                            break;
                        }
                        // count tallies null frames since previousTime. Once a full second has
                        // passed, a window with fewer than five nulls starts a new window; five or
                        // more ends this connection. Example: two nulls in the first second reset
                        // the counter, while six nulls break out, close the stream and reconnect
                        // after a one-second pause.
                        while (readMjpegFrameFlag) {
                            try {
                                byte[] jpegFrame =
                                        mjpegInputStream.readMjpegFrame();
                                if (jpegFrame != null) {
                                    // A RemoteException from a client while forwarding a frame
                                    // lands in the generic catch below and ends this connection's
                                    // frame loop.
                                    sendFrameData(jpegFrame);
                                } else {
                                    count += 1;
                                }
                                // Still inside the current one-second window, so the null count
                                // isn't judged yet.
                                if(System.currentTimeMillis() - previousTime < WAIT_FOR_PREVIEW_OPEN_SLEEP_TIME_1000) {
                                    continue;
                                }
                                if (count < MAX_COUNT_MJPEG_FALSE) {
                                    previousTime = System.currentTimeMillis();
                                    count = 0;
                                } else {
                                    break;
                                }
                            } catch (NullPointerException e) {
                                break;
                            } catch (IOException e){
                                break;
                            } catch (Exception e) {
                                break;
                            }
                        }
                        // Closing before the pause means the next pass opens a new connection
                        // instead of reading a stale one.
                        closeInputStream();

                        try {
                            Thread.sleep(WAIT_FOR_PREVIEW_OPEN_SLEEP_TIME_1000);
                        } catch (InterruptedException e) {
                            android.util.Log.d("getLivePreview retry", "Failed Thread.sleep", e);
                        }
                    }
                    // Reached when previewRetryFlag is cleared or a break leaves the outer loop.
                    // The second close is a no-op if the stream is already null. Clearing the
                    // field lets startPreview create a fresh worker.
                    closeInputStream();
                    previewListeningThread = null;
                } else {
                    closeInputStream();
                    previewListeningThread = null;
                    return;
                }

            }
        });
    }

    /**
     * Synchronized on the service, so the worker and any other caller can't race to close the same
     * stream. Close failures are logged, and the field is set to null either way.
     */
    private synchronized void closeInputStream() {
        if (mjpegInputStream != null) {
            try {
                mjpegInputStream.close();
            }catch (IOException | ArrayIndexOutOfBoundsException | NullPointerException e) {
                android.util.Log.d("closeInputStream", "Exception: ", e);
            }
            mjpegInputStream = null;
        }
    }

    /**
     * firm is set by a session start and cleared on full disconnect; without it the feature
     * queries answer RemoteException.
     */
    private CameraFirmVersion connectedFirm() throws RemoteException {
        if (null == firm) {
            throw new RemoteException();
        }
        return firm;
    }

    /**
     * All send helpers follow the same pattern. beginBroadcast takes a snapshot of the registered
     * clients, each one is called in turn, and finishBroadcast in finally releases the snapshot
     * even when a call throws. A RemoteException from one client ends the loop and propagates to
     * the caller.
     */
    private void sendCameraState(CameraState cameraState) throws RemoteException {
        synchronized (broadcastLock) {
            int n = callbackList.beginBroadcast();
            try {
                for (int i = 0; i < n; i++) {
                    callbackList.getBroadcastItem(i).onChangeState(cameraState);
                }
            } finally {
                callbackList.finishBroadcast();
            }
        }
    }

    /**
     * Called by the preview worker for each non-null JPEG frame. Because it shares broadcastLock,
     * a slow client also delays state, progress and error delivery.
     */
    private void sendFrameData(byte[] frameData) throws RemoteException {
        synchronized (broadcastLock) {
            int n = callbackList.beginBroadcast();
            try {
                for (int i = 0; i < n; i++) {
                    callbackList.getBroadcastItem(i).onReceivePreviewData(frameData);
                }
            } finally {
                callbackList.finishBroadcast();
            }
        }
    }

    /**
     * percent is worked out by the caller as bytes received times 100 divided by total bytes.
     */
    private void sendPostViewProgress(int percent) throws RemoteException {
        synchronized (broadcastLock) {
            int n = callbackList.beginBroadcast();
            try {
                for (int i = 0; i < n; i++) {
                    callbackList.getBroadcastItem(i).onReceivePostviewProgress(percent);
                }
            } finally {
                callbackList.finishBroadcast();
            }
        }
    }

    /**
     * Delivers the local path of a saved post-view image after its database row is written.
     */
    private void sendFileUri(String fileUri) throws RemoteException {
        synchronized (broadcastLock) {
            int n = callbackList.beginBroadcast();
            try {
                for (int i = 0; i < n; i++) {
                    callbackList.getBroadcastItem(i).onReceiveFileUri(fileUri);
                    getImagePostViewTask = new GetImagePostViewTask();

                }
            } finally {
                callbackList.finishBroadcast();
            }
        }
    }

    /**
     * Messages sent here are fixed keys such as failStoreFull or failSaveImage, not user-facing
     * text.
     */
    private void sendError(String errorMessage) throws RemoteException {
        synchronized (broadcastLock) {
            int n = callbackList.beginBroadcast();
            try {
                for (int i = 0; i < n; i++) {
                    callbackList.getBroadcastItem(i).onReceiveError(errorMessage);
                }
            } finally {
                callbackList.finishBroadcast();
            }
        }
    }

    private void sendBatteryStatus(String status, float level) throws RemoteException {
        synchronized (broadcastLock) {
            int n = callbackList.beginBroadcast();
            try {
                for (int i = 0; i < n; i++) {
                    callbackList.getBroadcastItem(i).onReceiveBatteryStatus(status, level);
                }
            } finally {
                callbackList.finishBroadcast();
            }
        }
    }

    /**
     * Callers pass the elapsed milliseconds of a takePicture request.
     */
    private void sendCommunicationTime(long flag) throws RemoteException {
        synchronized (broadcastLock) {
            int n = callbackList.beginBroadcast();
            try {
                for (int i = 0; i < n; i++) {
                    callbackList.getBroadcastItem(i).onReceiveCommunicationTime(flag);
                }
            } finally {
                callbackList.finishBroadcast();
            }
        }
    }

    /**
     * Fed by the update poller's captured-pictures count.
     */
    private void sendCapturedPictureNum(int num) throws RemoteException {
        synchronized (broadcastLock) {
            int n = callbackList.beginBroadcast();
            try {
                for (int i = 0; i < n; i++) {
                    callbackList.getBroadcastItem(i).onReceiveCapturedPictureNum(num);
                }
            } finally {
                callbackList.finishBroadcast();
            }
        }
    }

    /**
     * Creates any missing parent directories, then opens the file for writing, replacing any
     * existing content. If it still can't be opened it throws FileNotFoundException, which
     * doInBackground turns into FAIL_SAVE_IMAGE.
     */
    private FileOutputStream prepareToSavePhoto(String imageFilePath) throws FileNotFoundException {

        File imageFile = new File(imageFilePath);
        File saveFileDir = imageFile.getParentFile();
        if (!saveFileDir.exists()) {
            saveFileDir.mkdirs();
        }
        return new FileOutputStream(imageFilePath);
    }

    /**
     * Downloads one image from the camera to local storage, records it in the database and hands
     * the local path to clients. Callers set the URI and the delete flag with setReceiveParameter,
     * then execute. The listener callbacks update the byte counters and gettingImage, and
     * doInBackground returns whatever gettingImage holds when getImage returns.
     */
    private class GetImagePostViewTask extends AsyncTask<Void, Void, ThetaCommandResult> {

        /**
         * When true, the camera copy is deleted after the local file is saved, indexed and
         * reported.
         */
        private boolean deleteCameraPhoto;

        private String latestFileUri;

        /**
         * Size announced by onStart, used to check free space and as the divisor for progress.
         */
        private long totalLength = 0;

        /**
         * Bytes written so far. A nonzero value makes isReceiving true; onPostExecute resets it to
         * 0.
         */
        private long receiveLength = 0;

        private Photo photo = null;

        /**
         * Written by the listener callbacks. It starts as SUCCESS, so a transfer that raises no
         * error reports success.
         */
        private ThetaCommandResult gettingImage = ThetaCommandResult.SUCCESS;

        public boolean isReceiving() {
            return (receiveLength > 0);
        }

        /**
         * doInBackground reads latestFileUri when it starts, and onComplete reads
         * deleteCameraPhoto at the end of the transfer.
         */
        private void setReceiveParameter(String latestFileUri, boolean deleteCameraPhoto) {
            this.latestFileUri = latestFileUri;
            this.deleteCameraPhoto = deleteCameraPhoto;
        }

        @Override
        protected ThetaCommandResult doInBackground(Void... params) {
            try {
                String fileName = FileUtil.getFileNameForPath(latestFileUri);
                String fileUri = FileUtil.getFileUriForPath(latestFileUri);
                // Defaults to the current time. It is replaced by the camera's capture time: read
                // from EXIF metadata over OSC1, or from the first entry of a file listing over
                // OSC2.
                Date dateCreated = new Date();
                if (theta.getConnectionStatus() == ConnectOscApiStatus.OSC1_CONNECTED) {
                    dateCreated = theta.getMetadata(fileUri).getResults().getExif().getDateTime();
                } else if (theta.getConnectionStatus() == ConnectOscApiStatus.OSC2_CONNECTED) {
                    dateCreated = theta.listFiles(1, false, "image",
                            latestFileUri, 0).getResults().getEntries().get(0).getDateTime();
                }
                // Formatting and then parsing with CAPTURE_DATE_FORMAT cuts the date down to that
                // format's precision, so the stored date matches the capture-date text exactly. A
                // ParseException ends as FAIL_CAMERA_DISCONNECTED.
                dateCreated = ThetaController.CAPTURE_DATE_FORMAT.parse(ThetaController.CAPTURE_DATE_FORMAT.format(dateCreated));

                // The local file path is left unset here and is filled in by onComplete once the
                // file is fully written. The serial number comes from a fresh getInfo call.
                this.photo = new Photo(0, null,
                        null, null, "JPG", totalLength, dateCreated, fileName, null, 0, fileUri,theta.getInfo().getSerialNumber());

                final String imageFilePath = FileUtil.generateAvailableFilePath(
                        photo.generateObjectFilePath(), 0);

                DataReceivingListener dataReceivedListener = new DataReceivingListener() {

                    // Opened when the listener object is created, before getImage starts. A
                    // FileNotFoundException here leaves doInBackground as FAIL_SAVE_IMAGE.
                    FileOutputStream output = prepareToSavePhoto(imageFilePath);

                    @Override
                    public void onStart(final long dataLength) {
                        // Compares the announced size with free space on external storage. If it
                        // is larger, the camera is asked to cancel and the result becomes
                        // FAIL_STORE_FULL. Example: 8,000,000 bytes announced against 5,000,000
                        // free cancels the transfer.
                        totalLength = dataLength;
                        File sd = new File(Environment.getExternalStorageDirectory().getPath());
                        if (totalLength > sd.getFreeSpace()) {
                            ThetaService.this.theta.cancelTransfer(fileUri);
                            gettingImage = ThetaCommandResult.FAIL_STORE_FULL;
                        }
                    }

                    @Override
                    public void onDataReceive(final byte[] data) {
                        try {
                            output.write(data);
                            receiveLength = receiveLength + data.length;
                            // receiveLength is a long, so multiplying by 100 can't overflow an
                            // int. Example: 3,000,000 of 8,000,000 bytes gives 300,000,000 /
                            // 8,000,000 = 37 after integer division.
                            sendPostViewProgress((int) (receiveLength * 100 / totalLength));
                        } catch (RemoteException e) {
                            android.util.Log.d("GetImagePostViewTask", "onDataReceive_progress", e);
                        } catch (IOException e) {
                            // Any write failure cancels the transfer. A message containing "No
                            // space left on device" becomes FAIL_STORE_FULL; anything else becomes
                            // FAIL_SAVE_IMAGE. Both cases also send the matching error key to
                            // clients.
                            ThetaService.this.theta.cancelTransfer(fileUri);
                            if (e.getMessage() != null
                                    && e.getMessage().indexOf("No space left on device") != -1) {
                                gettingImage = ThetaCommandResult.FAIL_STORE_FULL;
                                try {
                                    sendError("failStoreFull");
                                } catch (RemoteException ee) {
                                    android.util.Log.d("GetImagePostViewTask",
                                            "onDataReceive_failStoreFull", e);
                                }
                            } else {
                                gettingImage = ThetaCommandResult.FAIL_SAVE_IMAGE;
                                try {
                                    sendError("failSaveImage");
                                } catch (RemoteException ee) {
                                    android.util.Log.d("GetImagePostViewTask", "onDataReceive_failSaveImage", e);
                                }
                            }
                            try {
                                output.close();
                            } catch (IOException ee) {
                                output = null;
                            }
                        }
                    }

                    @Override
                    public void onException(Exception arg0) {
                        android.util.Log.d("GetImagePostViewTask", "onException", arg0);
                        try {
                            if (output != null) {
                                output.close();
                            }
                        } catch (IOException ee) {
                            output = null;
                        } finally {
                            File file = new File(imageFilePath);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        gettingImage = ThetaCommandResult.SUCCESS;
                        try {
                            output.flush();
                            output.close();
                            photo.setImageFilePath(imageFilePath);
                            FileUtil.updateExternalMedia(getApplicationContext(), imageFilePath);
                            DBAdapter dbAdapter = new DBAdapter(getApplicationContext());
                            dbAdapter.save(photo);
                            sendFileUri(imageFilePath);
                            if (deleteCameraPhoto) {
                                theta.delete(fileUri);
                            }
                            // Runs only after a fully successful save and notification.
                            reStartLittlePlanetService();
                        } catch (IOException e) {
                            // A flush or close failure marks the save as failed and tells clients,
                            // skipping the scan, database row and camera delete.
                            gettingImage = ThetaCommandResult.FAIL_SAVE_IMAGE;
                            try {
                                sendError("failSaveImage");
                            } catch (RemoteException ee) {
                                android.util.Log.d("GetImagePostViewTask", "onComplete", e);
                            }
                        } catch (RemoteException e) {
                            android.util.Log.d("GetImagePostViewTask", "onComplete", e);
                        } catch (ThetaException | ThetaIOException e) {
                            // The local file is already saved at this point; a camera error from
                            // the delete still reports the result as a disconnect.
                            gettingImage = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                        }
                    }

                    @Override
                    public void onCancelled() {
                        android.util.Log.d("GetImagePostViewTask", "onCancelled");
                        try {
                            if (output != null) {
                                output.close();
                            }
                        } catch (IOException ee) {
                            output = null;
                        } finally {
                            File file = new File(imageFilePath);
                            if (file.exists()) {
                                file.delete();
                            }
                        }

                    }

                };
                // getImage drives the listener above. The value returned next is whatever the
                // callbacks left in gettingImage.
                theta.getImage(fileUri, dataReceivedListener);
                return gettingImage;
            } catch (ThetaException e) {
                android.util.Log.d("GetImagePostViewTask", "failed to get image object", e);
                // Statuses 1002, 1007 and 1018 become FAIL_DEVICE_BUSY. Any other status falls
                // through to FAIL_CAMERA_DISCONNECTED.
                if(1002 == e.getStatus()
                        || 1007 == e.getStatus()
                        || 1018 == e.getStatus()) {
                    return ThetaCommandResult.FAIL_DEVICE_BUSY;
                }
            } catch (ThetaIOException | ParseException e) {
                android.util.Log.d("GetImagePostViewTask", "failed to get image object", e);
            } catch (FileNotFoundException e) {
                android.util.Log.d("GetImagePostViewTask", "failed to get image object", e);
                return ThetaCommandResult.FAIL_SAVE_IMAGE;
            }
            return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        }

        @Override
        protected void onPostExecute(ThetaCommandResult result) {
            receiveLength = 0;
            if (result == ThetaCommandResult.FAIL_CAMERA_DISCONNECTED) {
                doDisconnectHandling();
            } else if (result == ThetaCommandResult.FAIL_DEVICE_BUSY) {
                deviceBusyToast.show();
            } else if (result == ThetaCommandResult.FAIL_STORE_FULL) {
                failStoreFullDeviceToast.show();
            } else if (result == ThetaCommandResult.FAIL_SAVE_IMAGE) {
                failSaveImageToast.show();
            }
        }
    }

    /**
     * Stops LittlePlanet if it appears in the running-service list, then starts it. It is called
     * after each saved post-view image.
     */
    private void reStartLittlePlanetService () {
        if(isServiceRunning(LittlePlanet.class.getName())) {
            Log.i("LittlePlanet", "LittlePlanet Service Stop.");
            stopService(new Intent(getBaseContext(), LittlePlanet.class));
        }
        startService(new Intent(getBaseContext(), LittlePlanet.class));
    }

    /**
     * Matches by substring, so any running service whose class name contains classpath counts.
     * Integer.MAX_VALUE asks for every entry. On recent Android versions the list holds only the
     * app's own services.
     */
    private boolean isServiceRunning(String classpath) {
        ActivityManager manager = (ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> procList = manager
                .getRunningServices(Integer.MAX_VALUE);

        int procSize = procList.size();
        for (int i = 0; i < procSize; i++) {
            if (-1 < procList.get(i).service.getClassName().indexOf(classpath)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets the controller, reads info, state and a few options, rebuilds the option set from saved
     * preferences for the camera's current mode, pushes it to the camera, and builds
     * currentCameraState. It also returns true for busy statuses, and for I/O errors while BLE is
     * connected, so a camera reachable only in part still counts as connected.
     */
    private class StartSessionTask extends AsyncTask<Void, Void, Boolean> {

        private boolean toForceWifi = false;
        /**
         * Kept on the task so onPostExecute can save the options that were pushed.
         */
        private Options newOptions;

        public StartSessionTask(boolean wifi) {
            this.toForceWifi = wifi;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                theta = ThetaController.getInstance(getApplicationContext(), toForceWifi);

                // Gives up early only when Wi-Fi is unconnected and BLE isn't both connected with
                // camera power on. Example: Wi-Fi down, BLE connected, power off returns false;
                // Wi-Fi down, BLE connected, power on carries on over BLE.
                if (theta.getConnectionStatus() == ConnectOscApiStatus.UNCONNECTED
                        && !(BleConnector.getBleConnectStatus() == BleConnectStatus.CONNECTED
                        && theta.getCameraPower() == StateTable.CameraPower.ON.getValue())) {
                    return false;
                }

                // The info response goes to the application object and is parsed into firm, which
                // the feature queries read.
                InfoResponseBody info = theta.getInfo();
                ((ThetaApplication)getApplication()).setInfoResponseBody(info);
                firm = new CameraFirmVersion(info);
                StateResponseBody srb = theta.getState();


                OptionNames optionNames = new OptionNames().captureMode()
                        .exposureDelay()
                        .remainingVideos()
                        .fileFormat()
                        .shutterVolume();
                // Gain is requested only for the single model string tested here.
                if("RICOH THETA V".equals(theta.getInfo().getModel())) {
                    optionNames.gain();
                }
                Options stateOptions = theta.getOptions(optionNames);

                String captureMode = stateOptions.getCaptureMode();

                // Image mode starts from saved shooting options adjusted to the model, then takes
                // capture mode, exposure delay and remaining videos from the camera. Video mode
                // starts from saved movie options, then takes capture mode, remaining videos and
                // file format from the camera. Any other mode carries only the capture mode.
                if ("image".equals(captureMode)) {
                    Options currentOptions = PrefSettingOptionsUtil.loadShootingOptions(pref);
                    newOptions = SettingOptionsUtil.adjustSetOptions(currentOptions, info.getModel());
                    newOptions.setCaptureMode(stateOptions.getCaptureMode());
                    newOptions.setExposureDelay(stateOptions.getExposureDelay());
                    newOptions.setRemainingVideos(stateOptions.getRemainingVideos());
                } else if (ThetaLibUtil.CAPTURE_MODE_VIDEO.contains(captureMode)){
                    newOptions = PrefSettingOptionsUtil.loadMovieOptions(pref, theta.getInfo());
                    newOptions.setCaptureMode(stateOptions.getCaptureMode());
                    newOptions.setRemainingVideos(stateOptions.getRemainingVideos());
                    newOptions.setFileFormat(stateOptions.getFileFormat());
                } else {
                    newOptions = new Options();
                    newOptions.setCaptureMode(stateOptions.getCaptureMode());
                }
                currentCameraState = new CameraState(srb, newOptions);
                // Gain and shutter volume come from the camera's answer and go into the cached
                // state's options.
                currentCameraState.getOptions().setGain(stateOptions.getGain());
                currentCameraState.getOptions().setShutterVolume(stateOptions.getShutterVolume());
                // Pushing the rebuilt options makes the camera match the saved preferences for
                // this mode.
                theta.setOptions(newOptions);

                // A camera found in the "converting" capture status is told to cancel the
                // conversion.
                if (currentCameraState.getState().getCaptureStatus().equals("converting")) {
                    theta.cancelConvert();
                }
            } catch (ThetaException e) {
                // With Wi-Fi unconnected the session fails. Busy statuses 1002 and 1007 still
                // count as success, and any other status fails.
                if (theta.getConnectionStatus() == ConnectOscApiStatus.UNCONNECTED) {
                    return false;
                } else if (1002 == e.getStatus() ||
                        1007 == e.getStatus()) {
                    return true;
                } else {
                    return false;
                }
            } catch (ThetaIOException e) {
                // An I/O failure still counts as a session while BLE is connected.
                if (BleConnector.getBleConnectStatus() == BleConnectStatus.CONNECTED) {
                    return true;
                }
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                ThetaEventReceiver.sendWifiConnectBroadcast(getApplicationContext());
                new SendChangeCapturingScreenTask(currentCameraState).execute();
                InfoResponseBody info = ThetaController.info;
                if (null != info) {
                    PrefSettingOptionsUtil.updateShootingOptions(pref, newOptions, info.getModel());
                }
            } else {
                if (BleConnector.getBleConnectStatus() == BleConnectStatus.UNCONNECTED) {
                    new CloseSessionTask().execute();
                    ThetaEventReceiver.sendWifiDisConnectBroadcast(getApplicationContext());
                } else if (BleConnector.getBleConnectStatus() == BleConnectStatus.CONNECTED) {
                    ThetaEventReceiver.sendDisConnectBroadcast(getApplicationContext());
                }
            }
        }
    }

    /**
     * Sends takePicture over the HTTP API and reports how long the request took. It then polls the
     * command on a single-thread executor, so doInBackground returns SUCCESS without waiting for
     * the shot to finish. The executor broadcasts the new file's URL once the camera reports done.
     */
    private class TakePictureTask extends AsyncTask<Void, Void, ThetaCommandResult> {

        @Override
        protected ThetaCommandResult doInBackground(Void... params) {
            try {
                try {
                    long communicationTimeStart = System.currentTimeMillis();
                    final String responseId = ThetaService.this.theta.takePicture();
                    long communicationTimeEnd = System.currentTimeMillis();
                    // Example: a start time of 1,200 ms and an end time of 1,450 ms report 250.
                    long communicationTime = communicationTimeEnd - communicationTimeStart;
                    try {
                        sendCommunicationTime(communicationTime);
                    } catch (RemoteException e1) {
                        android.util.Log.d("TakePictureTask", "RemoteException: sendCommunicationTime", e1);
                    }
                    ExecutorService executorService = Executors.newSingleThreadExecutor();
                    executorService.submit(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                String stateOfTakePictureResult = null;
                                StatusResponseBody statusResponseBody = null;
                                boolean retry = true;
                                // poll the command status until the camera reports it done
                                while (retry) {
                                    // The "done" check comes before the fetch, so the loop fetches
                                    // status until the state reads "done" and exits on the next
                                    // pass. An "error" state throws status 1016, which the catch
                                    // below excludes from disconnect handling.
                                    if ("done".equals(stateOfTakePictureResult)) {
                                        retry = false;
                                    } else {
                                        statusResponseBody = theta.getStatus(responseId);
                                        stateOfTakePictureResult = statusResponseBody.getState();
                                    }
                                    if ("error".equals(stateOfTakePictureResult)) {
                                        throw new ThetaException(1016, "");
                                    }
                                }
                                String fileUrl = null;
                                // OSC1 reports the new file as fileUri, OSC2 as fileUrl. With
                                // neither status, null is broadcast.
                                if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.OSC1_CONNECTED) {
                                    fileUrl = statusResponseBody.getResults().getFileUri();
                                } else if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.OSC2_CONNECTED) {
                                    fileUrl = statusResponseBody.getResults().getFileUrl();
                                }
                                ChangeCapturingScreenReceiver.sendBroadcast(getApplicationContext(), ShootingModeStatus.FILE_URI_CHANGE, fileUrl);
                            } catch (ThetaException e) {
                                if (e.getStatus() != 1016) {
                                    doDisconnectHandling();
                                }
                            } catch (ThetaIOException e) {
                                doDisconnectHandling();
                            }
                        }
                    });
                    // shutdown doesn't cancel the submitted poll; it lets the poll finish, and
                    // then the executor's thread ends.
                    executorService.shutdown();
                } catch (ThetaException e) {
                    // Checks order matters. Video mode wins first. Then 1006 or 1007 carrying
                    // NO_MEMORY is store full. Then 1002 or 1007 without it is busy. Example: 1007
                    // with errors ["NO_MEMORY"] gives FAIL_STORE_FULL, while 1007 with no errors
                    // gives FAIL_DEVICE_BUSY.
                    Options options = theta.getOptions(new OptionNames().captureMode());
                    if (ThetaLibUtil.CAPTURE_MODE_VIDEO.contains(options.getCaptureMode())) {
                        return ThetaCommandResult.FAIL_MODE_MISMATCH;
                    } else if ((1006 == e.getStatus()
                            || 1007 == e.getStatus())
                            && e.getErrors() != null
                            && Arrays.asList(e.getErrors()).contains("NO_MEMORY")) {
                        return ThetaCommandResult.FAIL_STORE_FULL;
                    } else if (1002 == e.getStatus() ||
                            1007 == e.getStatus()) {
                        return ThetaCommandResult.FAIL_DEVICE_BUSY;
                    } else {
                        return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                    }
                } catch (ThetaIOException e) {
                    return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                }
            } catch (ThetaException | ThetaIOException e1) {
                return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
            return ThetaCommandResult.SUCCESS;
        }

        @Override
        protected void onPostExecute(ThetaCommandResult result) {
            if (result == ThetaCommandResult.FAIL_CAMERA_DISCONNECTED) {
                doDisconnectHandling();
            } else if (result == ThetaCommandResult.FAIL_MODE_MISMATCH) {
                captureStatusMismatchToast.show();
                ChangeCapturingScreenReceiver.sendBroadcast(
                        getApplicationContext(), ShootingModeStatus.VIDEO_STANDBY);
            } else if (result == ThetaCommandResult.FAIL_STORE_FULL) {
                failStoreFullCameraToast.show();
            } else if (result == ThetaCommandResult.FAIL_DEVICE_BUSY) {
                deviceBusyToast.show();
                new SendChangeCapturingScreenTask(currentCameraState).execute();
            }
        }
    }

    /**
     * The BLE variant sends only the shot and its timing. It returns null on success.
     * onPostExecute acts only on FAIL_BLE_CAMERA_ERROR, which comes from status 9999; other
     * results, including null, cause no action.
     */
    private class BleTakePictureTask extends AsyncTask<Void, Void, ThetaCommandResult> {
        @Override
        protected ThetaCommandResult doInBackground(Void... params) {
            try {
                long communicationTimeStart = System.currentTimeMillis();
                ThetaService.this.theta.takePicture();
                long communicationTimeEnd = System.currentTimeMillis();
                long communicationTime = communicationTimeEnd - communicationTimeStart;
                try {
                    sendCommunicationTime(communicationTime);
                } catch (RemoteException e1) {
                    android.util.Log.d("TakePictureTask", "RemoteException: sendCommunicationTime", e1);
                }

            } catch (ThetaException e) {
                if (9999 == e.getStatus()) {
                    return ThetaCommandResult.FAIL_BLE_CAMERA_ERROR;
                }
                return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            } catch (ThetaIOException e) {
                return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
            return null;
        }

        @Override
        protected void onPostExecute(ThetaCommandResult result) {
            if (result == ThetaCommandResult.FAIL_BLE_CAMERA_ERROR) {
                ChangeCapturingScreenReceiver.sendBroadcast(getApplicationContext(), ShootingModeStatus.CAMERA_DISCONNECT);
            }
        }
    }

    /**
     * Turns a camera state into one ShootingModeStatus broadcast, chosen by capture mode and then
     * by capture status. A null state runs disconnect handling instead. A combination not matched
     * below sends nothing.
     */
    public class SendChangeCapturingScreenTask extends AsyncTask<Void, Void, Void> {
        private CameraState state;

        public SendChangeCapturingScreenTask(CameraState currentState) {
            this.state = currentState;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (null == state) {
                doDisconnectHandling();
            } else {
                Options newOptions = state.getOptions();
                State newState = state.getState();
                if ("image".equals(newOptions.getCaptureMode())) {
                    // While idle with an exposure delay above 0, it resends the delay to the
                    // camera and then shows self-timer standby. Busy statuses 1002 and 1007 still
                    // show standby, and other errors count as a disconnect. A delay of 0 shows
                    // other standby.
                    if (newState.getCaptureStatus().equals("idle")) {
                        if (newOptions.getExposureDelay() > 0) {
                            try {
                                theta.setOptions(new Options()
                                        .setExposureDelay(newOptions.getExposureDelay()));
                                ChangeCapturingScreenReceiver
                                        .sendBroadcast(getApplicationContext(), ShootingModeStatus.SELF_TIMER_STANDBY);
                            } catch (ThetaException e) {
                                if (1002 == e.getStatus() ||
                                        1007 == e.getStatus()) {
                                    ChangeCapturingScreenReceiver
                                            .sendBroadcast(getApplicationContext(), ShootingModeStatus.SELF_TIMER_STANDBY);
                                } else {
                                    doDisconnectHandling();
                                }
                            } catch (ThetaIOException e) {
                                doDisconnectHandling();
                            }
                        } else {
                            ChangeCapturingScreenReceiver
                                    .sendBroadcast(getApplicationContext(), ShootingModeStatus.OTHER_STANDBY);
                        }
                    } else if (newState.getCaptureStatus().equals("shooting")) {
                        // A positive elapsed composite time means composite shooting. Otherwise it
                        // waits one second and reads the state again: a positive time then means
                        // composite, and still 0 means interval shooting.
                        if (newState.getCompositeShootingElapsedTime() > 0) {
                            ChangeCapturingScreenReceiver.sendBroadcast(getApplicationContext(), ShootingModeStatus.COMPOSITE_SHOOTING);
                        } else {
                            try {
                                Thread.sleep(1000);
                                StateResponseBody srb = theta.getState();
                                State tmpState = srb.getState();
                                if (tmpState.getCompositeShootingElapsedTime() > 0) {
                                    ChangeCapturingScreenReceiver.sendBroadcast(getApplicationContext(), ShootingModeStatus.COMPOSITE_SHOOTING);
                                } else {
                                    ChangeCapturingScreenReceiver.sendBroadcast(getApplicationContext(), ShootingModeStatus.INTERVAL_SHOOTING);
                                }
                            } catch (ThetaException | ThetaIOException | InterruptedException e) {
                                // A failed recheck closes the session. It broadcasts a general
                                // disconnect when BLE is unconnected, and only a Wi-Fi disconnect
                                // otherwise.
                                if (null != theta) {
                                    theta.closeSession();
                                }
                                if (BleConnector.getBleConnectStatus() == BleConnectStatus.UNCONNECTED) {
                                    ThetaEventReceiver.sendDisConnectBroadcast(getApplicationContext());
                                } else {
                                    ThetaEventReceiver.sendWifiDisConnectBroadcast(getApplicationContext());
                                }
                            }
                        }
                    } else if (newState.getCaptureStatus().equals("self-timer countdown")) {
                        ChangeCapturingScreenReceiver.sendBroadcast(getApplicationContext(), ShootingModeStatus.SELF_TIMER_COUNT_DOWNING);
                    } else if (newState.getCaptureStatus().equals("bracket shooting") ||
                            newState.getCaptureStatus().equals(ExecuteTable.ContinuousShooting.BRACKET.getName())) {
                        ChangeCapturingScreenReceiver.sendBroadcast(getApplicationContext(), ShootingModeStatus.AUTO_BRACKET_SHOOTING);
                    }
                } else if (ThetaLibUtil.CAPTURE_MODE_VIDEO.contains(newOptions.getCaptureMode())) {
                    // In any video mode, idle maps to video standby and shooting to video
                    // capturing. Other statuses send nothing.
                    if (newState.getCaptureStatus().equals("idle")) {
                        ChangeCapturingScreenReceiver.sendBroadcast(getApplicationContext(), ShootingModeStatus.VIDEO_STANDBY);
                    } else if (newState.getCaptureStatus().equals("shooting")) {
                        ChangeCapturingScreenReceiver.sendBroadcast(getApplicationContext(), ShootingModeStatus.VIDEO_CAPTURING);
                    }
                } else if ("_liveStreaming".equals(newOptions.getCaptureMode())) {
                    ChangeCapturingScreenReceiver.sendBroadcast(getApplicationContext(), ShootingModeStatus.LIVE_STREAMING);
                }
            }
            return null;
        }
    }

    /**
     * Starts the controller's update polling with a listener that passes each change on: state and
     * file changes to clients, mode and status changes to screen refreshes, and capture-mode
     * changes to preferences.
     */
    private class StartCheckForUpdateTask extends AsyncTask<Void, Void, Void> {

        private String TAG = "CheckForUpdate";
        private OptionNames optionNames = null;
        private CameraState currentState;

        public StartCheckForUpdateTask(OptionNames optionNames, CameraState currentState) {
            this.optionNames = optionNames;
            this.currentState = currentState;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // With no controller, or with both links down, it broadcasts a disconnect and
                // never starts polling.
                if (null == theta || (theta.getConnectionStatus() == ConnectOscApiStatus.UNCONNECTED
                        && BleConnector.getBleConnectStatus() == BleConnectStatus.UNCONNECTED)) {
                    ThetaEventReceiver.sendDisConnectBroadcast(getApplicationContext());
                    return null;
                }

                // A stopCheckForUpdate that cancelled this task before it ran keeps polling from
                // starting.
                if (isCancelled() == false) {
                    theta.checkForUpdates(optionNames, currentState, new StateUpdateListener() {
                        @Override
                        public void onGetState(CameraState state) {
                            android.util.Log.d(TAG, "onGetState");
                            // The change is merged into the cached state before clients are told,
                            // so getCameraState returns the updated values.
                            ThetaService.this.currentCameraState.update(state);
                            try {
                                sendCameraState(state);
                            } catch (RemoteException e) {
                                doDisconnectHandling();
                            }
                        }

                        @Override
                        public void onLatestFileUriChange(String fileUri) {
                            android.util.Log.d(TAG, "onLatestFileUriChange");
                            try {
                                // This broadcast is written inline but follows the same rules as
                                // the send helpers, including holding broadcastLock.
                                synchronized (broadcastLock) {
                                    int broadcastCount = callbackList.beginBroadcast();
                                    try {
                                        for (int i = 0; i < broadcastCount; i++) {
                                            callbackList.getBroadcastItem(i).onLatestFileUriChange(fileUri);
                                        }
                                    } finally {
                                        callbackList.finishBroadcast();
                                    }
                                }
                            } catch (RemoteException e) {
                                doDisconnectHandling();
                            }
                        }

                        @Override
                        public void onCaptureModeChange(CameraState state) {
                            android.util.Log.d(TAG, "onCaptureModeChange:" + state.getOptions().getCaptureMode());
                            // Saves the new options and refreshes the screen only while info is
                            // cached, because the saved options are keyed on the model.
                            if (null != ThetaController.info) {
                                PrefSettingOptionsUtil.updateShootingOptions(pref, state.getOptions(), ThetaController.info.getModel());
                                new SendChangeCapturingScreenTask(state).execute();
                            }
                        }

                        @Override
                        public void onCaptureStatusChange(CameraState state) {
                            android.util.Log.d(TAG, "onCaptureStatusChange:" + state.getState().getCaptureStatus());
                            new SendChangeCapturingScreenTask(state).execute();
                        }

                        @Override
                        public void onBleSelfTimerStateChange(ExecuteTable.CountdownStatus status) {
                            // BLE self-timer results map to single shooting when done, to
                            // countdown while counting, and to standby when cancelled.
                            switch (status) {
                                case DONE:
                                    ChangeCapturingScreenReceiver.sendBroadcast(getApplicationContext(), ShootingModeStatus.SINGLE_SHOOTING);
                                    break;
                                case COUNTDOWN:
                                    ChangeCapturingScreenReceiver.sendBroadcast(getApplicationContext(), ShootingModeStatus.SELF_TIMER_COUNT_DOWNING);
                                    break;
                                case CANCELED_SHOOTING:
                                    ChangeCapturingScreenReceiver.sendBroadcast(getApplicationContext(), ShootingModeStatus.SELF_TIMER_STANDBY);
                                    break;
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void onException(Exception e) {
                            // Any exception reported by the poller is treated as losing the Wi-Fi
                            // link.
                            doDisconnectHandling();
                        }

                        @Override
                        public void onRecordedTimeChange(int recordedTime) {
                            // The recorded time goes only to movie-state clients. A client that
                            // fails is treated as a disconnect.
                            synchronized (broadcastLock) {
                                try {
                                    int movieCallbackCount = movieCallbackList.beginBroadcast();
                                    try {
                                        for (int i = 0; i < movieCallbackCount; i++) {
                                            movieCallbackList.getBroadcastItem(i).onChangeRecordedTime(recordedTime);
                                        }
                                    } finally {
                                        movieCallbackList.finishBroadcast();
                                    }
                                } catch (RemoteException e) {
                                    doDisconnectHandling();
                                }
                            }
                        }

                        @Override
                        public void onRecordableTimeChange(int recordableTime) {

                        }

                        @Override
                        public void onCapturedPicturesChange(int capturedPictures) {
                            try {
                                sendCapturedPictureNum(capturedPictures);
                            } catch (RemoteException e) {
                                android.util.Log.d("onBatteryLevelChange", "sendBatteryStatus", e);
                            }
                        }

                        @Override
                        public void onBatteryStateChange(String status, float level) {
                            try {
                                sendBatteryStatus(status, level);
                            } catch (RemoteException e) {
                                android.util.Log.d("onBatteryLevelChange", "sendBatteryStatus", e);
                            }
                        }

                        @Override
                        public void onBatteryLevelChange(String status, float level) {
                            try {
                                sendBatteryStatus(status, level);
                            } catch (RemoteException e) {
                                android.util.Log.d("onBatteryLevelChange", "sendBatteryStatus", e);
                            }
                        }
                    });
                }

            } catch (ThetaException | ThetaIOException e) {
                // A failure starting the poll closes the session. It broadcasts a general
                // disconnect if BLE is unconnected, and only a Wi-Fi disconnect otherwise.
                if (null != theta) {
                    theta.closeSession();
                }
                if (BleConnector.getBleConnectStatus() == BleConnectStatus.UNCONNECTED) {
                    ThetaEventReceiver.sendDisConnectBroadcast(getApplicationContext());
                } else {
                    ThetaEventReceiver.sendWifiDisConnectBroadcast(getApplicationContext());
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Pushes one Options object to the camera and maps failures to results; startSetOption and
     * startSetMovieOption wait on it.
     */
    private class SetOptionsTask extends AsyncTask<Void, Void, ThetaCommandResult> {

        Options newOptions;

        public SetOptionsTask(Options newOptions) {
            this.newOptions = newOptions;
        }

        @Override
        protected ThetaCommandResult doInBackground(Void... params) {
            try {
                try {
                    // With no controller, or both links down, it broadcasts a disconnect and
                    // returns FAIL_CAMERA_DISCONNECTED without sending anything.
                    if (null == theta || (theta.getConnectionStatus() == ConnectOscApiStatus.UNCONNECTED
                            && BleConnector.getBleConnectStatus() == BleConnectStatus.UNCONNECTED)) {
                        ThetaEventReceiver.sendDisConnectBroadcast(getApplicationContext());
                        return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                    }
                    theta.setOptions(newOptions);
                } catch (ThetaException e) {
                    // Busy statuses 1002 and 1007 and the BLE status 9999 are decided without
                    // another request. Otherwise the camera's mode is read: a video or
                    // live-streaming mode is written into the cached state and gives
                    // FAIL_MODE_MISMATCH; any other mode counts as a disconnect.
                    if (1002 == e.getStatus() ||
                            1007 == e.getStatus()) {
                        return ThetaCommandResult.FAIL_DEVICE_BUSY;
                    }
                    if (9999 == e.getStatus()) {
                        return ThetaCommandResult.FAIL_BLE_CAMERA_ERROR;
                    }
                    Options options = theta.getOptions(new OptionNames().captureMode());
                    String captureMode = options.getCaptureMode();
                    if (ThetaLibUtil.CAPTURE_MODE_VIDEO.contains(captureMode) ||
                            "_liveStreaming".equals(captureMode)) {
                        currentCameraState.getOptions().setCaptureMode(captureMode);
                        return ThetaCommandResult.FAIL_MODE_MISMATCH;
                    } else {
                        return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                    }
                } catch (ThetaIOException e) {
                    return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                }
            } catch (ThetaException | ThetaIOException e) {
                return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
            return ThetaCommandResult.SUCCESS;
        }

        @Override
        protected void onPostExecute(ThetaCommandResult result) {
            switch (result) {
                case FAIL_BLE_CAMERA_ERROR:
                    failedToConnectToast.show();
                    ChangeCapturingScreenReceiver.sendBroadcast(getApplicationContext(), ShootingModeStatus.CAMERA_DISCONNECT);
                    // falls through
                case SUCCESS:
                    // After a successful write with an exposure program set, AUTO clears white
                    // balance on the options object and every other program clears the filter.
                    if(null != newOptions.getExposureProgram()) {
                        AppExposureProgram aep = AppExposureProgram.get(newOptions.getExposureProgram());
                        switch (aep) {
                            case AUTO:
                                newOptions.setWhiteBalance(null);
                               break;
                            default:
                                newOptions.setFilter(null);
                                break;
                        }
                    }
                    break;
                case FAIL_CAMERA_DISCONNECTED:
                    doDisconnectHandling();
                    break;
                case FAIL_MODE_MISMATCH:
                    captureStatusMismatchToast.show();
                    new SendChangeCapturingScreenTask(currentCameraState).execute();
                    break;
                case FAIL_STORE_FULL:
                    failStoreFullCameraToast.show();
                    break;
                // Busy also switches the screen to the camera-busy state.
                case FAIL_DEVICE_BUSY:
                    deviceBusyToast.show();
                    ChangeCapturingScreenReceiver.sendBroadcast(getApplicationContext(), ShootingModeStatus.CAMERA_BUSY);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Marks Wi-Fi unconnected before closing, so status checks made during the close already read
     * unconnected.
     */
    private class CloseSessionTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            ThetaController.setConnectStatus(ConnectOscApiStatus.UNCONNECTED);
            if (null != theta) {
                theta.closeSession();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void arg0) {
            // With BLE also down, it clears firm and broadcasts a full disconnect. Otherwise it
            // reports only the Wi-Fi link as lost.
            if (BleConnector.getBleConnectStatus() == BleConnectStatus.UNCONNECTED) {
                firm = null;
                ThetaController.setConnectStatus(ConnectOscApiStatus.UNCONNECTED);
                ThetaEventReceiver.sendDisConnectBroadcast(getApplicationContext());
            } else {
                ThetaEventReceiver.sendWifiDisConnectBroadcast(getApplicationContext());
            }
        }
    }

    /**
     * Shared error mapping and reporting for tasks that start a capture.
     */
    private abstract class StartCaptureTask extends AsyncTask<Void, Void, ThetaCommandResult> {

        /**
         * Status 9999 is a BLE error. Otherwise it reads the camera's mode and remaining pictures.
         * A non-null captureMode with the camera in video, or a null captureMode with the camera
         * in image, is a mismatch. 1006 with NO_MEMORY or 0 pictures left is store full, and 1002,
         * 1007 or 1018 is busy. Everything else, including a 1006 without either sign, is a
         * disconnect.
         */
        private ThetaCommandResult detectThetaExceptionDetail(String captureMode, ThetaException e) {
            android.util.Log.d("StartCaptureTask", "detectThetaExceptionDetail:", e);
            try {
                if (9999 == e.getStatus()) {
                    return ThetaCommandResult.FAIL_BLE_CAMERA_ERROR;
                }
                Options options = theta.getOptions(new OptionNames().captureMode().remainingPictures());
                if (captureMode != null
                        && ThetaLibUtil.CAPTURE_MODE_VIDEO.contains(options.getCaptureMode())) {
                    return ThetaCommandResult.FAIL_MODE_MISMATCH;
                } else if (captureMode == null && options.getCaptureMode().equals("image")) {
                    return ThetaCommandResult.FAIL_MODE_MISMATCH;
                } else if (1006 == e.getStatus()) {
                    if ((e.getErrors() != null && Arrays.asList(e.getErrors()).contains("NO_MEMORY"))
                            || (options.getRemainingPictures() != null && options.getRemainingPictures() == 0)) {
                        return ThetaCommandResult.FAIL_STORE_FULL;
                    }
                } else if (1002 == e.getStatus() ||
                        1007 == e.getStatus() ||
                        1018 == e.getStatus()) {
                    return ThetaCommandResult.FAIL_DEVICE_BUSY;
                }
            } catch (ThetaIOException | ThetaException e1) {
                return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
            return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        }

        private ThetaCommandResult detectThetaIOExceptionDetail(ThetaIOException e) {
            android.util.Log.d("StartCaptureTask", "detectThetaIOExceptionDetail:", e);
            return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        }

        /**
         * Disconnect, store-full and busy results each record an analytics event under
         * takePhotoAction. Store-full, busy and mismatch show a toast and refresh the screen from
         * the cached state. A BLE error only runs disconnect handling.
         */
        private void showErrorMessage(ThetaCommandResult result, String takePhotoAction) {
            if (result == ThetaCommandResult.FAIL_CAMERA_DISCONNECTED) {
                GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", takePhotoAction,
                        "error with camera disconnected");
                doDisconnectHandling();
            } else if (result == ThetaCommandResult.FAIL_BLE_CAMERA_ERROR) {
                doDisconnectHandling();
            } else if (result == ThetaCommandResult.FAIL_STORE_FULL) {
                GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", takePhotoAction,
                        "error with store full");
                failStoreFullCameraToast.show();
                new SendChangeCapturingScreenTask(currentCameraState).execute();
            } else if (result == ThetaCommandResult.FAIL_DEVICE_BUSY) {
                GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", takePhotoAction,
                        "error with device busy");
                deviceBusyToast.show();
                new SendChangeCapturingScreenTask(currentCameraState).execute();
            } else if (result == ThetaCommandResult.FAIL_MODE_MISMATCH) {
                captureStatusMismatchToast.show();
                new SendChangeCapturingScreenTask(currentCameraState).execute();
            }
        }
    }

    /**
     * Status 1002 becomes CANCEL, which onPostExecute ignores. Status 9999 and every other failure
     * lead to disconnect handling.
     */
    private class StopSelfTimerTask extends AsyncTask<Void, Void, ThetaCommandResult> {

        @Override
        protected ThetaCommandResult doInBackground(Void... params) {
            try {
                theta.stopSelfTimer();
                return ThetaCommandResult.SUCCESS;
            } catch (ThetaException e) {
                if (1002 == e.getStatus()) {
                    return ThetaCommandResult.CANCEL;
                } else if (9999 == e.getStatus()) {
                    return ThetaCommandResult.FAIL_BLE_CAMERA_ERROR;
                } else {
                    return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                }
            } catch (ThetaIOException e) {
                return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
        }

        @Override
        protected void onPostExecute(ThetaCommandResult result) {
            if (result == ThetaCommandResult.FAIL_CAMERA_DISCONNECTED) {
                doDisconnectHandling();
            } else if (result == ThetaCommandResult.CANCEL) {
                return;
            } else if (result == ThetaCommandResult.FAIL_BLE_CAMERA_ERROR) {
                doDisconnectHandling();
            }
        }
    }

    /**
     * Calls from other processes arrive on binder threads, so methods that wait on a task's get()
     * tie up that thread until the task's doInBackground returns.
     */
    private final ThetaServiceInterface.Stub mBinder =
            new ThetaServiceInterface.Stub() {

                // The poll task most recently started, kept so stopCheckForUpdate can cancel it.
                private StartCheckForUpdateTask startCheckForUpdateTask;

                @Override
                public void registerThetaServiceCallback(
                        ThetaServiceCallback cb)
                        throws RemoteException {
                    callbackList.register(cb);
                }

                @Override
                public void registerThetaMovieStateCallback(
                        ThetaMovieStateCallback cb)
                        throws RemoteException {
                    movieCallbackList.register(cb);
                }

                @Override
                public void registerThetaBleStateCallback(
                        ThetaBleStateCallback cb)
                        throws RemoteException {
                    bleCallbackList.register(cb);
                }

                @Override
                public void unregisterThetaServiceCallback(
                        ThetaServiceCallback cb)
                        throws RemoteException {
                    callbackList.unregister(cb);
                }

                @Override
                public void unregisterThetaMovieStateCallback(
                        ThetaMovieStateCallback cb)
                        throws RemoteException {
                    movieCallbackList.unregister(cb);
                }

                @Override
                public void unregisterThetaBleStateCallback(
                        ThetaBleStateCallback cb)
                        throws RemoteException {
                    bleCallbackList.unregister(cb);
                }

                @Override
                public void startPreview()
                        throws RemoteException {
                    synchronized (lock) {
                        for (int i = 0; i < RETRY_TIMES_TO_START_PREVIEW_THREAD; i++) {
                            if (previewListeningThread == null
                                    || !previewListeningThread.isAlive()) {
                                previewRetryFlag = true;
                                readMjpegFrameFlag = true;
                                previewListeningThread = previewListeningThread();
                                previewListeningThread.start();
                                break;
                            } else {
                                if (previewRetryFlag == true || readMjpegFrameFlag == true) {
                                    break;
                                }
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    android.util.Log.e("getLivePreview start", "Thread.sleep error", e);
                                }
                            }
                        }
                    }
                }

                @Override
                public void stopPreview()
                        throws RemoteException {
                    synchronized (lock) {
                        if (previewListeningThread != null) {
                            readMjpegFrameFlag = false;
                            previewRetryFlag = false;
                        }
                        return;
                    }
                }

                @Override
                public ConnectOscApiStatus ConnectionStatusToThetaByWifi()
                        throws RemoteException {
                    if(null == theta) {
                        return ConnectOscApiStatus.UNCONNECTED;
                    }
                    return ThetaController.getConnectionStatus();
                }

                @Override
                public BleConnectStatus ConnectionStatusToThetaByBle()
                        throws RemoteException {
                    if(null == theta) {
                        return BleConnectStatus.UNCONNECTED;
                    }
                    return BleConnector.getBleConnectStatus();
                }

                @Override
                public String checkConnectionState()
                        throws RemoteException {
                    Log.v("test1", theta.getConnectionStatus() + "/" + BleConnector.getBleConnectStatus().name());
                    if (ConnectOscApiStatus.UNCONNECTED != theta.getConnectionStatus()) {
                        if(BleConnector.getBleConnectStatus() == BleConnectStatus.CONNECTED) {
                            return "WIFI_BLUETOOTH";
                        }
                        return "WIFI";
                    } else {
                        if(BleConnector.getBleConnectStatus() == BleConnectStatus.CONNECTED) {
                            return "BLUETOOTH";
                        }
                        return "OFFLINE";
                    }
                }

                @Override
                public boolean checkPhoneBluetoothPower()
                        throws RemoteException {
                    return theta.checkPhoneBluetoothPower();
                }

                @Override
                public boolean startThetaConnection()
                        throws RemoteException {
                    try {
                        return startConnection();
                    } catch (ExecutionException e) {
                        throw new RemoteException(e.getMessage());
                    } catch (InterruptedException e) {
                        throw new RemoteException(e.getMessage());
                    }
                }

                @Override
                public void closeThetaConnection()
                        throws RemoteException {
                    new CloseSessionTask().execute();
                }


                @Override
                public void changeColorTemperatureMode(boolean isSelectedColorTemperature,
                                                       String currentWhiteBalance) throws RemoteException {
                    InfoResponseBody info = ThetaController.info;
                    if (null == info) {
                        throw new RemoteException();
                    }

                    Options newOption = new Options();
                    if (isSelectedColorTemperature) {
                        newOption.setWhiteBalance(AppWhiteBalance.COLOR_TEMPERATURE.getValue());
                    } else {
                        newOption.setWhiteBalance(currentWhiteBalance);
                    }
                    PrefSettingOptionsUtil.updateShootingOptions(pref, newOption, info.getModel());
                }

                @Override
                public void updateMovieEvSetting(double newEv)
                        throws RemoteException {
                    InfoResponseBody info = ThetaController.info;
                    if (null == info) {
                        throw new RemoteException();
                    }

                    Options newOption = PrefSettingOptionsUtil.loadMovieOptions(pref, info);
                    newOption.setExposureCompensation(newEv);
                    startSetMovieOption(newOption);
                }

                @Override
                public void updateMovieWbSetting(String whiteBalance)
                        throws RemoteException {
                    InfoResponseBody info = ThetaController.info;
                    if (null == info) {
                        throw new RemoteException();
                    }

                    Options newOption = PrefSettingOptionsUtil.loadMovieOptions(pref, info);
                    newOption.setWhiteBalance(whiteBalance);

                    if (startSetMovieOption(newOption)) {
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putString("SHARED_PREFERENCE_KEY_MOVIE_WHITE_BALANCE_VALUE",
                                whiteBalance);
                        edit.commit();
                    }
                }

                @Override
                public void updateMovieColorTemperature(int colorTemperature)
                        throws RemoteException {
                    InfoResponseBody info = ThetaController.info;
                    if (null == info) {
                        throw new RemoteException();
                    }

                    Options newOption = PrefSettingOptionsUtil.loadMovieOptions(pref, info);
                    newOption.setWhiteBalance(AppWhiteBalance.COLOR_TEMPERATURE.getValue());
                    newOption.setColorTemperature(colorTemperature);
                    startSetMovieOption(newOption);
                }

                @Override
                public void changeMovieColorTemperatureMode(boolean isSelectedColorTemperature,
                                                            String currentWhiteBalance) throws RemoteException {
                    InfoResponseBody info = ThetaController.info;
                    if (null == info) {
                        throw new RemoteException();
                    }

                    Options newOption = PrefSettingOptionsUtil.loadMovieOptions(pref, info);
                    if (isSelectedColorTemperature) {
                        newOption.setWhiteBalance(AppWhiteBalance.COLOR_TEMPERATURE.getValue());
                    } else {
                        newOption.setWhiteBalance(currentWhiteBalance);
                    }
                    startSetMovieOption(newOption);
                }

                @Override
                public void updateMovieSize(int width, int height)
                        throws RemoteException {
                    InfoResponseBody info = ThetaController.info;
                    if (null == info) {
                        throw new RemoteException();
                    }

                    Options newOption = PrefSettingOptionsUtil.loadMovieOptions(pref, info);
                    FileFormat fileFormat = newOption.getFileFormat();
                    fileFormat.setWidth(width);
                    fileFormat.setHeight(height);
                    newOption.setFileFormat(fileFormat);
                    startSetMovieOption(newOption);
                }


                @Override
                public void updateMovieCodec(String codec)
                        throws RemoteException {
                    InfoResponseBody info = ThetaController.info;
                    if (null == info) {
                        throw new RemoteException();
                    }

                    Options newOption = PrefSettingOptionsUtil.loadMovieOptions(pref, info);
                    FileFormat fileFormat = newOption.getFileFormat();
                    fileFormat.setCodec(codec);
                    newOption.setFileFormat(fileFormat);
                    startSetMovieOption(newOption);
                }

                @Override
                public Options getMovieOptions()
                        throws RemoteException {
                    InfoResponseBody info = ThetaController.info;
                    if (null == info) {
                        throw new RemoteException();
                    }

                    return PrefSettingOptionsUtil.loadMovieOptions(pref,info);
                }

                @Override
                public AutoBracket getAutoBracketOptions()
                        throws RemoteException {
                    InfoResponseBody info = ThetaController.info;
                    if (null == info) {
                        throw new RemoteException();
                    }

                    return PrefSettingOptionsUtil.loadShootingOptions(pref).getAutoBracket();

                }

                @Override
                public Options getOptions(OptionNames names)
                        throws RemoteException {
                    InfoResponseBody info = ThetaController.info;
                    if (null == info) {
                        throw new RemoteException();
                    }

                    return PrefSettingOptionsUtil.loadShootingOptions(pref);
                }

                @Override
                public Options getShootingOptions()
                        throws RemoteException {
                    InfoResponseBody info = ThetaController.info;
                    if (null == info) {
                        throw new RemoteException();
                    }

                    Options options = PrefSettingOptionsUtil.loadShootingOptions(pref);
                    return SettingOptionsUtil.adjustSetOptions(options, ThetaController.info.getModel());
                }

                @Override
                public CameraState getCameraState()
                        throws RemoteException {
                    return currentCameraState;
                }

                @Override
                public void startCheckForUpdate(OptionNames names)
                        throws RemoteException {
                    startCheckForUpdateTask = new StartCheckForUpdateTask(names, currentCameraState);
                    startCheckForUpdateTask.execute();

                }

                @Override
                public void stopCheckForUpdate()
                        throws RemoteException {
                    if (null != startCheckForUpdateTask) {
                        startCheckForUpdateTask.cancel(true);
                    }
                    theta.stopCheckingForUpdates();
                }

                @Override
                public boolean canSetFilterOptionHDR()
                        throws RemoteException {
                    try {
                        return connectedFirm().canSetFilterOptionHDR();
                    } catch (ThetaApplicationException e) {
                        throw new RemoteException(e.getMessage());
                    }
                }

                @Override
                public boolean canDoSelfTimer()
                        throws RemoteException {
                    try {
                        return connectedFirm().canDoSelfTimer();
                    } catch (ThetaApplicationException e) {
                        throw new RemoteException(e.getMessage());
                    }
                }

                @Override
                public boolean canDoComposite()
                        throws RemoteException {
                    try {
                        return connectedFirm().canDoComposite();
                    } catch (ThetaApplicationException e) {
                        throw new RemoteException(e.getMessage());
                    }
                }

                @Override
                public boolean canSetColorTemperatureImage()
                        throws RemoteException {
                    try {
                        return connectedFirm().canSetColorTemperatureImage();
                    } catch (ThetaApplicationException e) {
                        throw new RemoteException(e.getMessage());
                    }
                }

                @Override
                public boolean canSetColorTemperatureMovie()
                        throws RemoteException {
                    try {
                        return connectedFirm().canSetColorTemperatureMovie();
                    } catch (ThetaApplicationException e) {
                        throw new RemoteException(e.getMessage());
                    }
                }

                @Override
                public boolean canDoMySetting()
                        throws RemoteException {
                    try {
                        return connectedFirm().canDoMySetting();
                    } catch (ThetaApplicationException e) {
                        throw new RemoteException(e.getMessage());
                    }
                }

                @Override
                public boolean canDoBracket()
                        throws RemoteException {
                    try {
                        return connectedFirm().canDoBracket();
                    } catch (ThetaApplicationException e) {
                        throw new RemoteException(e.getMessage());
                    }
                }

                @Override
                public void callScreenMode()
                        throws RemoteException {
                    new SendChangeCapturingScreenTask(currentCameraState).execute();
                }

                @Override
                public void takePicture()
                        throws RemoteException {

                    if (theta.getConnectionStatus() != ConnectOscApiStatus.UNCONNECTED) {
                        new TakePictureTask().execute();
                    } else if (BleConnector.getBleConnectStatus() == BleConnectStatus.CONNECTED) {
                        new BleTakePictureTask().execute();
                    }
                }

                @Override
                public void stopSelfTimer()
                        throws RemoteException {
                    new StopSelfTimerTask().execute();
                }

                @Override
                public void cancelTransfer(String imageNo)
                        throws RemoteException {
                }

                @Override
                public void getImagePostView(String uri, boolean delete)
                        throws RemoteException {
                    if (getImagePostViewTask.getStatus() == AsyncTask.Status.FINISHED) {
                        getImagePostViewTask = new GetImagePostViewTask();
                    }
                    getImagePostViewTask.setReceiveParameter(uri, delete);
                    if (!getImagePostViewTask.isReceiving()) {
                        getImagePostViewTask.execute();
                    }
                }

                @Override
                public boolean changePhoto()
                        throws RemoteException {
                    Options newOption = new Options();
                    newOption.setCaptureMode("image");
                    return startSetOption(newOption);
                }

                @Override
                public boolean changeMovie()
                        throws RemoteException {
                    Options newOption = new Options();
                    newOption.setCaptureMode(ThetaLibUtil.CAPTURE_MODE_VIDEO);
                    return startSetMovieOption(newOption);
                }

                @Override
                public String getCaptureStatus()
                        throws RemoteException {
                    return currentCameraState.getState().getCaptureStatus();
                }

                @Override
                public void callbackBatteryState()
                        throws RemoteException {
                    if (null != currentCameraState) {
                        State state = currentCameraState.getState();
                        sendBatteryStatus(state.getBatteryState(), state.getBatteryLevel());
                    }
                }

                @Override
                public int getShutterVolume()
                        throws RemoteException {
                    return currentCameraState.getOptions().getShutterVolume();
                }

                @Override
                public FileFormat getFileFormat()
                        throws RemoteException {
                    return currentCameraState.getOptions().getFileFormat();
                }

                @Override
                public State getBatteryState()
                        throws RemoteException {
                    return currentCameraState.getState();
                }

                @Override
                public void wifiConnectMonitor(final boolean isConnected) throws RemoteException {
                    if (isConnected) {
                        synchronized (lock) {
                            if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.UNCONNECTED) {
                                android.util.Log.d(TAG, "Connected to THETA. startSession");
                                StartSessionTask startSessionTask = new StartSessionTask(true);
                                startSessionTask.execute();
                                try {
                                    startSessionTask.get();
                                } catch (InterruptedException | ExecutionException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    } else {
                        android.util.Log.d(TAG, "Disconnected to THETA. closeSession");
                        new CloseSessionTask().execute();
                    }
                }

                @Override
                public boolean connectBle(String address, String uuid)
                        throws RemoteException {
                    try {
                        return ThetaController.connectBle(address, uuid);
                    } catch (ThetaIOException e) {
                        android.util.Log.d(TAG, "connectBle", e);
                    }
                    return false;
                }

                @Override
                public boolean connectViaBle()
                        throws RemoteException {
                    String uuid = ThetaApplication.getAppUuid();
                    String deviceId = null;
                    try {
                        deviceId = theta.setBluetoothDevice(uuid);
                        if (deviceId == null) {
                            return false;
                        }

                        boolean connected = ThetaController.connectBle(deviceId, uuid);
                        if (deviceId == null || !connected) {
                            android.util.Log.d(TAG, "connect error or deviceId error");
                            BleConnector.disconnect();
                            return false;
                        }
                        PrefSettingOptionsUtil.setBluetoothDevicePref(pref, deviceId);
                        return true;

                    } catch (ThetaException | ThetaIOException e) {
                        return false;
                    }
                }

                @Override
                public boolean cameraPowerOn() throws RemoteException {
                    if (ThetaController.getConnectionStatus() != ConnectOscApiStatus.UNCONNECTED
                            || BleConnector.getBleConnectStatus() != BleConnectStatus.CONNECTED) {
                        return true;
                    } else {
                        try {
                            return theta.cameraPowerOn();
                        } catch (ThetaIOException | ThetaException e) {
                            throw new RemoteException(e.getMessage());
                        }
                    }
                }

                @Override
                public int getCameraPower() throws RemoteException {
                    try {
                        if (null == theta) {
                            throw new RemoteException();
                        } else {
                            return theta.getCameraPower();
                        }
                    } catch (ThetaIOException | ThetaException e) {
                        throw new RemoteException(e.getMessage());
                    }
                }

                @Override
                public void getCapturedPicture() throws RemoteException {
                    try {
                        theta.getCapturedPicture();
                    } catch (ThetaIOException | ThetaException e) {
                        throw new RemoteException(e.getMessage());
                    }
                }
            };
}
