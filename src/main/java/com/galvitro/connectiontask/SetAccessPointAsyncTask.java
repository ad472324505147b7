/*
 * Writes an access point setting to the camera in the background and passes the outcome to a
 * CallBackTask on the main thread. The write is tried when either the OSC API connection or the
 * Bluetooth LE connection is not UNCONNECTED. Getting the controller and writing the setting share
 * one try block, so an exception from either step is classified the same way.
 */
package com.galvitro.connectiontask;

import android.content.Context;
import android.os.AsyncTask;

import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.ble.BleConnector;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.http.entity.AccessPoint;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;

/**
 * Sets an access point on the camera.
 */
public class SetAccessPointAsyncTask extends AsyncTask<Void, Void, ThetaCommandResult> {

    private static final String TAG = SetAccessPointAsyncTask.class.getSimpleName();

    private CallBackTask callbacktask;
    private Context applicationContext;
    private AccessPoint accessPoint;
    private ThetaController theta = null;

    public interface CallBackTask {
        void onComplete();
        void onError(ThetaCommandResult error);
    }

    public SetAccessPointAsyncTask(Context context, AccessPoint accessPoint,
                                   CallBackTask callbacktask) {
        this.applicationContext = context;
        this.accessPoint = accessPoint;
        this.callbacktask = callbacktask;
    }

    @Override
    protected ThetaCommandResult doInBackground(Void... voids) {
        ThetaCommandResult result;
        // Check if ThetaController is active
        try {
            theta = ThetaController.getInstance(applicationContext);

            // Either transport is enough. Only when both report UNCONNECTED does the task return
            // FAIL_CAMERA_DISCONNECTED without contacting the camera.
            if (theta != null && (ThetaController.getConnectionStatus() != ConnectOscApiStatus.UNCONNECTED ||
                    BleConnector.getBleConnectStatus() != BleConnectStatus.UNCONNECTED)) {
                theta.setAccessPoint(accessPoint);

                result = ThetaCommandResult.SUCCESS;
            } else {
                result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
        } catch (ThetaException e) {
            // Status 1002 becomes FAIL_MODE_MISMATCH and 1004 becomes FAIL_MISSING_PARAMETER. Any
            // other status, including one raised by getInstance, becomes FAIL_INVALID_PARAMETER.
            if (e.getStatus() == 1002) {
                result = ThetaCommandResult.FAIL_MODE_MISMATCH;
            } else if (e.getStatus() == 1004) {
                result = ThetaCommandResult.FAIL_MISSING_PARAMETER;
            } else {
                result = ThetaCommandResult.FAIL_INVALID_PARAMETER;
            }
        } catch (ThetaIOException e) {
            // An I/O failure from either getInstance or setAccessPoint is reported as a
            // disconnection, whatever the transport.
            result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        }

        return result;
    }

    @Override
    protected void onPostExecute(ThetaCommandResult result) {
        // SUCCESS goes to onComplete, and every failure code is passed to onError unchanged.
        if (ThetaCommandResult.SUCCESS.equals(result)) {
            callbacktask.onComplete();
        } else {
            callbacktask.onError(result);
        }
    }
}
