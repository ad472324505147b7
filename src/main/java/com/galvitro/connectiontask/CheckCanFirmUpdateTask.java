/*
 * Decides on a background thread whether the connected camera can take the chosen firmware, and
 * reports one CheckResult through a CallBackTask method on the UI thread. The constructor shows a
 * progress dialog at once. doInBackground then runs a fixed order of checks and returns at the
 * first one that settles the result: Bluetooth-only link, model, firmware list lookup, update
 * type, battery, then free space. onPostExecute dismisses the dialog and maps the result to one
 * callback. cameraInfo is written in the background and read in onPostExecute, where only
 * DIFFERENT_FIRM passes it on.
 */
package com.galvitro.connectiontask;

import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;

import com.galvitro.api.entity.CameraFirmInfo;
import com.galvitro.api.entity.FirmwareInfo;
import com.galvitro.api.entity.FirmwareInfoList;
import com.galvitro.api.util.FirmUpManager;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.ble.BleConnector;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.ble.entity.StateTable;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.State;
import com.galvitro.view.SimpleProgressDialogFragment;

public class CheckCanFirmUpdateTask extends AsyncTask<Void, Void, CheckCanFirmUpdateTask.CheckResult> {
    /** Free capacity required for firmware update (3GB). */
    private static final long CAPACITY_AVAILABLE_FOR_FIRMWARE = 3L * 1024 * 1024 * 1024;

    private Context applicationContext;
    private ThetaController theta = null;
    /**
     * The camera's current version is looked up in this list and classified against it through
     * getFromVersion and checkUpdateType.
     */
    private FirmwareInfoList firmwareInfoList;
    /**
     * Only its update type is read, to compare against what the camera itself needs.
     */
    private FirmwareInfo updateFirmInfo;
    private CallBackTask callbacktask;
    private SimpleProgressDialogFragment progress;
    /**
     * Filled in doInBackground after the model check. Only DIFFERENT_FIRM reads it, and that
     * result is reached only after it has been set.
     */
    private CameraFirmInfo cameraInfo;

    /**
     * Each constant maps to exactly one CallBackTask method in onPostExecute.
     */
    public enum CheckResult {
        /** Latest firmware */
        LATEST,
        /** Can update */
        UPLOAD,
        /** Different firmware type */
        DIFFERENT_FIRM,
        /** Cannot update */
        CANNOT,
        /** Disconnected */
        DISCONNECT,
        /** Different model */
        DIFFERENT_MODEL,
        /** Battery level is low */
        BATTERY_LOW,
        /** Insufficient capacity */
        INSUFFICIENT_CAPACITY,
        /** Connected by only Bluetooth */
        CONNECT_BLUETOOTH_ONLY,
    }

    /**
     * Shows the progress dialog as soon as the task is built, not in onPreExecute, so build it
     * where fragment transactions are allowed; the dialog stays up until onPostExecute.
     */
    public CheckCanFirmUpdateTask(Context applicationContext,
                                  FragmentManager fragmentManager,
                                  FirmwareInfoList firmwareInfoList,
                                  FirmwareInfo updateFirmInfo,
                                  CallBackTask callbacktask) {
        this.applicationContext = applicationContext;
        this.firmwareInfoList = firmwareInfoList;
        this.updateFirmInfo = updateFirmInfo;
        this.callbacktask = callbacktask;
        this.progress = new SimpleProgressDialogFragment();
        progress.showAllowingStateLoss(fragmentManager);
    }

