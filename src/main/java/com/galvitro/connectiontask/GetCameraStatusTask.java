/*
 * Collects the camera's plugin list and state on a background thread for a UI callback.
 * doInBackground queries only cameras that CameraFirmVersion, built from ThetaController.info,
 * reports as isThetaV. It lists plugins over Wi-Fi when the firmware allows plugins, otherwise it
 * lists applications and keeps the extended ones, and then it reads the camera state. pluginsList
 * and state are written in the background and read in onPostExecute. The progress dialog is either
 * the one the caller passed in or one created in onPreExecute, and it is dismissed either way.
 */
package com.galvitro.connectiontask;

import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galvitro.ThetaApplicationException;
import com.galvitro.entity.CameraFirmVersion;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.http.entity.Applications;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.Plugins;
import com.galvitro.lib.http.entity.State;
import com.galvitro.view.SimpleProgressDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class GetCameraStatusTask extends AsyncTask<Void, Void, ThetaCommandResult> {

    /**
     * Gets one call per run on the UI thread; even on success either argument may be null, as
     * doInBackground explains.
     */
    public interface GetCameraStatusCallback {
        void onComplete(ArrayList<Plugins> applications, State state);
        void onError(ThetaCommandResult result);
    }

    private static final String TAG = GetCameraStatusTask.class.getSimpleName();
    private ThetaController theta = null;
    private GetCameraStatusCallback callback = null;
    private CameraFirmVersion cameraFirmVersion;
    private SimpleProgressDialogFragment simpleProgressDialogFragment;
    private FragmentManager fragmentManager;
    private Context applicationContext;
    private State state = null;
    private ArrayList<Plugins> pluginsList;

    /**
     * listPlugins entries named USB_STORAGE_STRING are renamed to USB_DATA_TRANSFER_STRING; all
     * other names pass through unchanged.
     */
    public static final String USB_DATA_TRANSFER_STRING = "USB Data Transfer";
    public static final String USB_STORAGE_STRING = "USB Storage";


    /**
     * Pass null for simpleProgressDialogFragment to have onPreExecute create and show one. A
     * non-null dialog is not shown here, only dismissed in onPostExecute.
     */
    public GetCameraStatusTask(Context applicationContext,FragmentManager fragmentManeger,
                               SimpleProgressDialogFragment simpleProgressDialogFragment,
                               GetCameraStatusCallback callback) {
        this.applicationContext = applicationContext;
        fragmentManager = fragmentManeger;
        this.simpleProgressDialogFragment = simpleProgressDialogFragment;

        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        if(simpleProgressDialogFragment == null) {
            simpleProgressDialogFragment = new SimpleProgressDialogFragment();
            simpleProgressDialogFragment.showAllowingStateLoss(fragmentManager);
        }
    }

    @Override
    protected ThetaCommandResult doInBackground(Void... params) {
        try {
            theta = ThetaController.getInstance(applicationContext);

            // Built from the static ThetaController.info, not from a fresh request to the camera.
            cameraFirmVersion = new CameraFirmVersion(ThetaController.info);

            // For any other camera nothing is queried, and SUCCESS is returned with pluginsList
            // and state still null.
            if (cameraFirmVersion.isThetaV()) {
                try {
                    // canUsePlugin chooses between listPlugins and listApplications. listPlugins
                    // answers only over Wi-Fi; over Bluetooth alone the applications are listed.
                    if (cameraFirmVersion.canUsePlugin()
                            && ThetaController.getConnectionStatus() != ConnectOscApiStatus.UNCONNECTED) {
                        List<Plugins> plugins = theta.listPlugins();

                        pluginsList = new ArrayList<>();

                        // Example: a plugin named "USB Storage" reaches the callback as "USB Data
                        // Transfer"; the list keeps its order.
                        for (Plugins plugin : plugins) {
                            if (plugin.getPluginName().equals(USB_STORAGE_STRING)){
                                plugin.setPluginName(USB_DATA_TRANSFER_STRING);
                            }

                            pluginsList.add(plugin);
                        }
                    } else {
                        getApplications(theta);
                    }

                    // Read after either listing path. It is skipped when ThetaApplicationException
                    // is thrown, which leaves state null on a successful result.
                    state = theta.getState().getState();
                } catch (ThetaApplicationException e) {
                    // Fallback when listing plugins or reading state throws
                    // ThetaApplicationException. The applications list replaces any partial
                    // pluginsList, and camera or I/O errors thrown here reach the outer catches.
                    getApplications(theta);
                }
            }
        } catch (ThetaException e) {
            Log.e("GetCamaeraStatusTask", "An error occurred while getting camera status", e);
            return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        } catch (ThetaIOException e) {
            Log.e("GetCamaeraStatusTask", "An error occurred while getting camera status", e);
            return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        }
        return ThetaCommandResult.SUCCESS;
    }

    @Override
    protected void onPostExecute(ThetaCommandResult result) {
        // Covers both the caller's dialog and one made in onPreExecute.
        if(simpleProgressDialogFragment != null) {
            simpleProgressDialogFragment.dismissAllowingStateLoss();
        }
        if (result == ThetaCommandResult.SUCCESS) {
            callback.onComplete(pluginsList, state);
        } else {
            callback.onError(result);
        }
    }

    /**
     * Replaces pluginsList with a new list holding only the applications whose isExtended is true,
     * each wrapped as Plugins; no matches give an empty list, not null.
     */
    private void getApplications(ThetaController theta) throws ThetaException, ThetaIOException {
        List<Applications> applications = theta.listApplications();

        pluginsList = new ArrayList<>();

        for (Applications application : applications) {
            if (application.isExtended()) {
                pluginsList.add(new Plugins(application));
            }
        }
    }
}
