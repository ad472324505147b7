/*
 * Stops a running capture in the background and maps the outcome to a ThetaCommandResult that
 * onPostExecute hands to CallBackTask on the UI thread.
 */
package com.galvitro.connectiontask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.ble.BleConnector;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;

/**
 * Stop Capture AsyncTask
 */
public class StopCaptureTask extends AsyncTask<Void, Void, ThetaCommandResult> {
    private static final String TAG = "StopCaptureAsyncTask";

    private Context applicationContext;

    public interface CallBackTask{
        void onComplete();
        void onError(final ThetaCommandResult result);
    }

    private CallBackTask callbacktask;

    public StopCaptureTask(final Context applicationContext, CallBackTask callbacktask) {
        this.applicationContext = applicationContext;
        this.callbacktask=callbacktask;
    }

    @Override
    protected ThetaCommandResult doInBackground(Void... params) {

        // Stays FAIL_CAMERA_DISCONNECTED when there is no controller or both OSC and BLE are
        // unconnected, since that branch does nothing.
        ThetaCommandResult result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;

        try{
            ThetaController theta = ThetaController.getInstance(applicationContext);
            // Either link being connected is enough to attempt stopCapture.
            if(theta == null || (ThetaController.getConnectionStatus() == ConnectOscApiStatus.UNCONNECTED
                    && BleConnector.getBleConnectStatus() == BleConnectStatus.UNCONNECTED)) {
            } else {
                theta.stopCapture();
                result = ThetaCommandResult.SUCCESS;
            }

        }catch (ThetaException e){
            Log.d(TAG,"StopCaptureAsyncTask:doInBackground:ThetaException",e);
            // Status 1002 maps to FAIL_DISABLED_COMMAND and 1007 to FAIL_SERVICE_UNAVAILABLE;
            // every other status becomes FAIL_DEVICE_BUSY.
            if(e.getStatus() == 1002) {
                result = ThetaCommandResult.FAIL_DISABLED_COMMAND;
            } else if(e.getStatus() == 1007) {
                result = ThetaCommandResult.FAIL_SERVICE_UNAVAILABLE;
            } else {
                result = ThetaCommandResult.FAIL_DEVICE_BUSY;
            }

        } catch (ThetaIOException e) {
            Log.d(TAG,"StopCaptureAsyncTask:doInBackground:ThetaIOException",e);
            result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        }

        return result;

    }

    @Override
    protected void onPostExecute(ThetaCommandResult result) {
        // Only SUCCESS reaches onComplete; every other result goes to onError.
        if(ThetaCommandResult.SUCCESS.equals(result)) {
            callbacktask.onComplete();
        } else {
            callbacktask.onError(result);
        }

    }
}
