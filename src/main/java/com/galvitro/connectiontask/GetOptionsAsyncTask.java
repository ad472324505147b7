/*
 * Reads the camera options named by an OptionNames object on a background thread and returns them
 * through a callback. doInBackground stores the reply in a field and returns a ThetaCommandResult.
 * onPostExecute passes the options on only for SUCCESS and otherwise reports just the result code.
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
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;

public class GetOptionsAsyncTask extends AsyncTask<Void, Void, ThetaCommandResult> {

    private static final String TAG = "GetOptionsAsyncTask";

    private Context applicationContext;

    /**
     * optionNames are the names sent with the request. options holds the reply and is meaningful
     * only after a SUCCESS result.
     */
    private OptionNames optionNames;
    private ThetaController theta = null;
    private Options options;
    private CallBackTask callbacktask;

    public interface CallBackTask {
        void onComplete(Options options);

        void onError(ThetaCommandResult result);
    }

    public GetOptionsAsyncTask(Context applicationContext, OptionNames optionNames, CallBackTask cbj) {
        this.applicationContext = applicationContext;
        this.optionNames = optionNames;
        callbacktask = cbj;
    }

    protected ThetaCommandResult doInBackground(Void... params) {
        ThetaCommandResult result;
        try {
            theta = ThetaController.getInstance(applicationContext);
            // The request goes ahead when either the HTTP link or the BLE link is connected. The
            // task fails without asking the camera only when no controller is returned or both
            // links are UNCONNECTED.
            if ((theta == null)
                    || (ThetaController.getConnectionStatus() == ConnectOscApiStatus.UNCONNECTED
                    && BleConnector.getBleConnectStatus() == BleConnectStatus.UNCONNECTED)) {
                result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            } else {
                options = theta.getOptions(optionNames);
                // A null reply counts as a lost connection rather than success.
                if (options == null) {
                    result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                } else {
                    result = ThetaCommandResult.SUCCESS;
                }
            }

        } catch (ThetaException e) {
            Log.d(TAG, "GetOptionsAsyncTask:doInBackground:ThetaException:", e);


            // This uses the same status mapping as GetInstanceAsyncTask without the authentication
            // case: 1004 gives FAIL_MISSING_PARAMETER, 1012 gives FAIL_INVALID_SESSION_ID, and
            // anything else gives FAIL_INVALID_PARAMETER.
            if (e.getStatus() == 1004) {
                result = ThetaCommandResult.FAIL_MISSING_PARAMETER;
            } else if (e.getStatus() == 1012) { // セッションID不正
                result = ThetaCommandResult.FAIL_INVALID_SESSION_ID;

            } else {
                result = ThetaCommandResult.FAIL_INVALID_PARAMETER;
            }

        } catch (ThetaIOException e) {
            Log.d(TAG, "GetOptionsAsyncTask:doInBackground:ThetaIOException:", e);
            // I/O failures, like a null reply, are reported as FAIL_CAMERA_DISCONNECTED.
            result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        }
        return result;
    }

    @Override
    protected void onPostExecute(ThetaCommandResult result) {

        // On failure the callback receives only the result code, never a partial options object.
        if (ThetaCommandResult.SUCCESS.equals(result))
            callbacktask.onComplete(options);
        else
            callbacktask.onError(result);
    }
}
