/*
 * Still-photo shooting screen. onCreate switches the camera to still capture and wires the shutter
 * button to a TakePictureTask, while the volume keys call the remote service's takePicture. Both
 * paths open FlashSynthesizingActivity right after issuing the capture, without waiting for its
 * result. onResume refreshes the view from the current shooting options, then queries camera
 * state. If that query fails, it shows a toast chosen by error type and finishes. The overridden
 * view hooks do nothing here, and startView defers the launch through a shared static listener
 * when the app is in the background.
 */
package com.galvitro;

import static com.galvitro.ThetaBaseActivity.captureStatusMismatchToast;
import static com.galvitro.ThetaBaseActivity.deviceBusyToast;
import static com.galvitro.ThetaBaseActivity.failCameraStoreFull;
import static com.galvitro.ThetaBaseActivity.failStoreFullCameraToast;
import static com.galvitro.ThetaBaseActivity.isApplicationForeground;
import static com.galvitro.ThetaBaseActivity.onActivityStartListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.galvitro.connectiontask.GetStateAsyncTask;
import com.galvitro.connectiontask.TakePictureTask;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.State;
import com.galvitro.receiver.ChangeCapturingScreenReceiver;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.view.shooting.ShootingModeStatus;

/**
 * Activity for ShootingActivity screen.
 */
public class ShootingActivity extends ShootingBaseActivity {
    private static final String TAG = "ShootingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so it exists when the base class's onCreate
        // runs.
        setContentView(R.layout.activity_shooting);
        super.onCreate(savedInstanceState);

        changeStillCaptureMode(this);

        ImageButton btnShutter = (ImageButton) findViewById(R.id.btn_shutter);
        btnShutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task runs asynchronously, and the flash screen is started right after
                // execute(). Capture errors therefore surface later as toasts, after the next
                // screen is already showing.
                final TakePictureTask takePictureTask = new TakePictureTask(getApplicationContext(),
                        new TakePictureTask.TakePictureCallBack() {
                            @Override
                            public void onComplete() {
                                GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "take_photo_normal", "success");
                            }

                            @Override
                            public void onReceiveCommunicationTime(long passedTime) {

                            }

                            @Override
                            public void onError(ThetaCommandResult error) {
                                Log.d(TAG, "TakePictureTask:onError:" + error);
                                // Disconnect, mode mismatch, full storage and busy each get their
                                // own toast. A mismatch also broadcasts a switch to the video
                                // standby screen. Any other error code is only logged.
                                if (error == ThetaCommandResult.FAIL_CAMERA_DISCONNECTED) {
                                    failedToConnectToast.show();
                                } else if (error == ThetaCommandResult.FAIL_MODE_MISMATCH) {
                                    captureStatusMismatchToast.show();
                                    ChangeCapturingScreenReceiver.sendBroadcast(getApplicationContext(),
                                            ShootingModeStatus.VIDEO_STANDBY);
                                } else if (error == ThetaCommandResult.FAIL_STORE_FULL) {
                                    failStoreFullCameraToast.show();
                                } else if (error == ThetaCommandResult.FAIL_DEVICE_BUSY) {
                                    deviceBusyToast.show();
                                }
                            }
                        });
                takePictureTask.execute();
                FlashSynthesizingActivity.startView(ShootingActivity.this);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Both volume keys are consumed, returning true even when the capture call fails, so they
        // never change the volume on this screen. All other keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            try {
                // The flash screen starts only if the remote takePicture call returns without a
                // RemoteException. That exception is just logged.
                thetaService.takePicture();
                FlashSynthesizingActivity.startView(ShootingActivity.this);
            } catch (RemoteException e) {
                Log.d(TAG, "RemoteException:takePicture:", e);
            }
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The view is refreshed from the service's shooting options first. A RemoteException
            // leaves the view unchanged and is only logged.
            changeViewFromShootMode(thetaService.getShootingOptions(), false);
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException:getShootingOptions:", e);
        }

        // On success the state is handed to setCaptureMethodView, which does nothing here, and
        // then the preview is switched.
        GetStateAsyncTask getStateAsyncTask =
                new GetStateAsyncTask(getApplicationContext(), new GetStateAsyncTask.CallBackTask() {
                    @Override
                    public void onComplete(State result) {
                        setCaptureMethodView(result);
                        switchPreview();
                    }

                    @Override
                    public void onError(ThetaCommandResult error) {
                        Log.w(TAG, "GetStateAsyncTask:onError:" + error);
                        if (error == ThetaCommandResult.FAIL_STORE_FULL) {
                            failCameraStoreFull.show();
                        } else if (error == ThetaCommandResult.FAIL_DEVICE_BUSY) {
                            deviceBusyToast.show();
                        } else {
                            failedToConnectToast.show();
                        }
                        // Every state-query error closes the screen after its toast, so the user
                        // never stays on a screen whose camera state is unknown.
                        ShootingActivity.this.finish();
                    }
                });
        getStateAsyncTask.execute();
    }

    /**
     * No-op overrides: this screen draws nothing per capture method, capture progress, waiting
     * state or battery event.
     */
    @Override
    void setCaptureMethodView(State state) {
    }

    @Override
    void changeToShootingScreen() {

    }

    @Override
    void changeToWaitingScreen(boolean isPostshotStitching) {

    }

    @Override
    void changeViewByCaptureProgress() {

    }

    @Override
    Options getShootingMethodParameter() {
        // No shooting method parameters are supplied here, so the base class receives null.
        return null;
    }

    @Override
    void callbackBatteryState(String batteryEvent, float level) {

    }

    /**
     * Start ShootingActivity.
     *
     * @param activity Activity
     */
    public static void startView(final Activity activity) {
        // Starts immediately in the foreground. Otherwise it overwrites the shared static
        // onActivityStartListener, so only the latest deferred launch survives.
        if (isApplicationForeground(activity)) {
            startViewInner(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewInner(activity);
                }
            };
        }
    }

    private static void startViewInner(Activity activity) {
        Intent intent = new Intent(activity, ShootingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
