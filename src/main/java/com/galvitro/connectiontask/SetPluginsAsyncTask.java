/*
 * Sets the selected plugins on the camera in the background while a progress dialog is shown, then
 * records an analytics event and reports to a SetPluginsCallback. onPreExecute shows the dialog on
 * the main thread before doInBackground runs. doInBackground needs the OSC API connection and
 * non-null plugins. onPostExecute dismisses the dialog unless className equals
 * PluginSelectedFragment's simple name; in that case the dialog stays open and is handed to
 * onComplete on success.
 */
package com.galvitro.connectiontask;

import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;

import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.Plugins;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.plugin.PluginSelectedFragment;

public class SetPluginsAsyncTask extends AsyncTask<Void, Void, ThetaCommandResult> {
    private static final String TAG = SetPluginsAsyncTask.class.getSimpleName();
    /**
     * Held per instance, so each task keeps the caller name it was constructed with.
     */
    private String className;

    private Context applicationContext;
    private ThetaController theta = null;
    private Plugins plugins;
    /**
     * Created in onPreExecute and set back to null in onPostExecute once dismissed. onComplete
     * therefore receives null for any caller other than PluginSelectedFragment.
     */
    private SimpleProgressDialogFragment simpleProgressDialogFragment;
    private FragmentManager fragmentManager;
    private SetPluginsCallback callback;

    public SetPluginsAsyncTask(String className, Context context, Plugins plugins, FragmentManager fm,
                               SetPluginsCallback callback) {
        this.className = className;
        this.applicationContext = context;
        this.plugins = plugins;
        this.fragmentManager = fm;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        simpleProgressDialogFragment = new SimpleProgressDialogFragment();
        // Shown before the background work starts. The field keeps the dialog so that
        // onPostExecute can dismiss it or pass it on.
        simpleProgressDialogFragment.showAllowingStateLoss(fragmentManager);
    }

    @Override
    protected ThetaCommandResult doInBackground(Void... voids) {
        ThetaCommandResult result;
        // Check if ThetaController is active
        try {
            theta = ThetaController.getInstance(applicationContext);
        } catch (ThetaException | ThetaIOException e) {
            return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED; // ThetaController cannot be instantiated
        }

        try {
            // Check if the actual connection is available
            if (theta != null && ThetaController.getConnectionStatus() != ConnectOscApiStatus.UNCONNECTED) {
                // Checked only after the connection test. Without a connection, null plugins
                // therefore give FAIL_CAMERA_DISCONNECTED.
                if (plugins == null) {
                    return ThetaCommandResult.FAIL_INVALID_PARAMETER;
                }
                theta.setPlugin(plugins);
                return ThetaCommandResult.SUCCESS;
            } else {
                result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
        } catch (ThetaException e) {
            // Status 1002 or 1007 gives FAIL_DEVICE_BUSY. Any other status is reported as a
            // disconnection, just as an I/O failure is.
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
        // The comparison is by simple class name. When className is "PluginSelectedFragment" the
        // dialog stays shown; for any other className the dialog is dismissed and the field is
        // cleared before the callback runs.
        if (!PluginSelectedFragment.class.getSimpleName().equals(className) && simpleProgressDialogFragment != null) {
            simpleProgressDialogFragment.dismissAllowingStateLoss();
            simpleProgressDialogFragment = null;
        }

        // The analytics event is sent before the callback runs, so it is recorded even if the
        // callback throws.
        sendAnalytics(result);
        if (result == ThetaCommandResult.SUCCESS) {
            callback.onComplete(plugins,simpleProgressDialogFragment);
        } else {
            // When the caller is PluginSelectedFragment, the dialog is still showing at this point
            // and is not passed to onError.
            callback.onError(result);
        }
    }

    private void sendAnalytics(ThetaCommandResult result) {
        // There is one branch for each of the four results doInBackground can return, all under
        // the "set_plugin" action.
        if (result == ThetaCommandResult.SUCCESS) {
            GoogleAnalyticsTracking.track(applicationContext, "uiAction",
                    "set_plugin",
                    "success");
        } else if (result == ThetaCommandResult.FAIL_CAMERA_DISCONNECTED) {
            GoogleAnalyticsTracking.track(applicationContext, "uiAction",
                    "set_plugin",
                    "error with camera disconnected");
        } else if (result == ThetaCommandResult.FAIL_DEVICE_BUSY) {
            GoogleAnalyticsTracking.track(applicationContext, "uiAction",
                    "set_plugin",
                    "error with device busy");
        } else if (result == ThetaCommandResult.FAIL_INVALID_PARAMETER) {
            GoogleAnalyticsTracking.track(applicationContext, "uiAction",
                    "set_plugin",
                    "error with invalid parameter");
        }
    }

    public interface SetPluginsCallback {
        void onComplete(Plugins plugins, SimpleProgressDialogFragment simpleProgressDialogFragment);
        void onError(ThetaCommandResult error);
    }
}
