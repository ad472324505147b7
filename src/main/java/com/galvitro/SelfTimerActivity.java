/*
 * Runs the self-timer capture screen for a camera reached through `thetaService`. On resume it
 * pushes the saved shooting options to the camera, starts listening for capture-mode broadcasts
 * and asks the camera for its state to pick between the waiting screen and the shooting screen. A
 * shutter press or volume key sends a take-picture request. The reported communication time then
 * starts a `StartSelfTimerTask`, which ticks a `CountDownTimer` once a second and opens
 * `FlashSynthesizingActivity` when the count reaches zero. The static `countDownTimer` and the
 * `displayCountDown` flag are shared by the screen methods, the tick task and the key handler, and
 * decide what the progress view shows.
 */
package com.galvitro;

import static com.galvitro.ThetaBaseActivity.captureStatusMismatchToast;
import static com.galvitro.ThetaBaseActivity.deviceBusyToast;
import static com.galvitro.ThetaBaseActivity.failCameraStoreFull;
import static com.galvitro.ThetaBaseActivity.failStoreFullCameraToast;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galvitro.camera.settingvalue.AppBatteryStatus;
import com.galvitro.camera.settingvalue.AppExposureDelay;
import com.galvitro.connectiontask.GetStateAsyncTask;
import com.galvitro.connectiontask.SetOptionsAsyncTask;
import com.galvitro.connectiontask.TakePictureTask;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.lib.http.entity.CameraState;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.State;
import com.galvitro.receiver.ChangeCapturingScreenReceiver;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.PrefSettingOptionsUtil;
import com.galvitro.util.SettingOptionsUtil;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.shooting.CaptureMethodView;
import com.galvitro.view.shooting.CaptureParameterView;
import com.galvitro.view.shooting.CaptureProgressView;
import com.galvitro.view.shooting.ShootingModeStatus;

import java.util.Timer;
import java.util.TimerTask;

public class SelfTimerActivity extends ShootingBaseActivity {

    private final static String TAG = "SelfTimerActivity";

    private SimpleProgressDialogFragment simpleProgressDialog = null;

    /**
     * Static, so one timer is shared by every instance of this activity and outlives a recreated
     * one; each use checks it for null. It is replaced, not rescheduled, because a cancelled
     * `Timer` cannot be scheduled again.
     */
    private static CountDownTimer countDownTimer;
    private StartSelfTimerTask startSelfTimerTask = null;
    /**
     * True while a capture has been requested and the countdown digits should be shown. It also
     * makes the volume keys stop instead of start. `CountDownTimer.cancel()` resets it to false.
     */
    private boolean displayCountDown = false;
    /**
     * Self-timer length in seconds, filled by `getShootingMethodParameter()`. It seeds
     * `StartSelfTimerTask` and is shown on the parameter view and as the first countdown digit.
     */
    private int exposureDelay;

    private SharedPreferences sharedPreferences;
    private ChangeCapturingScreenReceiver changeScreenReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before `super.onCreate`, so it is already in place when the base class
        // runs.
        setContentView(R.layout.activity_shooting);

        super.onCreate(savedInstanceState);

        sharedPreferences = getSharedPreferences("RICOH_THETA", MODE_PRIVATE);

