/*
 * Applies a set of camera options in the background and reports to an optional CallBackTask,
 * handing the applied Options back on success. doInBackground needs either the OSC API or the
 * Bluetooth LE connection and rejects null options. When setOptions throws a ThetaException, the
 * task first checks the status, then, if that does not decide it, the camera's current capture
 * mode to choose a failure. A ThetaIOException from anywhere in the flow lands in the outer catch,
 * where the Bluetooth LE status decides between a Bluetooth and a Wi-Fi disconnection.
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
import com.galvitro.util.ThetaLibUtil;

/**
 * Sets options on the camera.
 */
public class SetOptionsAsyncTask extends AsyncTask<Void, Void, ThetaCommandResult> {
    private static final String TAG = SetOptionsAsyncTask.class.getSimpleName();

    private Context applicationContext;
    private Options options;
    private ThetaController theta = null;
    private SetOptionsAsyncTask.CallBackTask callbacktask;

    public interface CallBackTask {
        void onComplete(Options options);
        void onError(ThetaCommandResult error);
    }

    public SetOptionsAsyncTask(Context context, Options options,
                               SetOptionsAsyncTask.CallBackTask callbacktask) {
        this.applicationContext = context;
        this.options = options;
        this.callbacktask = callbacktask;
    }

    @Override
    protected ThetaCommandResult doInBackground(Void... voids) {
        try {

            try {
                // Only ThetaException is caught here. A ThetaIOException from getInstance falls
                // through to the outer catch and is mapped by Bluetooth status instead.
                theta = ThetaController.getInstance(applicationContext);
            } catch (ThetaException e) {
                return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED; // ThetaController cannot be instantiated
            }

            // Check if the actual connection is available
            if (theta != null && (ThetaController.getConnectionStatus() != ConnectOscApiStatus.UNCONNECTED ||
                    BleConnector.getBleConnectStatus() != BleConnectStatus.UNCONNECTED)) {
                try {
                    // The null check runs only after a connection is confirmed. With no
                    // connection, null options therefore give FAIL_CAMERA_DISCONNECTED rather than
                    // FAIL_INVALID_PARAMETER.
                    if (options == null) {
                        return ThetaCommandResult.FAIL_INVALID_PARAMETER;
                    } else {
                        theta.setOptions(options);
                    }
                    return ThetaCommandResult.SUCCESS;
                } catch (ThetaException e) {
                    try {
                        // Status 1002 or 1007 gives FAIL_DEVICE_BUSY, and 9999 gives
                        // FAIL_BLE_CAMERA_ERROR. Any other status leads to a follow-up query of
                        // the capture mode.
                        if (1002 == e.getStatus() ||
                                1007 == e.getStatus()) {
                            return ThetaCommandResult.FAIL_DEVICE_BUSY;
                        } else if (9999 == e.getStatus()) {
                            return ThetaCommandResult.FAIL_BLE_CAMERA_ERROR;
                        } else {
                            // This is a second round trip to the camera. Any exception from it,
                            // I/O included, is caught below and reported as
                            // FAIL_CAMERA_DISCONNECTED.
                            String capturemode = theta.getOptions(new OptionNames().captureMode()).getCaptureMode();
                            // A camera mode contained in CAPTURE_MODE_VIDEO, or "_liveStreaming",
                            // turns the failure into FAIL_MODE_MISMATCH. Any other mode turns it
                            // into FAIL_CAMERA_DISCONNECTED.
                            if (!ThetaLibUtil.CAPTURE_MODE_VIDEO.contains(capturemode) && !"_liveStreaming".equals(capturemode)) {
                                return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                            } else {
                                return ThetaCommandResult.FAIL_MODE_MISMATCH;
                            }
                        }
                    } catch (ThetaException | ThetaIOException e1) {
                        return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                    }
                }
            }
            // Reached when both transports report UNCONNECTED or the controller is null.
            return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        } catch (ThetaIOException e) {
            // An I/O failure while Bluetooth LE reports UNCONNECTED is reported as a Bluetooth
            // disconnection. With Bluetooth LE in any other state, the failure is put down to
            // Wi-Fi.
            if (BleConnector.getBleConnectStatus() == BleConnectStatus.UNCONNECTED) {
                return ThetaCommandResult.FAIL_BLUETOOTH_DISCONNECTED;
            } else {
                return ThetaCommandResult.FAIL_WIFI_DISCONNECTED;
            }
        }
    }

    @Override
    protected void onPostExecute(ThetaCommandResult result) {
        // A null callback is allowed, and the result is then dropped.
        if (callbacktask != null) {
            if (ThetaCommandResult.SUCCESS.equals(result)) {
                // Hands back the same Options reference that was given to the constructor.
                callbacktask.onComplete(options);
            } else {
                callbacktask.onError(result);
            }
        }
    }

}
