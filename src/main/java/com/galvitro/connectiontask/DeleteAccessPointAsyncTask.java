/*
 * Deletes the access point with the given SSID from the camera on a background thread and reports
 * success, or a ThetaCommandResult failure, to the caller. doInBackground calls the camera only
 * when a controller exists and either Wi-Fi or BLE is up. onPostExecute turns SUCCESS into
 * onComplete and any other result into onError.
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

public class DeleteAccessPointAsyncTask extends AsyncTask<Void, Void, ThetaCommandResult> {
    private static final String TAG = "DeleteAccessPointAsyncTask";

    private Context applicationContext;
    private ThetaController theta = null;
    private CallBackTask callbacktask;
    /**
     * Passed to deleteAccessPoint unchanged; nothing here checks it for null or empty, so a bad
     * value can only surface as a ThetaException status.
     */
    private String ssid = null;

    public DeleteAccessPointAsyncTask(Context applicationContext,String ssid,CallBackTask callbacktask) {
        this.applicationContext = applicationContext;
        this.ssid = ssid;
        this.callbacktask = callbacktask;
    }

    @Override
    protected ThetaCommandResult doInBackground(Void... params) {
        try {
            theta = ThetaController.getInstance(applicationContext);
            if(theta != null && (ThetaController.getConnectionStatus() != ConnectOscApiStatus.UNCONNECTED ||
                    BleConnector.getBleConnectStatus() != BleConnectStatus.UNCONNECTED)){
                theta.deleteAccessPoint(ssid);
                return ThetaCommandResult.SUCCESS;
            } else {
                return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
        } catch (ThetaException e) {
            // Status 1004 is reported as FAIL_MISSING_PARAMETER and every other ThetaException
            // status as FAIL_INVALID_PARAMETER, while an I/O failure below means the camera is
            // unreachable.
            if (e.getStatus() == 1004) {
                return ThetaCommandResult.FAIL_MISSING_PARAMETER;
            } else {
                return ThetaCommandResult.FAIL_INVALID_PARAMETER;
            }
        } catch (ThetaIOException e) {
            return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        }
    }

    @Override
    protected void onPostExecute(ThetaCommandResult result) {
        if (ThetaCommandResult.SUCCESS.equals(result)) {
            callbacktask.onComplete();
        } else {
            callbacktask.onError(result);
        }
    }

    /**
     * Exactly one method is called per run, on the UI thread.
     */
    public interface CallBackTask {
        void onComplete();
        void onError(ThetaCommandResult result);
    }
}
