/*
 * Shows a live camera preview above a scrollable settings list, as a base for setting screens.
 * onCreate builds the layout, removes the preview when only a BLE link is up, and toggles a border
 * under the toolbar as the list scrolls. Each onResume with an OSC API connection runs an
 * InitiateViewTask, which checks the capture mode, sizes the preview for the camera model, routes
 * the controller's preview events to the surface view and starts the listening service. Its
 * onPostExecute then starts drawing or finishes the activity. onPause cancels the task and stops
 * both the view and the service.
 */
package com.galvitro;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.ble.BleConnector;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.service.PreviewEventListeningService;
import com.galvitro.util.ThetaLibUtil;
import com.galvitro.view.EquiPreviewSurfaceView;
import com.galvitro.view.shooting.parts.ObservableScrollView;

abstract class PreviewSettingBaseActivity extends SettingTabBaseActivity {

    protected EquiPreviewSurfaceView equiPreviewSurfaceView;

    private InitiateViewTask initiateViewTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_timeline);
        setSupportActionBar(toolbar);

        equiPreviewSurfaceView = (EquiPreviewSurfaceView) findViewById(R.id.equi_preview_surface_view);

        // With no OSC API connection but a connected BLE link there is no preview source, so the
        // surface view is taken out of the layout rather than left as a blank area.
        if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.UNCONNECTED
                && BleConnector.getBleConnectStatus() == BleConnectStatus.CONNECTED) {
            equiPreviewSurfaceView.setVisibility(View.GONE);
        }

        ObservableScrollView obScrollView = (ObservableScrollView) findViewById(R.id.my_setting_scroll);
        obScrollView.setOnScrollViewListener(new ObservableScrollView.ScrollViewListener() {

            // Both values are resolved once, when the listener is created; with threshold T, t = T
            // + 1 shows the border and t = T hides it.
            private final View border = findViewById(R.id.my_setting_border);
            private final int threshold = getResources().getDimensionPixelSize(R.dimen.common_padding_large);

            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                if (t > threshold) {
                    border.setVisibility(View.VISIBLE);
                } else {
                    border.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The task is only created in onResume while connected, so it can be null here;
        // cancel(true) may also interrupt the background thread.
        if(initiateViewTask != null) {
            initiateViewTask.cancel(true);
        }
        equiPreviewSurfaceView.stop();
        PreviewEventListeningService.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh task is made on each resume because an AsyncTask instance can run only once;
        // nothing is prepared while unconnected.
        if(ThetaController.getConnectionStatus() != ConnectOscApiStatus.UNCONNECTED) {
            initiateViewTask = new InitiateViewTask();
            initiateViewTask.execute();
        }
    }

    private class InitiateViewTask extends AsyncTask<String, Void, ThetaCommandResult> {

        @Override
        protected ThetaCommandResult doInBackground(String... params) {
            // untouchable stays raised for the whole setup and is cleared in onPostExecute.
            untouchable = true;
            ThetaController thetaController = null;
            try {
                thetaController = ThetaController.getInstance(getApplicationContext());
                // Live streaming mode counts as a disconnection before any preview wiring happens.
                String currentMode = thetaController.getOptions(new OptionNames().captureMode()).getCaptureMode();
                if ("_liveStreaming".equals(currentMode)) {
                    return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                }
                // The view gets the model's preview size before it is registered as the listener
                // and the service starts delivering frames.
                equiPreviewSurfaceView.setPreviewSize(thetaController.getInfo().getModel());
                thetaController.setPreviewEventListener(equiPreviewSurfaceView);
                PreviewEventListeningService.setTheta(thetaController);
                PreviewEventListeningService.start();
                // Cancellation may arrive while the service is starting, after onPause has already
                // stopped it, so the service is stopped again here.
                if (isCancelled()) {
                    PreviewEventListeningService.stop();
                    return ThetaCommandResult.CANCEL;
                }
                return ThetaCommandResult.SUCCESS;

            } catch (ThetaException e2) {
                // On a command error the mode is queried again to classify the failure: a video
                // mode gives FAIL_MODE_MISMATCH and keeps the connection, live streaming closes
                // it, and a second failure closes it too.
                try {
                    String commandMode = thetaController.getOptions(new OptionNames().captureMode()).getCaptureMode();
                    if (ThetaLibUtil.CAPTURE_MODE_VIDEO.contains(commandMode)) {
                        return ThetaCommandResult.FAIL_MODE_MISMATCH;
                    } else if ("_liveStreaming".equals(commandMode)) {
                        closeIllegalConnection();
                        return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                    }
                } catch (ThetaException | ThetaIOException e3) {
                    closeIllegalConnection();
                    return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                }

                // 1002 and 1007 mean the camera is busy rather than disconnected
                if (1002 == e2.getStatus() ||
                        1007 == e2.getStatus()) {
                    return ThetaCommandResult.FAIL_DEVICE_BUSY;
                } else {
                    closeIllegalConnection();
                    return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                }
            } catch (ThetaIOException e) {
                // An I/O failure falls through to the shared FAIL_CAMERA_DISCONNECTED return
                // below.
                closeIllegalConnection();
            }

            return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        }

        @Override
        protected void onPostExecute(ThetaCommandResult setCameraSettingResult) {
            if (isCancelled()) {
                return;
            }
            untouchable = false;

            // Only SUCCESS and FAIL_CAMERA_DISCONNECTED act here; busy, mode mismatch and cancel
            // results only re-enable touch.
            switch (setCameraSettingResult) {
                case SUCCESS:
                    equiPreviewSurfaceView.start();
                    break;
                case FAIL_CAMERA_DISCONNECTED:
                    failedToConnectToast.show();
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Result codes shared with subclasses; this class itself produces SUCCESS, CANCEL,
     * FAIL_CAMERA_DISCONNECTED, FAIL_DEVICE_BUSY and FAIL_MODE_MISMATCH.
     */
    protected enum ThetaCommandResult {
        SUCCESS,           // Command Success
        SUCCESS_INTERVAL,  // Command Success  for interval
        CANCEL,            // Command Cancel
        FAIL_CAMERA_DISCONNECTED,
        FAIL_STORE_FULL,
        FAIL_SAVE_IMAGE,
        FAIL_DEVICE_BUSY,
        FAIL_ILLEGAL_STATE,
        FAIL_MODE_MISMATCH,
        FAIL_INVALID_PARAMETER,

        SUCCESS_COMPOSITE, // Composite
        SUCCESS_SELFTIMER, // selftimer
    }

}
