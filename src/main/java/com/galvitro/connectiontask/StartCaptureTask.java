/*
 * Shared background flow for starting a capture in one of four modes. Each mode carries the mode
 * string sent over Wi-Fi, the one sent over Bluetooth LE, and an analytics action name.
 * doInBackground stops PreviewEventListeningService, applies any options, then calls startCapture
 * with the mode string for the live transport, preferring the OSC API connection when both are
 * live. A ThetaException goes to detectThetaExceptionDetail, which reads the camera's capture mode
 * and remaining pictures to pick a more specific failure. onPostExecute then logs an analytics
 * event and calls ResultCallback, and subclasses only choose the CaptureMode and options.
 */
package com.galvitro.connectiontask;

import android.content.Context;
import android.os.AsyncTask;

import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.ble.BleConnector;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.service.PreviewEventListeningService;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.ThetaLibUtil;

import java.util.Arrays;

// Base task to start capturing on the camera
public abstract class StartCaptureTask extends AsyncTask<Void, Void, ThetaCommandResult> {
    private ResultCallback callback;
    private CaptureMode captureMode;
    private Context applicationContext;
    /**
     * Options written just before the capture starts. When null, the setOptions call is skipped.
     */
    private Options setOptions;

    /**
     * For example, INTERVAL sends "interval" over either transport and logs under
     * "take_photo_timelapse".
     */
    public enum CaptureMode {
        MOVIE("start_recording"),
        INTERVAL("interval", "interval", "take_photo_timelapse"),
        COMPOSITE("composite", "composite", "take_photo_composite"),
        AUTO_BRACKET("bracket", "bracket", "take_photo_bracket");

        private String wifiMode;
        private String bleMode;
        private String action;

        /**
         * Only MOVIE uses this constructor. Its Wi-Fi mode is therefore null, its Bluetooth LE
         * mode is "video", and startCapture over Wi-Fi receives null for a movie.
         */
        CaptureMode(String action) {
            this.wifiMode = null;
            this.bleMode = "video";
            this.action = action;
        }

        CaptureMode(String wifiMode, String bleMode, String action) {
            this.wifiMode = wifiMode;
            this.bleMode = bleMode;
            this.action = action;
        }

        public String getWifiMode() {
            return wifiMode;
        }

        public String getBleMode() {
            return bleMode;
        }

        public String getAction() {
            return action;
        }
    }

    public interface ResultCallback {
        void onComplete();
        void onError(ThetaCommandResult error);
    }

    /**
     * Leaves setOptions null, so no options are written before the capture starts.
     */
    public StartCaptureTask(Context context, ResultCallback callback, CaptureMode action) {
        this.applicationContext = context;
        this.callback = callback;
        this.captureMode = action;
        this.setOptions = null;
    }

    public StartCaptureTask(Context context, ResultCallback callback, CaptureMode action, Options setOptions) {
        this.applicationContext = context;
        this.callback = callback;
        this.captureMode = action;
        this.setOptions = setOptions;
    }

