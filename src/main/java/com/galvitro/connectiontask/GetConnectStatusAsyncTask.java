/*
 * Gathers a snapshot of how the app is linked to the camera and hands it, with the Wi-Fi frequency
 * setting, to the callback. doInBackground first checks that a controller exists and that Wi-Fi or
 * BLE is up. It then reads the model, connection mode and status, BLE state and camera power, and
 * stops early at the first case that limits what can be read: BLE-only with a sleeping camera,
 * then Wi-Fi unconnected. Only a full Wi-Fi connection reads the frequency settings. A failure or
 * a missing link yields an empty status marked UNCONNECTED, and appWlanFrequency stays null unless
 * the last path runs.
 */
package com.galvitro.connectiontask;

import android.content.Context;
import android.os.AsyncTask;

import com.galvitro.camera.settingvalue.AppWlanFrequency;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.ble.BleConnector;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.ble.entity.StateTable;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.ThetaConnectStatus;
import com.galvitro.lib.http.entity.WifiConnectionMode;

import java.util.List;

public class GetConnectStatusAsyncTask extends AsyncTask<Void, Void, ThetaConnectStatus> {
    private static final String TAG = "GetWiFiConnectionAsyncTask";

    private Context applicationContext;
    private ThetaController theta = null;
    private CallBack callback;
    /**
     * Set only on the full Wi-Fi path; onPostExecute passes it on even when it is null.
     */
    private AppWlanFrequency appWlanFrequency = null;
    private boolean isConnectBle = false;
    private StateTable.CameraPower cameraPower = null;

    public GetConnectStatusAsyncTask(Context applicationContext, CallBack callback) {
        this.applicationContext = applicationContext;
        this.callback = callback;
    }

    @Override
    protected ThetaConnectStatus doInBackground(Void... params) {
        try {
            theta = ThetaController.getInstance(applicationContext);
            // Either link is enough to query the camera; with neither, an empty UNCONNECTED status
            // is returned without any request.
            if(theta != null && (ThetaController.getConnectionStatus() != ConnectOscApiStatus.UNCONNECTED ||
                                 BleConnector.getBleConnectStatus() != BleConnectStatus.UNCONNECTED)){
                String cameraModel = theta.getInfo().getModel();
                WifiConnectionMode wifiConnectionMode = ThetaController.getConnectionMode();
                ConnectOscApiStatus connectOscApiStatus = ThetaController.getConnectionStatus();
                isConnectBle = BleConnector.getBleConnectStatus() == BleConnectStatus.CONNECTED;

                cameraPower = StateTable.CameraPower.valueOf(theta.getCameraPower());

                // BLE up, camera asleep and Wi-Fi down: getOptions is skipped, so capture mode is
                // null and the Wi-Fi mode is forced to OFF.
                if (isConnectBle && cameraPower == StateTable.CameraPower.SLEEP && connectOscApiStatus == ConnectOscApiStatus.UNCONNECTED){
                    return new ThetaConnectStatus(
                            cameraModel,
                            WifiConnectionMode.OFF,
                            connectOscApiStatus,
                            isConnectBle,
                            false,
                            null,
                            cameraPower);
                }

                OptionNames optionNames = new OptionNames();
                // Capture mode is always requested; the frequency options are added only for one
                // model name, so for other models the frequency getters below read options that
                // were not requested.
                optionNames.captureMode();
                if ("RICOH THETA V"
                        .equals(cameraModel)) {
                    optionNames.wlanFrequency().wlanFrequencySupport();
                }
                Options options = theta.getOptions(optionNames);
                String captureMode = options.getCaptureMode();

                // Wi-Fi is not connected
                if (connectOscApiStatus == ConnectOscApiStatus.UNCONNECTED) {
                    // The Wi-Fi mode is reported as OFF here whatever getConnectionMode returned,
                    // while the BLE state and capture mode are still filled in.
                    return new ThetaConnectStatus(
                            cameraModel,
                            WifiConnectionMode.OFF,
                            connectOscApiStatus,
                            isConnectBle,
                            false,
                            captureMode,
                            cameraPower);
                }

                // The frequency is read only with Wi-Fi connected, which the early return above
                // guarantees.
                appWlanFrequency =
                        AppWlanFrequency.getFromValue(options
                                .getWlanFrequency());
                // Support is true only when the supported list holds the FREQUENCY_HIGH value; a
                // null list, or a list without that value, leaves it false.
                List<Double> supportFrequency = options.getWlanFrequencySupport();
                boolean isWlanFrequencySupport = false;
                if (supportFrequency != null) {
                    isWlanFrequencySupport =
                            supportFrequency
                                    .contains(AppWlanFrequency.FREQUENCY_HIGH
                                            .getValue());
                }


                // The only path that passes the real connection mode and the frequency support
                // flag.
                return new ThetaConnectStatus(
                        cameraModel,
                        wifiConnectionMode,
                        connectOscApiStatus,
                        isConnectBle,
                        isWlanFrequencySupport,
                        captureMode,
                        cameraPower);
            } else {
                return new ThetaConnectStatus(
                        null,
                        null,
                        ConnectOscApiStatus.UNCONNECTED,
                        false,
                        false,
                        null,
                        null);
            }
        } catch (ThetaException e) {
            // Camera errors look the same to the caller as having no link at all.
            return new ThetaConnectStatus(
                    null,
                    null,
                    ConnectOscApiStatus.UNCONNECTED,
                    false,
                    false,
                    null,
                    null);

        } catch (ThetaIOException e) {
            return new ThetaConnectStatus(
                    null,
                    null,
                    ConnectOscApiStatus.UNCONNECTED,
                    false,
                    false,
                    null,
                    null);
        }
    }

    @Override
    protected void onPostExecute(ThetaConnectStatus result) {
        // Always calls onComplete, since there is no error callback; callers tell a failure apart
        // only by the UNCONNECTED status and the null fields.
        callback.onComplete(result, appWlanFrequency);
    }

    public interface CallBack {
        void onComplete(ThetaConnectStatus thetaConnectStatus, AppWlanFrequency appWlanFrequency);
    }
}
