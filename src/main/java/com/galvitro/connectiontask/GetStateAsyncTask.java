/*
 * Reads the camera's current state on a background thread and returns it through a callback. The
 * connection check matches GetOptionsAsyncTask. Camera exceptions, however, go through
 * detectThetaExceptionDetail, which can send a follow-up options request to tell full storage
 * apart from other failures. onPostExecute hands over the stored State on SUCCESS and the result
 * code otherwise.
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
import com.galvitro.lib.http.entity.State;

import java.util.Arrays;

public class GetStateAsyncTask extends AsyncTask<Void, Void, ThetaCommandResult> {

    private static final String TAG = "GetStateAsyncTask";

    /**
     * state is unwrapped from the getState reply and stays null unless doInBackground reaches
     * SUCCESS.
     */
    private State state = null;

    private Context applicationContext;

    private CallBackTask callbacktask;

    public interface CallBackTask {
        public void onComplete(State state);

        public void onError(ThetaCommandResult result);
    }

    public GetStateAsyncTask(Context applicationContext, CallBackTask cbj) {
        this.applicationContext = applicationContext;
        callbacktask = cbj;
    }

    protected ThetaCommandResult doInBackground(Void... params) {

        // The controller is declared before the try so that the exception handler can tell whether
        // one was obtained.
        ThetaController theta = null;
        ThetaCommandResult result = null;

        try {
            theta = ThetaController.getInstance(applicationContext);
            if ((theta == null)
                    || (ThetaController.getConnectionStatus() == ConnectOscApiStatus.UNCONNECTED
                    && BleConnector.getBleConnectStatus() == BleConnectStatus.UNCONNECTED)) {
                result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            } else {
                state = theta.getState().getState();
                result = ThetaCommandResult.SUCCESS;
            }

        } catch (ThetaException e) {
            Log.d(TAG, "GetStateAsyncTask:doInBackground:ThetaException", e);

            result = detectThetaExceptionDetail(theta, e);

        } catch (ThetaIOException e) {
            Log.d(TAG, "GetStateAsyncTask:doInBackground:ThetaIOException", e);
            result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        }

        return result;
    }

    /**
     * The checks run in this order. Status 9999 returns FAIL_BLE_CAMERA_ERROR, even without a
     * controller. Next, a missing controller returns FAIL_CAMERA_DISCONNECTED. Then statuses 1002,
     * 1007 and 1018 return FAIL_DEVICE_BUSY before any further request is sent.
     */
    private ThetaCommandResult detectThetaExceptionDetail(ThetaController theta, ThetaException e) {
        try {
            if (9999 == e.getStatus()) {
                return ThetaCommandResult.FAIL_BLE_CAMERA_ERROR;
            } else if (null == theta) {
                return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }

            if ((e.getStatus() == 1002) || (1007 == e.getStatus()) || (1018 == e.getStatus())) {
                return ThetaCommandResult.FAIL_DEVICE_BUSY;
            }

            // This request runs for every status except 9999 and the busy statuses. If it fails,
            // the result is FAIL_CAMERA_DISCONNECTED.
            Options options = theta.getOptions(new OptionNames().captureMode().remainingPictures());

            // Status 1006 becomes FAIL_STORE_FULL when the errors include NO_MEMORY or the camera
            // reports zero remaining pictures. For example, 1006 with null errors and
            // remainingPictures 0 gives FAIL_STORE_FULL, while remainingPictures 5 falls through
            // to FAIL_CAMERA_DISCONNECTED.
            if (e.getStatus() == 1006) {
                if (((e.getErrors() != null) && (Arrays.asList(e.getErrors()).contains("NO_MEMORY")))
                        || ((options.getRemainingPictures() != null) && (options.getRemainingPictures() == 0))) {
                    return ThetaCommandResult.FAIL_STORE_FULL;
                }
            } else if ((e.getStatus() == 1002) || (1007 == e.getStatus()) || (1018 == e.getStatus())) {
                return ThetaCommandResult.FAIL_DEVICE_BUSY;
            }

            return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;

        } catch (ThetaIOException | ThetaException e1) {
            return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        }
    }

    @Override
    protected void onPostExecute(ThetaCommandResult result) {

        // The callback receives the State only for SUCCESS; any other result code goes to onError.
        if (ThetaCommandResult.SUCCESS.equals(result))
            callbacktask.onComplete(state);
        else
            callbacktask.onError(result);
    }
}