    @Override
    protected ThetaCommandResult doInBackground(Void... voids) {
        ThetaController theta = null;
        ThetaCommandResult result;
        try {
            theta = ThetaController.getInstance(applicationContext);

            // The capture goes ahead if either transport reports anything other than UNCONNECTED.
            // Only when both are UNCONNECTED does the task give FAIL_CAMERA_DISCONNECTED.
            if (theta != null && (ThetaController.getConnectionStatus() != ConnectOscApiStatus.UNCONNECTED ||
                    BleConnector.getBleConnectStatus() != BleConnectStatus.UNCONNECTED)) {
                // The service is stopped before any camera command, and this task does not start
                // it again on success or on failure.
                PreviewEventListeningService.stop();
                if (setOptions != null) {
                    // The options are written before startCapture. A ThetaException here aborts
                    // the capture and is classified like a capture failure.
                    theta.setOptions(setOptions);
                }
                // The status is read again to pick the transport, and the OSC API wins when both
                // are connected. For MOVIE this means null over Wi-Fi, or "video" over Bluetooth
                // LE.
                if (ThetaController.getConnectionStatus() != ConnectOscApiStatus.UNCONNECTED) {
                    theta.startCapture(captureMode.getWifiMode());
                } else {
                    theta.startCapture(captureMode.getBleMode());
                }

                result = ThetaCommandResult.SUCCESS;
            } else {
                result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
        } catch (ThetaException e) {
            // theta is still null here if getInstance itself threw. detectThetaExceptionDetail
            // handles that case by reporting a disconnection.
            result = detectThetaExceptionDetail(theta, captureMode, e);
        } catch (ThetaIOException e) {
            // An I/O failure while Bluetooth LE reports UNCONNECTED is reported as a Bluetooth
            // disconnection. Otherwise it is reported as a Wi-Fi disconnection.
            if (BleConnector.getBleConnectStatus() == BleConnectStatus.UNCONNECTED) {
                result = ThetaCommandResult.FAIL_BLUETOOTH_DISCONNECTED;
            } else {
                result = ThetaCommandResult.FAIL_WIFI_DISCONNECTED;
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(ThetaCommandResult result) {
        // The analytics event is sent before the callback. The callback must not be null, because
        // it is used without a check.
        sendAnalytics(result, captureMode);
        if (ThetaCommandResult.SUCCESS.equals(result)) {
            callback.onComplete();
        } else {
            callback.onError(result);
        }
    }

    /*
        Perform detail inspection about the reason for a ThetaException thrown while starting capture.
     */
    private ThetaCommandResult detectThetaExceptionDetail(ThetaController theta,
                                                          CaptureMode action,
                                                          ThetaException e) {
        Options options;
        try {
            // Status 9999 is decided first, without contacting the camera. After that, a null
            // controller means getInstance failed, and the further query is skipped.
            if (9999 == e.getStatus()) {
                return ThetaCommandResult.FAIL_BLE_CAMERA_ERROR;
            } else if (theta == null) {
                return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }

            // The capture mode check runs before the status checks, so with a photo mode (any
            // mode but MOVIE) and the camera in a video mode, any status, busy included, is
            // reported as FAIL_MODE_MISMATCH.
            options = theta.getOptions(new OptionNames().captureMode().remainingPictures());

            // For example, a MOVIE start that fails while the camera reports "image" gives
            // FAIL_MODE_MISMATCH, whatever the status.
            if (action != CaptureMode.MOVIE && ThetaLibUtil.CAPTURE_MODE_VIDEO.contains(options.getCaptureMode())) {
                return ThetaCommandResult.FAIL_MODE_MISMATCH;
            } else if (action == CaptureMode.MOVIE && "image".equals(options.getCaptureMode())) {
                return ThetaCommandResult.FAIL_MODE_MISMATCH;
            }

            // Status 1006 gives FAIL_STORE_FULL only when there is a "NO_MEMORY" error entry or
            // remaining pictures are exactly 0. For example, 1006 with 5 remaining pictures and no
            // errors falls through to FAIL_CAMERA_DISCONNECTED. Status 1002, 1007 or 1018 gives
            // FAIL_DEVICE_BUSY.
            if (e.getStatus() == 1006) {
                if ((e.getErrors() != null && Arrays.asList(e.getErrors()).contains("NO_MEMORY"))
                    || (options.getRemainingPictures() != null
                            && options.getRemainingPictures() == 0)) {
                    return ThetaCommandResult.FAIL_STORE_FULL;
                }
            } else if (e.getStatus() == 1002
                    || 1007 == e.getStatus()
                    || 1018 == e.getStatus()) {
                return ThetaCommandResult.FAIL_DEVICE_BUSY;
            }

            return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        } catch (ThetaIOException | ThetaException e2) {
            // If the follow-up options query fails for any reason, the result is reported as a
            // disconnection.
            return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        }
    }

    private void sendAnalytics(ThetaCommandResult result, CaptureMode action) {
        // Each event is logged under the mode's action name. Every result that doInBackground can
        // produce has a branch, and FAIL_BLE_CAMERA_ERROR shares its label with
        // FAIL_BLUETOOTH_DISCONNECTED.
        if (result == ThetaCommandResult.SUCCESS) {
            GoogleAnalyticsTracking.track(applicationContext, "uiAction",
                    action.getAction(),
                    "success");
        } else if (result == ThetaCommandResult.FAIL_CAMERA_DISCONNECTED) {
            GoogleAnalyticsTracking.track(applicationContext, "uiAction",
                    action.getAction(),
                    "error with camera disconnected");
        } else if (result == ThetaCommandResult.FAIL_WIFI_DISCONNECTED) {
            GoogleAnalyticsTracking.track(applicationContext, "uiAction",
                    action.getAction(),
                    "error with wifi disconnected");
        } else if (result == ThetaCommandResult.FAIL_BLUETOOTH_DISCONNECTED) {
            GoogleAnalyticsTracking.track(applicationContext, "uiAction",
                    action.getAction(),
                    "error with bluetooth disconnected");
        } else if (result == ThetaCommandResult.FAIL_BLE_CAMERA_ERROR) {
            GoogleAnalyticsTracking.track(applicationContext, "uiAction",
                    action.getAction(),
                    "error with bluetooth disconnected");
        } else if (result == ThetaCommandResult.FAIL_STORE_FULL) {
            GoogleAnalyticsTracking.track(applicationContext, "uiAction",
                    action.getAction(),
                    "error with store full");
        } else if (result == ThetaCommandResult.FAIL_DEVICE_BUSY) {
            GoogleAnalyticsTracking.track(applicationContext, "uiAction",
                    action.getAction(),
                    "error with device busy");
        } else if (result == ThetaCommandResult.FAIL_MODE_MISMATCH) {
            GoogleAnalyticsTracking.track(applicationContext, "uiAction",
                    action.getAction(),
                    "error with capture mode miss match");
        }
    }
}
