/*
 * Shows a white flash that fades out over a "synthesizing" panel that fades in, then waits for the
 * camera to report the file just shot. onCreate registers a service callback, schedules a timeout
 * worked out from the saved shooting options, starts update checking, and listens for screen
 * changes and connection events. Whichever comes first (a file URI, a disconnect, an error or the
 * timeout) ends the screen. A new file URI either opens the postview at once, or, when the app is
 * in the background, leaves a deferred start in the shared static listener and asks the service
 * for the postview image. Each exit goes through the overridden finish(), which releases the
 * timer, receivers, callback and update checking.
 */
package com.galvitro;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.galvitro.camera.settingvalue.AppExposureProgram;
import com.galvitro.camera.settingvalue.AppFilterOption;
import com.galvitro.camera.settingvalue.AppShutterSpeed;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.http.entity.CameraState;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.receiver.ChangeCapturingScreenReceiver;
import com.galvitro.receiver.ThetaEventReceiver;
import com.galvitro.util.PrefSettingOptionsUtil;

import java.util.Timer;
import java.util.TimerTask;

public class FlashSynthesizingActivity extends ThetaBaseActivity {
    private static final String TAG = "FlashSynthesizing";

    /**
     * Fetched from the application in onCreate; the timeout task and finish() both call through
     * it.
     */
    private ThetaServiceInterface thetaService = null;
    private ChangeCapturingScreenReceiver changeScreenReceiver = null;
    private ThetaEventReceiver thetaEventReceiver = null;
    /**
     * Set in toFileUriChange and read back in onRequestPermissionsResult, which opens the postview
     * for it once storage permission is granted.
     */
    private String shootFileUri = null;
    /**
     * Set by onReceiveFileUri; while it stays null the deferred start opens the transfer postview,
     * otherwise the sphere view for this URI.
     */
    private String receiveFileUri = null;
    private Timer timer = null;

    /**
     * Of its methods only onReceiveFileUri and onReceiveError act; the other notifications are
     * ignored on this screen.
     */
    private ThetaServiceCallback callback = new ThetaServiceCallback.Stub(){

        @Override
        public void onReceivePreviewData(byte[] frameData) throws RemoteException {

        }

        @Override
        public void onReceivePostviewProgress(int totalDataSize) throws RemoteException {

        }

        @Override
        public void onReceiveFileUri(String fileUri) throws RemoteException {
            receiveFileUri = fileUri;
        }

        @Override
        public void onChangeState(CameraState state) throws RemoteException {
        }

        @Override
        public void onLatestFileUriChange(String fileUri) throws RemoteException {

        }

        @Override
        public void onReceiveError(String errorMessage) throws RemoteException {
            // Any non-null error message ends the screen, whatever its text.
            if (errorMessage != null) {
                finish();
            }
        }

        @Override
        public void onReceiveBatteryStatus(String chargingState, float batteryLevel) throws RemoteException {

        }

        @Override
        public void onReceiveCommunicationTime(long time) throws RemoteException {

        }

        @Override
        public void onReceiveCapturedPictureNum(int capturedPictureNum) throws RemoteException {

        }
    };

    /**
     * Waits in milliseconds: 15 s by default, 10 s of slack added to long manual exposures, and 15
     * s more for auto HDR, which gives 30 s.
     */
    private static final int WAIT_CAPTURE_COMPLETE_TIMEOUT_DEFAULT = 15000;
    private static final int WAIT_CAPTURE_COMPLETE_TIMEOUT_PLUS = 10000;
    private static final int WAIT_CAPTURE_COMPLETE_TIMEOUT_HDR = 15000;
    /**
     * Turns whole seconds of shutter time into milliseconds.
     */
    private static final int MILLISECOND_CONVERT_PARAMETER = 1000;

