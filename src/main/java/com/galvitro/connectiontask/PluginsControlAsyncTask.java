/*
 * Sends a plugin control action to the camera on a background thread and reports the outcome to a
 * callback on the main thread. doInBackground first gets the shared ThetaController. It sends the
 * action only while the OSC API connection status is not UNCONNECTED, and it turns every outcome
 * into a ThetaCommandResult. onPostExecute then sends SUCCESS to onComplete and any other result
 * to onError.
 */
package com.galvitro.connectiontask;

import android.content.Context;
import android.os.AsyncTask;

import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;

public class PluginsControlAsyncTask extends AsyncTask<Void, Void, ThetaCommandResult> {
    private static final String TAG = PluginsControlAsyncTask.class.getSimpleName();

    private Context applicationContext;
    private ThetaController theta = null;
    private PluginsControlCallback callback;
    private String action;

    public interface PluginsControlCallback {
        void onComplete();
        void onError(ThetaCommandResult error);
    }

    public PluginsControlAsyncTask(Context context, String action, PluginsControlCallback callback) {
        this.applicationContext = context;
        this.action = action;
        this.callback = callback;
    }

    @Override
    protected ThetaCommandResult doInBackground(Void... voids) {
        ThetaCommandResult result;
        // Check if ThetaController is active
        try {
            // If the controller cannot be obtained, the method returns early, so pluginControl is
            // never tried without one.
            theta = ThetaController.getInstance(applicationContext);
        } catch (ThetaException | ThetaIOException e) {
            return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED; // ThetaController cannot be instantiated

        }

        try {
            // Check if the actual connection is available
            if (theta != null && ThetaController.getConnectionStatus() != ConnectOscApiStatus.UNCONNECTED) {
                theta.pluginControl(action);

                result = ThetaCommandResult.SUCCESS;
            } else {
                result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
        } catch (ThetaException e) {
            // Camera status 1002 or 1007 is reported as FAIL_DEVICE_BUSY. Any other status is
            // reported as a disconnection.
            if (1002 == e.getStatus() ||
                    1007 == e.getStatus()) {
                result = ThetaCommandResult.FAIL_DEVICE_BUSY;
            } else {
                result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
        } catch (ThetaIOException e) {
            result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        }

        return result;
    }

    @Override
    protected void onPostExecute(ThetaCommandResult result) {
        if (result == ThetaCommandResult.SUCCESS) {
            // callback must not be null, because it is called here on the main thread without a
            // check.
            callback.onComplete();
        } else {
            callback.onError(result);
        }
    }
}