    @Override
    protected CheckResult doInBackground(Void... params) {
        try {
            // Checked before getInstance: with the HTTP-side connection down and only BLE up, the
            // requests below cannot be made, so this case gets its own result instead of ending as
            // DISCONNECT.
            if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.UNCONNECTED
                    && BleConnector.getBleConnectStatus() == BleConnectStatus.CONNECTED) {
                return CheckResult.CONNECT_BLUETOOTH_ONLY;
            }

            theta = ThetaController.getInstance(applicationContext);

            // The model is compared against one fixed name; any other camera stops here with
            // DIFFERENT_MODEL.
            InfoResponseBody info = theta.getInfo(true);
            if (!"RICOH THETA V".equals(info.getModel())) {
                // When the connected camera is not THETA V
                return CheckResult.DIFFERENT_MODEL;
            }

            // State and remaining space are fetched before any firmware decision, so a failure
            // here ends as DISCONNECT even for a camera already on the latest firmware.
            State state = theta.getState().getState();
            OptionNames optionNames = new OptionNames();
            Options options = theta.getOptions(optionNames.remainingSpace());
            long remainingSpace = options.getRemainingSpace();

            cameraInfo = new CameraFirmInfo();
            cameraInfo.setFirmwareVersion(info.getFirmwareVersion());
            cameraInfo.setModelName(info.getModel());
            cameraInfo.setSerialNumber(info.getSerialNumber());
            // A camera version that the list does not know yields CANNOT before any update-type
            // comparison.
            FirmwareInfo cameraFirmInfo = firmwareInfoList.getFromVersion(info.getFirmwareVersion());
            if (cameraFirmInfo == null) {
                return CheckResult.CANNOT; // camera firmware version not in the list
            }
            // checkUpdateType says what the camera needs to reach the target, while updateType is
            // what the chosen firmware offers; the switch compares the two.
            FirmwareInfoList.FirmUpType cameraFirmType = firmwareInfoList.checkUpdateType(cameraFirmInfo);
            FirmwareInfoList.FirmUpType updateType = updateFirmInfo.getUpdateType();

            // Only DIFF, and FULL with a non-DIFF package, fall through to the battery and
            // capacity checks. Example: the camera needs FULL and the chosen firmware is DIFF,
            // which gives DIFFERENT_FIRM.
            switch (cameraFirmType) {
                case LATEST:
                    return CheckResult.LATEST;
                case CANNOT:
                    return CheckResult.CANNOT;
                case FULL:
                    // The camera needs a full update but the update firmware is differential
                    if (updateType.equals(FirmwareInfoList.FirmUpType.DIFF)) {
                        return CheckResult.DIFFERENT_FIRM;
                    }
                    break;
                case DIFF:
                    break;
                default:
                    return CheckResult.CANNOT;
            }

            // The battery level must be at least the HALF id from StateTable; a lower reading
            // gives BATTERY_LOW before free space is considered.
            if (state.getBatteryLevel() >= StateTable.BatteryLevel.HALF.getId()) {
                // Check the remaining capacity
                return capacityCheck(cameraFirmInfo, remainingSpace);
            } else {
                return CheckResult.BATTERY_LOW;
            }
        } catch (ThetaException | ThetaIOException e) {
            return CheckResult.DISCONNECT;
        }
    }

    /**
     * Check the remaining capacity.
     * @param cameraFirmInfo firmware to check
     * @param remainingSpace remaining camera capacity
     * @return result
     */
    private CheckResult capacityCheck(FirmwareInfo cameraFirmInfo, long remainingSpace) {
        // FirmUpManager decides per firmware whether space matters; when it does not, UPLOAD is
        // returned whatever remainingSpace says. Example: 2 GB free against the 3 GB limit gives
        // INSUFFICIENT_CAPACITY only when the check is required.
        if (FirmUpManager.capacityCheckRequired(cameraFirmInfo)) {
            if (remainingSpace >= CAPACITY_AVAILABLE_FOR_FIRMWARE) {
                // Enough space
                return CheckResult.UPLOAD;
            } else {
                // Capacity shortage
                return CheckResult.INSUFFICIENT_CAPACITY;
            }
        } else {
            // No capacity check required
            return CheckResult.UPLOAD;
        }
    }

    @Override
    protected void onPostExecute(CheckResult result) {
        // Dismissed first, so the dialog is gone whichever callback follows.
        progress.dismissAllowingStateLoss();
        switch (result) {
            case LATEST:
                callbacktask.onLatest();
                break;
            case UPLOAD:
                callbacktask.onUpload();
                break;
            case CANNOT:
                callbacktask.onCannot();
                break;
            case DIFFERENT_FIRM:
                // The only callback that receives data; cameraInfo was set before the switch that
                // can return DIFFERENT_FIRM.
                callbacktask.onDifferentFirmType(cameraInfo);
                break;
            case DISCONNECT:
                callbacktask.onDisconnectedTheta();
                break;
            case DIFFERENT_MODEL:
                callbacktask.onDifferentModel();
                break;
            case BATTERY_LOW:
                callbacktask.onBatteryLow();
                break;
            case INSUFFICIENT_CAPACITY:
                callbacktask.onInsufficientCapacity();
                break;
            case CONNECT_BLUETOOTH_ONLY:
                callbacktask.onConnectBluetoothOnly();
                break;
            default:
                break;
        }
    }

    /**
     * Exactly one of these is called per run, on the UI thread.
     */
    public interface CallBackTask {
        void onUpload();
        void onDifferentFirmType(CameraFirmInfo cameraFirmInfo);
        void onCannot();
        void onLatest();
        void onDisconnectedTheta();
        void onDifferentModel();
        void onBatteryLow();
        void onInsufficientCapacity();
        void onConnectBluetoothOnly();
    }
}
