/*
 * Connects to the camera in the background and pushes it a set of options that matches its current
 * capture mode. ThetaController supplies the camera info, state and the capture mode with
 * remaining counts, and PrefSettingOptionsUtil supplies the saved options for that mode. The
 * result is a ThetaCommandResult that onPostExecute turns into a connect or disconnect broadcast
 * and a CallBack call on the UI thread. newOptions is written in doInBackground and read back in
 * onPostExecute, where it is stored in preferences again.
 */
package com.galvitro.connectiontask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.ble.BleConnector;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.ble.entity.StateTable;
import com.galvitro.lib.http.entity.CameraState;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.StateResponseBody;
import com.galvitro.receiver.ThetaEventReceiver;
import com.galvitro.util.PrefSettingOptionsUtil;
import com.galvitro.util.SettingOptionsUtil;
import com.galvitro.util.ThetaLibUtil;

/**
 * Start Session AsyncTask
 */
public class StartSessionTask extends AsyncTask<Void, Void, ThetaCommandResult> {

    private Context applicationContext;
    private SharedPreferences pref;
    private CallBack callback;
    private ThetaController theta = null;
    private Options newOptions;
    private CameraState currentCameraState = null;
    /**
     * Passed to ThetaController.getInstance when the controller is obtained.
     */
    private boolean toForceWifi = false;

    /**
     * Both methods are invoked from onPostExecute, so on the UI thread; onComplete receives
     * ThetaController.info, which can be null.
     */
    public interface CallBack {
        void onComplete(InfoResponseBody thetaInfo);

        void onError(final ThetaCommandResult result);
    }

    /**
     * Constructor
     *
     * @param applicationContext Application Context
     * @param callback           Callback
     */
    public StartSessionTask(final Context applicationContext,
                            final boolean toForceWifi, final CallBack callback) {
        this.applicationContext = applicationContext;
        this.toForceWifi = toForceWifi;
        this.callback = callback;
        // Private preferences that the PrefSettingOptionsUtil loaders read and that onPostExecute
        // updates.
        this.pref = applicationContext.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
    }

    @Override
    protected ThetaCommandResult doInBackground(Void... params) {

        try {
            theta = ThetaController.getInstance(applicationContext, toForceWifi);
            // Stops only when the OSC API is unconnected and BLE cannot stand in for it; e.g. OSC
            // unconnected, BLE connected and power ON carries on. Because of short-circuiting,
            // getCameraPower is queried only while BLE is connected.
            if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.UNCONNECTED
                    && (BleConnector.getBleConnectStatus() != BleConnectStatus.CONNECTED
                    || theta.getCameraPower() != StateTable.CameraPower.ON.getValue())) {
                return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
            InfoResponseBody info = theta.getInfo();
            StateResponseBody srb = theta.getState();
            // Only these four options are read from the camera; they supply the mode and the live
            // counters written into newOptions below.
            OptionNames optionNames = new OptionNames()
                    .captureMode()
                    .exposureDelay()
                    .remainingVideos()
                    .remainingPictures();
            newOptions = PrefSettingOptionsUtil.loadCameraOptions(pref, info.getModel());
            Options stateOptions = theta.getOptions(optionNames);
            String captureMode = stateOptions.getCaptureMode();
            // In image mode the saved shooting options are adjusted for the model, then the
            // camera's own mode, exposure delay and remaining pictures overwrite them so those
            // values are not changed.
            if ("image".equals(captureMode)) {
                Options currentOptions = PrefSettingOptionsUtil.loadShootingOptions(pref);
                newOptions = SettingOptionsUtil.adjustSetOptions(
                        currentOptions, info.getModel());
                newOptions.setCaptureMode(stateOptions.getCaptureMode());
                newOptions.setExposureDelay(stateOptions.getExposureDelay());
                newOptions.setRemainingPictures(stateOptions.getRemainingPictures());
            } else if (ThetaLibUtil.CAPTURE_MODE_VIDEO.contains(captureMode)) {
                // For any video mode the saved movie options are used, with the camera's mode and
                // remaining videos copied in.
                newOptions = PrefSettingOptionsUtil.loadMovieOptions(pref, theta.getInfo());
                newOptions.setCaptureMode(stateOptions.getCaptureMode());
                newOptions.setRemainingVideos(stateOptions.getRemainingVideos());
            } else {
                // For any other mode only the capture mode is set, so no other setting is pushed
                // to the camera.
                newOptions = new Options();
                newOptions.setCaptureMode(stateOptions.getCaptureMode());
            }
            currentCameraState = new CameraState(srb, newOptions);
            // Options are applied before a pending conversion is cancelled.
            theta.setOptions(newOptions);
            if (currentCameraState.getState().getCaptureStatus().equals("converting")) {
                theta.cancelConvert();
            }
            return ThetaCommandResult.SUCCESS;
        } catch (ThetaException e) {

            // An unconnected OSC API takes precedence over the status code; a status other than
            // 1002 or 1007 falls through to the final return.
            if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.UNCONNECTED) {
                return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            } else if (1002 == e.getStatus() || 1007 == e.getStatus()) {
                // Camera cannot accept the session yet
                return ThetaCommandResult.FAIL_DEVICE_BUSY;
            }

        } catch (ThetaIOException e) {
            // An I/O failure still counts as success while BLE is connected.
            if (BleConnector.getBleConnectStatus() == BleConnectStatus.CONNECTED) {
                return ThetaCommandResult.SUCCESS;
            } else {
                return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
        }
        return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
    }


    @Override
    protected void onPostExecute(ThetaCommandResult result) {

        // FAIL_DEVICE_BUSY is handled like SUCCESS: the connect broadcast is sent and onComplete
        // is called.
        if (result == ThetaCommandResult.SUCCESS || result == ThetaCommandResult.FAIL_DEVICE_BUSY) {
            ThetaEventReceiver.sendWifiConnectBroadcast(applicationContext);
            // Uses the static ThetaController.info, and preferences are saved only when it is
            // present.
            InfoResponseBody info = ThetaController.info;
            if(info != null) {
                PrefSettingOptionsUtil.updateShootingOptions(pref, newOptions, info.getModel());
            }
            callback.onComplete(info);
        } else {
            // The broadcast is chosen from the BLE state; for any other BLE state only onError is
            // called.
            if (BleConnector.getBleConnectStatus() == BleConnectStatus.UNCONNECTED) {
                ThetaEventReceiver.sendWifiDisConnectBroadcast(applicationContext);
            } else if (BleConnector.getBleConnectStatus() == BleConnectStatus.CONNECTED) {
                ThetaEventReceiver.sendDisConnectBroadcast(applicationContext);
            }
            callback.onError(result);
        }

    }
}