        try {
            // Every callback below is empty, so registering mainly pairs with the unregister in
            // `finish()`.
            thetaService.registerThetaServiceCallback(thetaServiceCallback);
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException:registerThetaServiceCallback:", e);
        }
    }

    private ThetaServiceCallback thetaServiceCallback = new ThetaServiceCallback.Stub() {
        @Override
        public void onChangeState(CameraState state) throws RemoteException {

        }
        @Override
        public void onReceivePreviewData(byte[] data) throws RemoteException {

        }
        @Override
        public void onReceivePostviewProgress(int progress) throws RemoteException {

        }
        @Override
        public void onReceiveFileUri(String uri) throws RemoteException {

        }
        @Override
        public void onLatestFileUriChange(final String uri) throws RemoteException {

        }
        @Override
        public void onReceiveError(final String code) throws RemoteException {

        }
        @Override
        public void onReceiveBatteryStatus(final String batteryState, final float batteryLevel) throws RemoteException {

        }
        @Override
        public void onReceiveCommunicationTime(long communicationTime) throws RemoteException {

        }
        @Override
        public void onReceiveCapturedPictureNum(int numberOfPictures) throws RemoteException {

        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // The dialog stays up until a state query or an option error dismisses it.
        simpleProgressDialog = new SimpleProgressDialogFragment();
        simpleProgressDialog.show(getFragmentManager(), "SimpleProgressDialog");

        final Options currentOptions = getShootingMethodParameter();
        // Sends the saved options to the camera first. Observing starts only after this succeeds,
        // or after a busy or BLE error. Any other error shows a toast and closes the screen.
        new SetOptionsAsyncTask(getApplicationContext(), currentOptions, new SetOptionsAsyncTask.CallBackTask() {
            @Override
            public void onComplete(Options options) {
                changeParameterViewFromShootMode(options, false);
                startObserving();
            }
            @Override
            public void onError(ThetaCommandResult detailReason) {
                if (simpleProgressDialog != null && simpleProgressDialog.getDialog() != null) {
                    simpleProgressDialog.dismissAllowingStateLoss();
                }
                changeParameterViewFromShootMode(currentOptions, false);
                if (detailReason == ThetaCommandResult.FAIL_DEVICE_BUSY) {
                    changeToShootingScreen();
                    startObserving();
                    changeToShootingScreen();
                } else if (detailReason == ThetaCommandResult.FAIL_BLE_CAMERA_ERROR) {
                    startObserving();
                    changeToShootingScreen();
                } else {
                    failedToConnectToast.show();
                    finish();
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR );

        // Runs alongside the option request, so the screen can switch to waiting or shooting
        // before the options are confirmed.
        changeViewByCaptureProgress();
    }

    /**
     * The `to...` methods react to capture-mode broadcasts. Only self-timer standby, single
     * shooting and self-timer countdown do anything here.
     */
    private void startObserving() {
        changeScreenReceiver = ChangeCapturingScreenReceiver.getInstance(getApplicationContext(), new ChangeCapturingScreenReceiver.ScreenTypeCallback() {
            @Override
            public void toOtherStandby() {

            }

            @Override
            public void toSelfTimerStandby() {
                new GetStateAsyncTask(SelfTimerActivity.this.getApplicationContext(), new GetStateAsyncTask.CallBackTask() {
                    @Override
                    public void onComplete(State state) {
                        // When the camera reports idle, the local countdown and the placeholder
                        // task are dropped, so the next shot builds fresh ones.
                        if (state.getCaptureStatus().equals("idle")) {
                            if (startSelfTimerTask != null) {
                                startSelfTimerTask = null;
                            }
                            if (countDownTimer != null) {
                                if (countDownTimer.isRunning) {
                                    countDownTimer.cancel();
                                }
                            }
                        }

                        changeViewByCaptureProgress();

                        if (simpleProgressDialog != null && simpleProgressDialog.getDialog() != null) {
                            simpleProgressDialog.dismissAllowingStateLoss();
                        }
                    }
                    @Override
                    public void onError(ThetaCommandResult detailReason) {
                        Log.w(TAG, "GetStateAsyncTask:onError:" + detailReason);
                        if (simpleProgressDialog != null && simpleProgressDialog.getDialog() != null) {
                            simpleProgressDialog.dismissAllowingStateLoss();
                        }

                        // Unlike `changeViewByCaptureProgress`, this path closes the screen for
                        // every error, including store-full and busy.
                        if (detailReason == ThetaCommandResult.FAIL_STORE_FULL) {
                            failCameraStoreFull.show();
                        } else if (detailReason == ThetaCommandResult.FAIL_DEVICE_BUSY) {
                            deviceBusyToast.show();
                        } else {
                            failedToConnectToast.show();
                        }
                        finish();
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void toVideoStandby() {

            }

            @Override
            public void toSingleShooting() {
                // A single-shooting broadcast means the shot is under way: the local countdown
                // stops and the result screen opens.
                if (countDownTimer != null) {
                    if (countDownTimer.isRunning) {
                        countDownTimer.cancel();
                    }
                }
                FlashSynthesizingActivity.startView(SelfTimerActivity.this);
            }

            @Override
            public void toIntervalShooting() {

            }

            @Override
            public void toCompositeShooting() {

            }

            @Override
            public void toSelfTimerCountDowning() {
                // A new timer marks itself running in its constructor, so the flag is cleared to
                // let the block below start it. `run()` here only reloads the time and sets the
                // flags; it schedules nothing.
                if (countDownTimer == null) {
                    countDownTimer = new CountDownTimer();
                    countDownTimer.isRunning = false;
                }
                if (!countDownTimer.isRunning) {
                    countDownTimer.run();
                    changeToShootingScreen();
                }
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

            @Override
            public void toFileUriChange(String FileUri) {

            }

            @Override
            public void toCameraDisconnect() {

            }

            @Override
            public void toCameraBusy() {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling also clears `displayCountDown`, so a screen resumed later starts without
        // digits.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (changeScreenReceiver != null) {
            changeScreenReceiver.destroy();
        }
        if (simpleProgressDialog != null && simpleProgressDialog.getDialog() != null) {
            simpleProgressDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    void changeViewByCaptureProgress() {
        // Asks the camera for its state. Idle shows the waiting screen and any other status shows
        // the shooting screen. Store-full and busy errors only show a toast; other errors also
        // close the activity.
        new GetStateAsyncTask(getApplicationContext(), new GetStateAsyncTask.CallBackTask() {
            @Override
            public void onComplete(State state) {
                setCaptureMethodView(state);
                switch (state.getCaptureStatus()) {
                    case "idle":
                        changeToWaitingScreen(false);
                        break;

                    default: //Take picture
                        // With no local countdown, a capture seen from outside is shown with the
                        // flashing title and no digits.
                        if (countDownTimer == null) {
                            displayCountDown = false;
                            ((CaptureProgressView)findViewById(R.id.capture_progress_view)).clearDetail();
                        }
                        changeToShootingScreen();
                        break;
                }

                if (simpleProgressDialog != null && simpleProgressDialog.getDialog() != null) {
                    simpleProgressDialog.dismissAllowingStateLoss();
                }
            }

            @Override
            public void onError(ThetaCommandResult detailReason) {
                Log.w(TAG, "GetStateAsyncTask:onError:" + detailReason);
                if (simpleProgressDialog != null && simpleProgressDialog.getDialog() != null) {
                    simpleProgressDialog.dismissAllowingStateLoss();
                }

                if (detailReason == ThetaCommandResult.FAIL_STORE_FULL) {
                    failCameraStoreFull.show();
                } else if (detailReason == ThetaCommandResult.FAIL_DEVICE_BUSY) {
                    deviceBusyToast.show();
                } else {
                    failedToConnectToast.show();
                    finish();
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    Options getShootingMethodParameter() {
        //Get a parameter which is set from shared preference.
        SharedPreferences pref = getSharedPreferences("RICOH_THETA", MODE_PRIVATE);
        // Options come from the preference file and are adjusted to the connected model before
        // they are sent.
        Options prefOptions = PrefSettingOptionsUtil.loadShootingOptions(pref);

        //Adjust Options according to setting
        Options newOptions = SettingOptionsUtil.adjustSetOptions(prefOptions, info.getModel());

        //Set exposure delay
        exposureDelay = prefOptions.getExposureDelay();
        // A zero delay from the options falls back to the separately stored delay key, then to
        // `AppExposureDelay.DEFAULT`. For example, options with 0 and a stored 10 give 10.
        if (exposureDelay == 0) {
            exposureDelay = sharedPreferences.getInt("SHARED_PREFERENCE_KEY_EXPOSURE_DELAY", AppExposureDelay.DEFAULT.getExposureDelay());
        }
        newOptions.setExposureDelay(exposureDelay);

        return newOptions;
    }

    @Override
    void setCaptureMethodView(State state) {
        // The view is rebuilt from scratch each call. Only the battery fields of `state` are read,
        // which lets `callbackBatteryState` pass a `State` holding only those.
        CaptureMethodView captureMethodView = (CaptureMethodView)findViewById(R.id.capture_method_view);
        captureMethodView.removeAllParamneterViews();

        //Set Battery Status
        String batteryState = state.getBatteryState();
        float batteryLevel = state.getBatteryLevel();
        int batteryImageResourceId = AppBatteryStatus.get(batteryState, batteryLevel).getImageWhiteResourceId();

        //Set exposure delay
        captureMethodView.addParameterView(R.string.self_timer_time_title, getString(R.string.self_timer_time, exposureDelay));

        //Set Battery Status
        captureMethodView.addParameterView(R.string.camera_battery_remaining_capacity, batteryImageResourceId);

        captureMethodView.setCaptureMethodTitle(R.string.self_timer_title);
    }

    @Override
    void changeToShootingScreen() {
        showNoPreview();
        ((FrameLayout) findViewById(R.id.off_preview_container)).setVisibility(View.GONE);

        CaptureProgressView captureProgressView = (CaptureProgressView) findViewById(R.id.self_timer_capture_progress_view);
        captureProgressView.setVisibility(View.VISIBLE);
        captureProgressView.setOutline(R.string.capturing_self_timer_view_title);
        // With the countdown shown, the timer's own `remainingTime` is used once `run()` has
        // marked it runnable. Otherwise the full `exposureDelay` is shown as the starting digit.
        if (displayCountDown) {
            if (countDownTimer != null && countDownTimer.isCountDownRunable) {
                captureProgressView.setSelfTimerDetail(String.valueOf(countDownTimer.remainingTime));
            } else {
                captureProgressView.setSelfTimerDetail(String.valueOf(exposureDelay));
            }
        } else {
            captureProgressView.clearDetail();
            Animation startFlashingAnim = AnimationUtils.loadAnimation(this, R.anim.flashing_anim);
            captureProgressView.startAnimation(startFlashingAnim);
        }

        setIconEnabled(false);

        // A placeholder task starts at `DUMMY` (10) seconds, which is above the 2-second limit in
        // `stopSelfTimer`, so the stop button works before a real task exists.
        if (startSelfTimerTask == null) {
            startSelfTimerTask = new StartSelfTimerTask();
        }

        // While shooting, the shutter becomes a stop button. It disables itself so a second tap
        // cannot send a second stop.
        setShutterButton(R.drawable.selector_recording_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                stopCapture();
            }
        });
    }

    @Override
    void changeToWaitingScreen(boolean toastIsNeeded) {
        CaptureProgressView captureProgressView = (CaptureProgressView) findViewById(R.id.self_timer_capture_progress_view);
        captureProgressView.clearAnimation();
        captureProgressView.setVisibility(View.GONE);
        captureProgressView.clearDetail();

        setIconEnabled(true);
        ImageView previewSwitch = (ImageView) findViewById(R.id.preview_switch);

        // Restores the preview-switch icon for the current mode before the preview is switched
        // back on.
        switch (currentPreviewMode) {
            case PANORAMA:
                previewSwitch.setImageResource(R.drawable.selector_btn_preview_pano);
                break;
            case FULL:
                previewSwitch.setImageResource(R.drawable.selector_btn_preview_360);
                break;
            case OFF:
                previewSwitch.setImageResource(R.drawable.selector_btn_preview_none);
                break;
        }

        setShutterButton(R.drawable.selector_shutter_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setEnabled(false);
                startCapture();
            }
        });

        switchPreview();
    }

    /**
     * The task does all its work in `onPreExecute` on the UI thread, and `doInBackground` is
     * empty. The timer thread runs the tick task, which posts each tick back to the UI thread.
     */
    private class StartSelfTimerTask extends AsyncTask<Void, Void, Void> {
        private final int COUNTDOWN_INTERVAL = 1000;
        private final int DUMMY = 10;
        private int remainingTime;
        private long communicationTime;
        /**
         * Each tick lowers both this task's count and the shared timer's count by one. At zero it
         * cancels the timer and opens the result screen. For example, with a delay of 5, the fifth
         * tick, about initialDelay + 4 seconds after the start, opens it.
         */
        private TimerTask countDownTimerTask = new TimerTask() {
            @Override
            public void run() {
                CaptureProgressView captureProgressView = (CaptureProgressView) findViewById(R.id.self_timer_capture_progress_view);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both counters are decremented, so `changeToShootingScreen` can redraw
                        // the same number from `countDownTimer.remainingTime`.
                        remainingTime--;
                        countDownTimer.remainingTime--;
                        // `cancel()` also sets `displayCountDown` to false before the next screen
                        // opens.
                        if (remainingTime <= 0) {
                            countDownTimer.cancel();
                            FlashSynthesizingActivity.startView(SelfTimerActivity.this);
                        } else {
                            if (remainingTime <= 2) {
                            }
                            if (displayCountDown) {
                                captureProgressView.setSelfTimerDetail(String.valueOf(remainingTime));
                            }
                        }
                    }
                });
            }
        };

        /**
         * Used only as the placeholder from `changeToShootingScreen`; it never gets executed.
         */
        public StartSelfTimerTask() {
            remainingTime = DUMMY;
        }

        public StartSelfTimerTask(int delayTime, long communicationTime) {
            remainingTime = delayTime;
            this.communicationTime = communicationTime;
        }

        @Override
        protected void onPreExecute() {
            // Half the round-trip time is taken off the first second, so the on-screen count lines
            // up with the camera's count. For example, 300 ms gives a first tick at 850 ms, then
            // one every 1000 ms.
            final long initialDelay = 1000L - (communicationTime / 2L);
            // At 2000 ms or more of communication time the delay is zero or negative, so no timer
            // is scheduled and the screen is left as is.
            if (initialDelay > 0) {
                try {
                    countDownTimer = new CountDownTimer();
                    countDownTimer.scheduleAtFixedRate(countDownTimerTask, initialDelay, COUNTDOWN_INTERVAL);
                } catch (IllegalStateException illegalStateException) {
                    // `Timer` throws `IllegalStateException` when the timer or the task was
                    // already cancelled or scheduled.
                    Log.w(TAG, "Countdown already canceled.", illegalStateException);
                }

                changeToShootingScreen();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        public void stopSelfTimer() {
            try {
                // A stop is sent only while more than 2 seconds remain. With 2 or fewer left the
                // request is ignored and the shot goes ahead.
                if (remainingTime > 2) {
                    thetaService.stopSelfTimer();

                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    changeToWaitingScreen(false);
                }
            } catch (RemoteException e) {
                Log.d(TAG, "RemoteException:stopSelfTimer:", e);
            }
        }
    }
    /**
     * Sets `displayCountDown` before the request, so the volume keys act as stop while the request
     * is pending.
     */
    private void startCapture() {
        displayCountDown = true;

        CaptureParameterView captureParameterView = (CaptureParameterView)findViewById(R.id.capture_parameter);
        captureParameterView.closeSelectorArea();

        // Success only records an analytics event. The countdown is started by the
        // communication-time callback, not by `onComplete`.
        new TakePictureTask(getApplicationContext(), new TakePictureTask.TakePictureCallBack() {
            @Override
            public void onComplete() {
                GoogleAnalyticsTracking.track(getApplicationContext(),
                        "uiAction", "take_photo_selfTimer", "success");
            }

            @Override
            public void onReceiveCommunicationTime(long communicationTime) {
                callbackCommunicationTime(communicationTime);
            }

            @Override
            public void onError(ThetaCommandResult detailReason) {
                Log.d(TAG, "TakePictureTask:onError:" + detailReason);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayCountDown = false;
                        changeToWaitingScreen(false);
                    }
                });

                // The waiting screen is restored for every error. A mode mismatch also broadcasts
                // video standby so the other screens follow the camera's mode.
                if (detailReason == ThetaCommandResult.FAIL_CAMERA_DISCONNECTED) {
                    failedToConnectToast.show();
                } else if (detailReason == ThetaCommandResult.FAIL_MODE_MISMATCH) {
                    captureStatusMismatchToast.show();
                    ChangeCapturingScreenReceiver.sendBroadcast(getApplicationContext(), ShootingModeStatus.VIDEO_STANDBY);
                } else if (detailReason == ThetaCommandResult.FAIL_STORE_FULL) {
                    failStoreFullCameraToast.show();
                } else if (detailReason == ThetaCommandResult.FAIL_DEVICE_BUSY) {
                    deviceBusyToast.show();
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void stopCapture() {
        if (startSelfTimerTask != null) {
            startSelfTimerTask.stopSelfTimer();
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        boolean isEventProcessed;

        // Volume keys act as a shutter that toggles on `displayCountDown`. They are consumed, so
        // the volume does not change.
        switch (keycode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (displayCountDown) {
                    stopCapture();
                } else {
                    startCapture();
                }
                isEventProcessed = true;
                break;
            default:
                isEventProcessed = super.onKeyDown(keycode, event);
                break;
        }
        return isEventProcessed;
    }

    @Override
    void callbackBatteryState(final String batteryState, final float batteryLevel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only battery fields are set, which is all `setCaptureMethodView` reads.
                State state = new State();
                state.setBatteryState(batteryState);
                state.setBatteryLevel(batteryLevel);
                setCaptureMethodView(state);
            }
        });
    }

    @Override
    public void finish() {
        try {
            // Every path that closes the screen through `finish()` drops the callback registered
            // in `onCreate`.
            thetaService.unregisterThetaServiceCallback(thetaServiceCallback);
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException:unregisterReceivePreviewCallback:", e);
        }
        super.finish();
    }

    void callbackCommunicationTime(final long communicationTime) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // `cancel()` clears `displayCountDown`, so the flag is set to true only after it.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                displayCountDown = true;
                // A new task is built for each shot, since an `AsyncTask` runs only once. It
                // replaces the placeholder, so `stopSelfTimer` now checks the real remaining time.
                startSelfTimerTask = new StartSelfTimerTask(exposureDelay, communicationTime);
                startSelfTimerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * A `Timer` with flags read by the activity. `isRunning` means a countdown is in progress, and
     * `isCountDownRunable` means `remainingTime` may be shown.
     */
    public class CountDownTimer extends Timer {
        private boolean isRunning = false;
        private boolean isCountDownRunable = false;
        private int remainingTime;

        public CountDownTimer() {
            isRunning = true;
            setCountDownTime();
        }

        @Override
        public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
            super.scheduleAtFixedRate(task, delay, period);
        }

        /**
         * Reads the stored delay key, not `exposureDelay`, so it can differ when the options
         * carried a nonzero delay of their own.
         */
        private void setCountDownTime() {
            remainingTime = sharedPreferences.getInt("SHARED_PREFERENCE_KEY_EXPOSURE_DELAY", AppExposureDelay.DEFAULT.getExposureDelay());
        }

        /**
         * Besides stopping the thread, it resets the activity's `displayCountDown` and both flags.
         * Callers that want the digits again must set `displayCountDown` after calling it.
         */
        @Override
        public void cancel() {
            super.cancel();
            displayCountDown = false;
            isRunning = false;
            isCountDownRunable = false;
        }

        /**
         * Marks the countdown as started and reloads its time without scheduling any task. The
         * ticks come only from `StartSelfTimerTask`.
         */
        public void run() {
            setCountDownTime();
            isRunning = true;
            isCountDownRunable = true;
        }
    }
}