    private final static float OPAQUE = 1.0f;
    private final static float TRANSPARENT = 0.0f;
    /**
     * Runs on the Timer's thread if no file URI or disconnect cancelled it first. It stops update
     * checking before finishing so the service stops polling.
     */
    private final TimerTask WAIT_CAPTURE_COMPLETE_TIMEOUT_TASK = new TimerTask() {
        public void run() {
            try {
                thetaService.stopCheckForUpdate();
            } catch (RemoteException e) {
                Log.d(TAG, "RemoteException:stopCheckForUpdate:", e);
            }
            finish();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 2 matches the storage request made by the deferred start. The screen finishes
        // whether permission was granted or refused.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TransferPostviewActivity.startView(this, shootFileUri);
                } else {
                    checkPermission.show();
                }
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThetaApplication.getInstance();
        thetaService = ThetaApplication.getThetaService();
        try {
            // Needed for onReceiveFileUri and onReceiveError to reach this screen; finish()
            // unregisters it.
            thetaService.registerThetaServiceCallback(callback);
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException:registerThetaServiceCallback:", e);
        }

        setContentView(R.layout.activity_flash_synthesizing);

        final View flashView = findViewById(R.id.flash_view);
        final View synthesizingView = findViewById(R.id.synthesizing_view);

        // Both fades use the same platform duration, so the flash and the panel cross-fade in
        // step.
        int flashDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

        // Starting fully transparent makes the animation to OPAQUE a fade-in; the null listener
        // clears any listener left on the view's animator.
        synthesizingView.setAlpha(TRANSPARENT);
        synthesizingView.animate().alpha(OPAQUE).setDuration(flashDuration).setListener(null);
        flashView.animate().alpha(TRANSPARENT).setDuration(flashDuration).setListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The flash is hidden once it is transparent, and its alpha is reset so it
                        // would appear fully opaque if shown again.
                        flashView.setVisibility(View.GONE);
                        flashView.setAlpha(OPAQUE);

                    }
                });

        timer = new Timer();
        // The timeout depends on the shooting options, e.g. 25000 ms for a 15 s manual exposure.
        timer.schedule(WAIT_CAPTURE_COMPLETE_TIMEOUT_TASK, getWaitCaptureCompleteTimeout());

        try {
            // Stopped again by the timeout task and by finish().
            thetaService.startCheckForUpdate(null);
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException:startCheckForUpdate:", e);
        }

        changeScreenReceiver = ChangeCapturingScreenReceiver.getInstance(getApplicationContext(),
                new ChangeCapturingScreenReceiver.ScreenTypeCallback() {
                    @Override
                    public void toOtherStandby() {
                        // Returning to standby closes the screen only when the HTTP connection is
                        // gone; otherwise it keeps waiting for the file.
                        checkPostViewFinish();
                    }

                    @Override
                    public void toSelfTimerStandby() {
                        checkPostViewFinish();
                    }

                    @Override
                    public void toVideoStandby() {
                    }

                    @Override
                    public void toSingleShooting() {
                    }

                    @Override
                    public void toIntervalShooting() {
                    }

                    @Override
                    public void toCompositeShooting() {
                    }

                    @Override
                    public void toSelfTimerCountDowning() {
                    }

                    @Override
                    public void toAutoBracketShooting() {
                    }

                    @Override
                    public void toVideoCapturing() {
                    }

                    @Override
                    public void toPictureTransferring() {
                    }

                    @Override
                    public void toLiveStreaming() {
                    }

                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void toFileUriChange(final String fileUri){
                        final SharedPreferences pref =
                                getSharedPreferences("RICOH_THETA", MODE_PRIVATE);
                        // Cancelled first so the timeout cannot close the screen while the
                        // postview is being opened.
                        WAIT_CAPTURE_COMPLETE_TIMEOUT_TASK.cancel();
                        shootFileUri = fileUri;
                        // The postview setting defaults to true; when it is off the screen just
                        // closes.
                        if (!pref.getBoolean("SHARED_PREFERENCE_KEY_POSTVIEW", true)) {
                            finish();
                        } else {
                            if (FlashSynthesizingActivity.isApplicationForeground(getApplicationContext())) {
                                TransferPostviewActivity.startView(FlashSynthesizingActivity.this, fileUri);
                                finish();
                            } else {
                                // In the background nothing starts now; the listener is kept in
                                // the static field and runs later.
                                FlashSynthesizingActivity.onActivityStartListener = new OnActivityStartListener() {
                                    @Override
                                    public void onStartActivity() {
                                        // Without storage permission it asks with code 2, and
                                        // onRequestPermissionsResult opens the postview.
                                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                != PackageManager.PERMISSION_GRANTED) {
                                            requestPermissions(
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    2);
                                        } else {
                                            if ( receiveFileUri == null ) {
                                                TransferPostviewActivity.startView(FlashSynthesizingActivity.this, fileUri);
                                            } else {
                                                CameraSphereViewActivity.startView(FlashSynthesizingActivity.this, receiveFileUri);
                                            }
                                            finish();
                                        }
                                    }
                                };
                                // With storage permission it asks the service for the postview
                                // image now; the second argument is the delete-from-camera
                                // setting, false by default.
                                try {
                                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            == PackageManager.PERMISSION_GRANTED) {
                                        thetaService.getImagePostView(fileUri,
                                                pref.getBoolean("SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO", false));
                                    }
                                } catch (RemoteException e) {
                                    Log.d(TAG, "RemoteException:getImagePostView:", e);
                                }
                            }
                        }
                    }

                    @Override
                    public void toCameraDisconnect() {
                        // Cancels the timeout as well, so the timer task cannot fire after the
                        // screen has gone.
                        WAIT_CAPTURE_COMPLETE_TIMEOUT_TASK.cancel();
                        finish();
                    }

                    @Override
                    public void toCameraBusy() {
                    }
                });
        thetaEventReceiver = ThetaEventReceiver.getInstance(getApplicationContext(),
                new ThetaEventReceiver.ThetaEventCallback() {
                    @Override
                    public void onWifiConnect() {
                    }

                    @Override
                    public void onWifiDisconnect() {
                        finish();
                    }

                    @Override
                    public void onBleConnect() {
                    }

                    @Override
                    public void onBleDisconnect() {
                    }

                    @Override
                    public void onDisconnect() {
                        finish();
                    }
                });
    }
    /**
     * Works out how long to wait for the capture. Full manual with a 15 s shutter: ceil(15) = 15,
     * which is at least 8, so 10000 + 15 × 1000 = 25000 ms. A 1/4 s shutter rounds up to 1 and
     * keeps 15000 ms. Auto with the HDR filter gives 15000 + 15000 = 30000 ms, and any other mode
     * keeps 15000 ms.
     */
    private int getWaitCaptureCompleteTimeout(){
        int waitTimeout = WAIT_CAPTURE_COMPLETE_TIMEOUT_DEFAULT;
        SharedPreferences pref = getSharedPreferences("RICOH_THETA", MODE_PRIVATE);
        Options currentOptions = PrefSettingOptionsUtil.loadShootingOptions(pref);
        if(currentOptions.getExposureProgram() == AppExposureProgram.FULL_MANUAL.getExposureProgram()){
            Double value = currentOptions.getShutterSpeed();
            // A missing shutter speed falls back to the default speed before it is looked up.
            if (value == null) {
                value = AppShutterSpeed.DEFAULT_SHUTTER_SPEED.getValue();
            }

            AppShutterSpeed shutterSpeed = AppShutterSpeed.get(value);
            // Rounded up, so any fraction of a second counts as a whole second.
            int second = (int)Math.ceil(shutterSpeed.getValue());

            if(second >= 8){
                waitTimeout =
                        WAIT_CAPTURE_COMPLETE_TIMEOUT_PLUS
                                + (second * MILLISECOND_CONVERT_PARAMETER);
            }

        }else if( (currentOptions.getExposureProgram() == AppExposureProgram.AUTO.getExposureProgram())
                && (AppFilterOption.FILTER_HDR.getValue().equals(currentOptions.getFilter())) )
        {
            waitTimeout = WAIT_CAPTURE_COMPLETE_TIMEOUT_DEFAULT + WAIT_CAPTURE_COMPLETE_TIMEOUT_HDR;
        }
        return waitTimeout;
    }

    @Override
    public void finish() {
        // Every exit comes here, so the timer, both receivers, the service callback and update
        // checking are all released before the activity closes.
        if (timer != null) {
            timer.cancel();
        }
        if (changeScreenReceiver != null) {
            changeScreenReceiver.destroy();
        }
        if (thetaEventReceiver != null) {
            thetaEventReceiver.destroy();
        }
        try {
            thetaService.unregisterThetaServiceCallback(callback);
            thetaService.stopCheckForUpdate();
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException:finish:unregisterThetaServiceCallback:", e);
        }
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so the user cannot leave while the capture is processed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens this screen now if the app is in the foreground; otherwise it stores the start in the
     * shared static listener.
     */
    public static void startView(Activity activity) {
        if (isApplicationForeground(activity)) {
            startViewShoFlashSynthesizing(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewShoFlashSynthesizing(activity);
                }
            };
        }
    }

    private static void startViewShoFlashSynthesizing(Activity activity) {
        Intent intent = new Intent(activity, FlashSynthesizingActivity.class);
        // With both flags an existing instance is reused and the activities above it are cleared,
        // so no second copy is stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Used when the camera returns to standby: the screen closes only when there is no HTTP
     * connection.
     */
    private void checkPostViewFinish() {
        if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.UNCONNECTED) {
            finish();
        }
    }
}
