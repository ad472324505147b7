/*
 * Takes a picture in the background: it checks that a link exists, stops preview event listening,
 * sends takePicture and reports how long that request took. While OSC is connected, a separate
 * single-thread executor polls the command status until it is done and broadcasts the file
 * location. doInBackground returns SUCCESS as soon as the command is accepted, without waiting for
 * that poll. Errors from the poll reach onError directly from the executor thread. A
 * ThetaException from the command is mapped by checking the camera's capture mode and the status
 * code, and an I/O failure is mapped by the BLE state.
 */
package com.galvitro.connectiontask;

import android.content.Context;
import android.os.AsyncTask;

import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.ble.BleConnector;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.StatusResponseBody;
import com.galvitro.lib.service.PreviewEventListeningService;
import com.galvitro.receiver.ChangeCapturingScreenReceiver;
import com.galvitro.util.ThetaLibUtil;
import com.galvitro.view.shooting.ShootingModeStatus;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TakePictureTask extends AsyncTask<Void, Void, ThetaCommandResult> {
    private static final String TAG = TakePictureTask.class.getSimpleName();
    /**
     * Milliseconds to wait between status polls.
     */
    private static final long SLEEP_TIME = 500;

    /**
     * onReceiveCommunicationTime is called from the background thread before the result is known;
     * onError can also come from the polling thread, not only from onPostExecute.
     */
    public interface TakePictureCallBack  {
        void onComplete();
        void onReceiveCommunicationTime(long communicationTime);
        void onError(final ThetaCommandResult result);
    }

    private Context context;
    private TakePictureCallBack takePictureCallBack;

    public TakePictureTask(Context context,TakePictureCallBack takePictureCallBack) {
        this.context = context;
        this.takePictureCallBack = takePictureCallBack;
    }

    @Override
    protected ThetaCommandResult doInBackground(Void... params) {
        try {
            final ThetaController theta = ThetaController.getInstance(context);
            // Fails only with no controller or with both OSC and BLE unconnected; either link is
            // enough to continue.
            if (theta == null || (theta != null && ThetaController.getConnectionStatus() == ConnectOscApiStatus.UNCONNECTED
                    && BleConnector.getBleConnectStatus() == BleConnectStatus.UNCONNECTED)) {
                return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }

            // Preview event listening is stopped before the shutter command is sent.
            PreviewEventListeningService.stop();

            long start = System.currentTimeMillis();
            final String responseId = theta.takePicture();
            long end = System.currentTimeMillis();
            // Covers only the takePicture round trip; e.g. start 1000 and end 1350 give 350 ms.
            long communicationTime = end - start;
            takePictureCallBack.onReceiveCommunicationTime(communicationTime);

            // Polling happens only while OSC is connected; with BLE alone SUCCESS is returned and
            // no file location is broadcast.
            if (ThetaController.getConnectionStatus() != ConnectOscApiStatus.UNCONNECTED) {
                // A new executor is made per picture; shutdown lets the submitted poll finish and
                // then ends the thread, so this method does not block on it.
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String stateOfTakePictureResult = null;
                            StatusResponseBody statusResponseBody = null;
                            // Poll the command status until the picture is done
                            while (!"done".equals(stateOfTakePictureResult)) {
                                // Each pass reads the state for responseId; "done" ends the loop,
                                // "error" throws, and any other state sleeps SLEEP_TIME and asks
                                // again.
                                statusResponseBody = theta.getStatus(responseId);
                                stateOfTakePictureResult = statusResponseBody.getState();
                                // An "error" state is thrown as 1016 and reported below through
                                // onError.
                                if ("error".equals(stateOfTakePictureResult)) {
                                    throw new ThetaException(1016, "");
                                }
                                try {
                                    Thread.sleep(SLEEP_TIME);
                                } catch (InterruptedException e) {
                                }
                            }
                            String url = null;
                            // OSC1 reads the file URI and OSC2 the file URL; with any other status
                            // url stays null and is still broadcast.
                            if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.OSC1_CONNECTED) {
                                url = statusResponseBody.getResults().getFileUri();
                            } else if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.OSC2_CONNECTED) {
                                url = statusResponseBody.getResults().getFileUrl();
                            }
                            ChangeCapturingScreenReceiver.sendBroadcast(context, ShootingModeStatus.FILE_URI_CHANGE,
                                    url);

                        } catch (ThetaException e) {
                            // Only the 1016 raised for an "error" state is reported; any other
                            // ThetaException status from getStatus ends the poll without a
                            // callback.
                            if (e.getStatus() == 1016) {
                                takePictureCallBack.onError(ThetaCommandResult.FAIL_CAMERA_DISCONNECTED);
                            }
                        } catch (ThetaIOException e) {
                            // An I/O failure while polling is reported as FAIL_CAMERA_DISCONNECTED
                            // from the executor thread.
                            takePictureCallBack.onError(ThetaCommandResult.FAIL_CAMERA_DISCONNECTED);
                        }
                    }

                });
                executorService.shutdown();
                // Returned right after submission, before the poll has finished.
                return ThetaCommandResult.SUCCESS;
            }else {
                return ThetaCommandResult.SUCCESS;
            }
        } catch (ThetaException e) {
            try {
                // The links are checked again because the failed command may have lost the
                // connection.
                ThetaController theta = ThetaController.getInstance(context);
                if (theta == null || (theta != null && ThetaController.getConnectionStatus() == ConnectOscApiStatus.UNCONNECTED
                        && BleConnector.getBleConnectStatus() == BleConnectStatus.UNCONNECTED)) {
                    return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                }

                Options options = theta.getOptions(new OptionNames().captureMode());
                // Any video capture mode gives FAIL_MODE_MISMATCH regardless of the status code.
                if (ThetaLibUtil.CAPTURE_MODE_VIDEO.contains(options.getCaptureMode())) {
                    return ThetaCommandResult.FAIL_MODE_MISMATCH;
                } else if (1006 == e.getStatus() || 1007 == e.getStatus()) {
                    // Status 1006 or 1007 with NO_MEMORY among the errors gives FAIL_STORE_FULL;
                    // otherwise 1007 falls to FAIL_DEVICE_BUSY below and 1006 to
                    // FAIL_CAMERA_DISCONNECTED.
                    if (e.getErrors() != null &&
                            Arrays.asList(e.getErrors()).contains("NO_MEMORY")) {
                        return ThetaCommandResult.FAIL_STORE_FULL;
                    }
                }

                if (1002 == e.getStatus() || 1007 == e.getStatus()) {
                    return ThetaCommandResult.FAIL_DEVICE_BUSY;
                }
                return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            } catch (ThetaException | ThetaIOException e1) {
                // If the follow-up query itself fails, the result is FAIL_CAMERA_DISCONNECTED.
                return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
        } catch (ThetaIOException e2) {
        }
        // Reached only after a ThetaIOException from the main block; BLE unconnected gives
        // FAIL_BLUETOOTH_DISCONNECTED, anything else FAIL_WIFI_DISCONNECTED.
        if (BleConnector.getBleConnectStatus() == BleConnectStatus.UNCONNECTED) {
            return ThetaCommandResult.FAIL_BLUETOOTH_DISCONNECTED;
        } else {
            return ThetaCommandResult.FAIL_WIFI_DISCONNECTED;
        }
    }

    @Override
    protected void onPostExecute(ThetaCommandResult thetaCommandResult) {
        // On the UI thread, only SUCCESS reaches onComplete and every other result goes to
        // onError.
        if(ThetaCommandResult.SUCCESS.equals(thetaCommandResult)) {
            takePictureCallBack.onComplete();
        } else {
            takePictureCallBack.onError(thetaCommandResult);
        }
    }
}
