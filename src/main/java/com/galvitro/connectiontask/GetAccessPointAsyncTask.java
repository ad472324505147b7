/*
 * Fetches the access points stored on the camera on a background thread and hands the list to the
 * caller. The request is sent only when a controller exists and Wi-Fi or BLE is up. Any camera
 * error or I/O failure becomes FAIL_CAMERA_DISCONNECTED. onPostExecute passes the fetched list to
 * onComplete, or the result to onError.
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
import com.galvitro.lib.http.entity.ListAccessPointResponseBody;

public class GetAccessPointAsyncTask extends AsyncTask<Void, Void, ThetaCommandResult> {
    private static final String TAG = "GetAccessPointAsyncTask";

    private Context applicationContext;
    private ThetaController theta = null;
    /**
     * Starts as the list given to the constructor and is overwritten on success. Only the success
     * path passes it on, so the constructor value is never handed back to the callback.
     */
    private ListAccessPointResponseBody lacrb = null;
    private AccessPoint accessPoint;
    private CallBackTask callbacktask;

    public GetAccessPointAsyncTask(Context applicationContext,ListAccessPointResponseBody lacrb,CallBackTask callbacktask) {
        this.applicationContext = applicationContext;
        this.lacrb = lacrb;
        this.callbacktask = callbacktask;
    }

    @Override
    protected ThetaCommandResult doInBackground(Void... params) {
        try {
            theta = ThetaController.getInstance(applicationContext);
            if(theta != null && (ThetaController.getConnectionStatus() != ConnectOscApiStatus.UNCONNECTED ||
                                 BleConnector.getBleConnectStatus() != BleConnectStatus.UNCONNECTED)){
                lacrb = theta.listAccessPoints();
                return ThetaCommandResult.SUCCESS;
            } else {
                return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
        } catch (ThetaException e) {
            // Unlike DeleteAccessPointAsyncTask, camera status codes are not told apart here;
            // every ThetaException counts as a disconnection.
            return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        } catch (ThetaIOException e) {
            return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        }
    }

    @Override
    protected void onPostExecute(ThetaCommandResult result) {
        if (ThetaCommandResult.SUCCESS.equals(result)) {
            callbacktask.onComplete(lacrb);
        } else {
            callbacktask.onError(result);
        }
    }

    public interface CallBackTask {
        void onComplete(ListAccessPointResponseBody listAccessPointResponseBody);
        void onError(ThetaCommandResult result);
    }
}
