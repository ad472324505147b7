/*
 * Drives the movie-recording screen for a connected camera: it pushes stored movie options to the
 * camera, shows the remaining recording capacity, and lets the user start and stop recording with
 * the shutter button or the volume keys. Camera state arrives three ways: a service callback
 * reporting recorded seconds, a broadcast receiver signalling video capturing or standby, and
 * one-shot async tasks for state, options and capture commands. Two helpers switch the screen
 * between its states: makeViewVideoCapturing locks the controls, and makeViewVideoStandby unlocks
 * them and refetches the capacity. Each of the two ends by installing the matching shutter
 * handler, which also sets currentCaptureStatus. Fatal errors end in finish(), which releases the
 * receiver and the service callback.
 */
package com.galvitro;

import static com.galvitro.ThetaBaseActivity.deviceBusyToast;
import static com.galvitro.ThetaBaseActivity.failCameraStoreFull;
import static com.galvitro.ThetaBaseActivity.failMessageToast;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.galvitro.camera.settingvalue.AppBatteryStatus;
import com.galvitro.camera.settingvalue.AppColorTemperature;
import com.galvitro.camera.settingvalue.AppExposureCompensation;
import com.galvitro.camera.settingvalue.AppVideoSize;
import com.galvitro.camera.settingvalue.AppWhiteBalance;
import com.galvitro.connectiontask.GetOptionsAsyncTask;
import com.galvitro.connectiontask.GetStateAsyncTask;
import com.galvitro.connectiontask.SetOptionsAsyncTask;
import com.galvitro.connectiontask.StartCaptureTask;
import com.galvitro.connectiontask.StartMovieCaptureTask;
import com.galvitro.connectiontask.StopCaptureTask;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.entity.CameraFirmVersion;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.ble.entity.StateTable;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.State;
import com.galvitro.receiver.ChangeCapturingScreenReceiver;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.PrefSettingOptionsUtil;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.shooting.CaptureMethodView;
import com.galvitro.view.shooting.CaptureParameterView;
import com.galvitro.view.shooting.CaptureProgressView;
import com.galvitro.view.shooting.container.ParameterContainer;
import com.galvitro.view.shooting.listener.OnStoppedListPositionListener;
import com.galvitro.view.shooting.parts.CaptureSettingViewContainer;
import com.galvitro.view.shooting.parts.ScrollImageView;
import com.galvitro.view.shooting.parts.ScrollTextView;
import com.galvitro.view.shooting.parts.SeekBarView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This activity controls movie.
 *
 */
public class MovieActivity extends ShootingBaseActivity {

    private static final String TAG = "MovieActivity";

    /**
     * Created in startObserving on each resume and destroyed in finish; it stays null until the
     * first resume.
     */
    private ChangeCapturingScreenReceiver changeScreenReceiver = null;
    private Toast                    recordingFinishedToast;
    /**
     * True once a recording was seen starting while this screen was up, so that only a real stop
     * shows the "recording finished" toast.
     */
    private boolean                  recordingStart                  = false;
    /**
     * Shown on each resume and dismissed by the first remaining-videos callback that finds its
     * dialog still attached.
     */
    private SimpleProgressDialogFragment simpleProgressDialog = null;

    private CaptureMethodView        captureMethodView;
    private CaptureProgressView      captureProgressView;

    ParameterContainer limitTimeContainer;
    ParameterContainer movieSizeContainer;
    ParameterContainer batteryCapacityContainer;

    /**
     * Resolved from the file format in changeViewFromShootMode and reported in the analytics event
     * after a successful stop.
     */
    private AppVideoSize appVideoSize;

    /**
     * Remaining recording capacity in seconds, as last read from the camera; the live countdown is
     * computed from this value.
     */
    private int remainingVideo;
    /**
     * The first recorded-time value reported after a recording starts, used as the baseline for
     * the capacity countdown.
     */
    private int firstRecordedTime;
    /**
     * Set by initRecordingStart so the next recorded-time callback captures firstRecordedTime.
     */
    private boolean isFirstRecordedTime;

    /**
     * Builds the toast once so that toVideoStandby can show it without creating a new one each
     * time.
     */
    @SuppressLint("ShowToast")
    protected void makeToast() {
        recordingFinishedToast = Toast.makeText(getApplicationContext(), R.string.recording_finished, Toast.LENGTH_SHORT);
    }

    /**
     * Sets the layout, locks the mode buttons to video, adds the three capture-method rows, and
     * registers for movie and battery callbacks. It then sends the merged movie options to the
     * camera; a failed send shows a toast and closes the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate runs.
        setContentView(R.layout.activity_shooting);

        super.onCreate(savedInstanceState);

        changeStillCaptureMode(this);

        makeToast();

        // The camera-mode button is shown as disabled and the video-mode button as selected; the
        // live-mode button is hidden because this screen only records movies.
        ImageButton btnModeCamera = (ImageButton) findViewById(R.id.mode_camera);
        btnModeCamera.setImageResource(R.drawable.btn_modecamera_off_disable);
        ImageButton btnModeVideo = (ImageButton) findViewById(R.id.mode_video);
        btnModeVideo.setImageResource(R.drawable.selector_btn_mode_video_on);
        ImageButton btnModeLive = (ImageButton) findViewById(R.id.btn_shoot_mode);
        btnModeLive.setVisibility(View.GONE);

        captureMethodView = (CaptureMethodView) findViewById(R.id.capture_method_view);
        // The rows are added in this order: time limit, movie size, battery. The containers are
        // kept so later callbacks can update their values.
        limitTimeContainer = captureMethodView.addTextParameterView(getApplicationContext(), R.string.recording_time_limit);
        movieSizeContainer = captureMethodView.addTextParameterView(getApplicationContext(), R.string.movie_size_select);
        batteryCapacityContainer = captureMethodView.addImageParameterView(getApplicationContext(), R.string.camera_battery_remaining_capacity);

        captureProgressView = (CaptureProgressView)findViewById(R.id.capture_progress_view);
        captureProgressView.setOutline(R.string.recording, getResources().getColor(R.color.recording_color));

        try {
            // A RemoteException here means the service cannot report recording progress, so the
            // screen is closed.
            thetaService.registerThetaMovieStateCallback(thetaMovieStateCallback);
            thetaService.callbackBatteryState();
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException:onCreate:", e);
            finish();
        }

        // Movie options come from preferences, but shutter volume, sleep delay and power-off delay
        // are copied from the stored camera options, so both modes send the same values for these
        // three.
        final Options currentOptions = PrefSettingOptionsUtil.loadMovieOptions(pref, info);
        Options currentCameraOptions = PrefSettingOptionsUtil.loadCameraOptions(pref, info.getModel());
        currentOptions.setShutterVolume(currentCameraOptions.getShutterVolume());
        currentOptions.setSleepDelay(currentCameraOptions.getSleepDelay());
        currentOptions.setOffDelay(currentCameraOptions.getOffDelay());
        // Success needs no UI work; the screen's values come from changeViewFromShootMode in
        // onResume.
        new SetOptionsAsyncTask(getApplicationContext(), currentOptions,
            new SetOptionsAsyncTask.CallBackTask() {
                @Override
                public void onComplete(Options options) {

                }

                @Override
                public void onError(ThetaCommandResult result) {
                    failedToConnectToast.show();
                    finish();
                }
            }).execute();
    }

    /**
     * Shows a blocking progress dialog, rebuilds the parameter views from the stored options, and
     * matches the shutter to the capture status reported by the service. It then asks the camera
     * for its state and starts listening for screen-change broadcasts.
     */
    @Override
    public void onResume() {
        super.onResume();

        simpleProgressDialog = new SimpleProgressDialogFragment();
        simpleProgressDialog.show(getFragmentManager(), "SimpleProgressDialog");

        makePreviewSwitch();

        try {
            // This starts the remaining-videos request whose callback dismisses the progress
            // dialog.
            changeViewFromShootMode(PrefSettingOptionsUtil.loadMovieOptions(pref, info), false);

            String captureStatus = thetaService.getCaptureStatus();
            // If the camera is already shooting, the recording flags are set so the countdown
            // baseline and the finished toast work for a recording started elsewhere.
            if(StateTable.CaptureStatus.SHOOTING.getName().equals(captureStatus)){
                initRecordingStart();
                makeShutterCapturing();
            }

            if(StateTable.CaptureStatus.IDLE.getName().equals(captureStatus)){
                makeShutterWaiting();
            }
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException:onResume:", e);
            finish();
        }

        // A second, asynchronous check of the live state; it overrides the shutter set above with
        // the standby or capturing view.
        changeViewByCaptureProgress();

        startObserving();
    }

    /**
     * Of all the screen-type callbacks, only video capturing and video standby change anything
     * here; the rest are left empty.
     */
    private void startObserving(){
        changeScreenReceiver = ChangeCapturingScreenReceiver.getInstance(getApplicationContext(),
            new ChangeCapturingScreenReceiver.ScreenTypeCallback() {
                @Override
                public void toSelfTimerCountDowning() {

                }

                @Override
                public void toSelfTimerStandby() {

                }

                @Override
                public void toCompositeShooting() {

                }

                @Override
                public void toAutoBracketShooting() {

                }

                @Override
                public void toOtherStandby() {

                }

                @Override
                public void toCameraDisconnect() {

                }

                @Override
                public void toCameraBusy() {

                }

                @Override
                public void toLiveStreaming() {

                }

                @Override
                public void toPictureTransferring() {

                }

                @Override
                public void toVideoCapturing() {
                    // The flags are set before the view switches, so the next recorded-time
                    // callback becomes the new countdown baseline.
                    initRecordingStart();
                    makeViewVideoCapturing();
                }

                @Override
                public void toVideoStandby() {
                    // If standby is reached without a recording seen starting here (for example on
                    // the first broadcast after resume), the view and toast are skipped.
                    if(recordingStart){
                        makeViewVideoStandby();
                        recordingFinishedToast.show();
                    }

                    // Cleared every time, so repeated standby broadcasts show the toast at most
                    // once per recording.
                    recordingStart = false;
                }

                @Override
                public void toSingleShooting() {

                }

                @Override
                public void toIntervalShooting() {

                }

                @Override
                public void toFileUriChange(String fileUri) {

                }
            });
    }

    @Override
    void setCaptureMethodView(State state) {
        // do nothing
    }

    /**
     * Asks the camera for its state: "idle" selects the standby view, and any other status selects
     * the capturing view. Each error shows a toast matching its result and closes the screen.
     */
    @Override
    void changeViewByCaptureProgress() {
        GetStateAsyncTask getStateAsyncTask = new GetStateAsyncTask(getApplicationContext(),
            new GetStateAsyncTask.CallBackTask() {
                @Override
                public void onComplete(State result) {
                    if(result.getCaptureStatus().equals("idle")) {
                        makeViewVideoStandby();
                    } else {
                        makeViewVideoCapturing();
                    }
                }

                @Override
                public void onError(ThetaCommandResult result) {
                    Log.w(TAG, "GetStateAsyncTask:onError:" + result);
                    if (result == ThetaCommandResult.FAIL_STORE_FULL) {
                        failCameraStoreFull.show();
                    } else if (result == ThetaCommandResult.FAIL_DEVICE_BUSY) {
                        deviceBusyToast.show();
                    } else {
                        failedToConnectToast.show();
                    }
                    finish();
                }
            }
        );
        getStateAsyncTask.execute();
    }

    @Override
    void changeToWaitingScreen(boolean isCatptureError){}

    @Override
    void changeToShootingScreen(){}

    @Override
    Options getShootingMethodParameter(){
        return null;
    }

    /**
     * Fills the movie-size row, requests the remaining capacity, and builds exposure and
     * white-balance controls. Every control handles a choice the same way: reload the stored movie
     * options, change one field, send them to the camera, and store the camera's reply on success.
     * A busy camera only shows a toast; any other error also closes the screen.
     */
    @Override
    protected void changeViewFromShootMode(final Options currentOptions, boolean isMessageNeeded) {
        CameraFirmVersion firm = new CameraFirmVersion(info);
        String modelName = info.getModel();
        boolean canSetColorTemperature = false;
        // If the firmware check throws, canSetColorTemperature stays false and the parameter view
        // gets no controls.
        try {
            canSetColorTemperature = firm.canSetColorTemperatureMovie();
        } catch (ThetaApplicationException e) {
            // do nothing
        }

        // The size shown comes from the stored file format and the model name, not from a camera
        // query.
        appVideoSize = AppVideoSize.getByFileFormat(currentOptions.getFileFormat(), modelName);
        movieSizeContainer.setTextValue(appVideoSize.getResolutionString(getApplicationContext()));

        GetOptionsAsyncTask getOptionsAsyncTask = new GetOptionsAsyncTask(getApplicationContext(),
            new OptionNames().remainingVideos(),
            new GetOptionsAsyncTask.CallBackTask() {
                @Override
                public void onComplete(Options result) {
                    remainingVideo = result.getRemainingVideos();
                    limitTimeContainer.setTextValue(updateRecordingCapacity(remainingVideo));

                    // getDialog() is null once the dialog is gone, so the dismiss runs only while
                    // it is still attached.
                    if (simpleProgressDialog != null && simpleProgressDialog.getDialog() != null){
                        simpleProgressDialog.dismissAllowingStateLoss();
                    }
                }

                @Override
                public void onError(ThetaCommandResult result) {
                    Log.w(TAG, "GetOptionsAsyncTask:onError:" + result);
                    if (result == ThetaCommandResult.FAIL_CAMERA_DISCONNECTED) {
                        failedToConnectToast.show();
                    } else {
                        failMessageToast.show();
                    }
                    finish();
                }
            }
        );
        getOptionsAsyncTask.execute();

        // A missing value falls back to the default so that get() and ordinal() have an entry to
        // work on.
        Double exposureCompensationValue = currentOptions.getExposureCompensation();
        if (exposureCompensationValue == null) {
            exposureCompensationValue = AppExposureCompensation.DEFAULT_EXPOSURE.getValue();
        }

        AppExposureCompensation appExposureCompensation = AppExposureCompensation.get(exposureCompensationValue);

        SeekBarView evSettingContainer = new SeekBarView(R.string.capture_exposure_compensation_title,
            AppExposureCompensation.getNameStringResourceIdList(),
            appExposureCompensation.ordinal(),
            new OnStoppedListPositionListener() {
                @Override
                public void onStopped(int position) {
                    // The list position is used directly as the enum index, so the name list from
                    // getNameStringResourceIdList must follow enum order, the same order that
                    // ordinal() uses for the start position.
                    AppExposureCompensation appExposureCompensation = AppExposureCompensation.values()[position];
                    // Options are reloaded on each change, so a setting stored by an earlier
                    // change is kept and not overwritten by the currentOptions captured here.
                    Options options = PrefSettingOptionsUtil.loadMovieOptions(pref, info);
                    options.setExposureCompensation(appExposureCompensation.getValue());
                    new SetOptionsAsyncTask(getApplicationContext(), options,
                        new SetOptionsAsyncTask.CallBackTask() {
                            @Override
                            public void onComplete(Options options) {
                                PrefSettingOptionsUtil.updateMovieOptions(pref, options, info);
                            }

                            @Override
                            public void onError(ThetaCommandResult result) {
                                if (result.equals(ThetaCommandResult.FAIL_DEVICE_BUSY)) {
                                    deviceBusyToast.show();
                                } else {
                                    failedToConnectToast.show();
                                    finish();
                                }
                            }
                        }).execute();
                }
            }
        );

        String whiteBalanceStringValue = currentOptions.getWhiteBalance();
        if (whiteBalanceStringValue == null) {
            whiteBalanceStringValue = AppWhiteBalance.DEFAULT_WHITE_BALANCE.getValue();
        }

        CaptureSettingViewContainer whiteBalanceSettingContainer;
        // In color-temperature mode the control is a text list of temperatures; in any other mode
        // it is an icon list of white-balance presets.
        if(whiteBalanceStringValue.equals(AppWhiteBalance.COLOR_TEMPERATURE.getValue())){
            Integer colorTemperatureValue = currentOptions.getColorTemperature();
            if (colorTemperatureValue == null) {
                colorTemperatureValue = AppColorTemperature.DEFAULT_COLOR_TEMPERATURE.getValue();
            }

            AppColorTemperature appColorTemperature = AppColorTemperature.getFromValue(colorTemperatureValue);
            whiteBalanceSettingContainer = new ScrollTextView(R.string.capture_white_balance_title,
                    AppColorTemperature.getNameStringResourceIdList(),
                    appColorTemperature.ordinal(),
                    new OnStoppedListPositionListener() {
                        @Override
                        public void onStopped(int position) {
                            AppColorTemperature appColorTemperature = AppColorTemperature.values()[position];
                            Options options = PrefSettingOptionsUtil.loadMovieOptions(pref, info);
                            options.setColorTemperature(appColorTemperature.getValue());
                            new SetOptionsAsyncTask(getApplicationContext(), options,
                                    new SetOptionsAsyncTask.CallBackTask() {
                                        @Override
                                        public void onComplete(Options options) {
                                            PrefSettingOptionsUtil.updateMovieOptions(pref, options, info);
                                        }

                                        @Override
                                        public void onError(ThetaCommandResult result) {
                                            if (result.equals(ThetaCommandResult.FAIL_DEVICE_BUSY)) {
                                                deviceBusyToast.show();
                                            } else {
                                                failedToConnectToast.show();
                                                finish();
                                            }
                                        }
                                    }).execute();
                        }
                    }
            );
        } else {
            // The start position is the preset's ordinal, and a selection is read back through
            // getList(), so the two agree only while getList keeps ordinal order.
            AppWhiteBalance appWhiteBalance = AppWhiteBalance.getFromValue(whiteBalanceStringValue);
            whiteBalanceSettingContainer = new ScrollImageView(R.string.capture_white_balance_title,
                    AppWhiteBalance.getIconSelectorResourceIdList(),
                    appWhiteBalance.ordinal(),
                    new OnStoppedListPositionListener() {
                        @Override
                        public void onStopped(int position) {
                            AppWhiteBalance appWhiteBalance = AppWhiteBalance.getList().get(position);
                            Options options = PrefSettingOptionsUtil.loadMovieOptions(pref, info);
                            options.setWhiteBalance(appWhiteBalance.getValue());
                            new SetOptionsAsyncTask(getApplicationContext(), options,
                                    new SetOptionsAsyncTask.CallBackTask() {
                                        @Override
                                        public void onComplete(Options options) {
                                            PrefSettingOptionsUtil.updateMovieOptions(pref, options, info);
                                        }

                                        @Override
                                        public void onError(ThetaCommandResult result) {
                                            if (result.equals(ThetaCommandResult.FAIL_DEVICE_BUSY)) {
                                                deviceBusyToast.show();
                                            } else {
                                                failedToConnectToast.show();
                                                finish();
                                            }
                                        }
                                    }).execute();
                        }
                    }
            );
        }

        // The list stays empty when color temperature cannot be set, which leaves the parameter
        // view with no controls.
        List<CaptureSettingViewContainer> containers = new ArrayList<CaptureSettingViewContainer>();
        if(canSetColorTemperature){
            containers.add(evSettingContainer);
            containers.add(whiteBalanceSettingContainer);
        }

        CaptureParameterView captureParameterView = (CaptureParameterView) findViewById(R.id.capture_parameter);
        captureParameterView.setUseCaptureSettingContainer(containers);
    }

    /**
     * The battery update may arrive off the main thread, so the view change is posted to the UI
     * thread.
     */
    @Override
    void callbackBatteryState(final String state, final float level){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The battery state and level choose the white icon shown in the battery row.
                AppBatteryStatus appBatteryStatus = AppBatteryStatus.get(state, level);
                batteryCapacityContainer.setImageValue(appBatteryStatus.getImageWhiteResourceId());
            }
        });
    }

    /**
     * Binder stub methods run on a binder thread, so the update is posted to the UI thread. Each
     * report updates both the countdown and the elapsed-time label.
     */
    private ThetaMovieStateCallback thetaMovieStateCallback = new ThetaMovieStateCallback.Stub() {
        @Override
        public void onChangeRecordedTime(final int recordedTime) throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isFirstRecordedTime){
                        firstRecordedTime = recordedTime;
                        isFirstRecordedTime = false;
                    }

                    // Capacity counts down from the baseline: with remainingVideo 600,
                    // firstRecordedTime 3 and recordedTime 63, the row shows 600 + 3 - 63 = 540
                    // seconds.
                    limitTimeContainer.setTextValue(updateRecordingCapacity(remainingVideo + firstRecordedTime - recordedTime));
                    captureProgressView.setDetail(updateRecordedTime(recordedTime));
                }
            });
        }
    };

    /**
     * Splits seconds into hours, minutes and seconds: 3725 gives hour 1, minute 62 - 60 = 2, and
     * second 3725 - (3600 + 120) = 5.
     */
    private String updateRecordingCapacity(int recordingTime){
        long hour = TimeUnit.SECONDS.toHours(recordingTime);
        long minute = TimeUnit.SECONDS.toMinutes(recordingTime) - TimeUnit.HOURS.toMinutes(hour);
        long second = TimeUnit.SECONDS.toSeconds(recordingTime) - (TimeUnit.HOURS.toSeconds(hour) + TimeUnit.MINUTES.toSeconds(minute));
        return String.format(getString(R.string.parser_movie_remaining_time), hour, minute, second);
    }

    /**
     * Minutes are not wrapped at 60: 3725 seconds gives 62 minutes and 5 seconds, and 125 gives 2
     * and 5.
     */
    private String updateRecordedTime(int recordedTime){
        long minute = TimeUnit.SECONDS.toMinutes(recordedTime);
        long second = TimeUnit.SECONDS.toSeconds(recordedTime) - TimeUnit.MINUTES.toSeconds(minute);
        return String.format(getString(R.string.parser_movie_recorded_time), minute, second);
    }

    /**
     * Sets the status read by onKeyDown, re-enables the parameters, and arms the shutter to start
     * recording.
     */
    private void makeShutterWaiting(){
        currentCaptureStatus = CaptureStatusValue.WAITING;
        CaptureParameterView captureParameterView = (CaptureParameterView) findViewById(R.id.capture_parameter);
        captureParameterView.setEnabled(true);

        ImageButton shutterButton = (ImageButton) findViewById(R.id.btn_shutter);
        shutterButton.setEnabled(true);
        shutterButton.setImageResource(R.drawable.selector_shutter_video_button);
        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled right away so a second tap cannot send another start.
                // makeViewVideoCapturing then re-enables it, because it ends in
                // makeShutterCapturing.
                v.setEnabled(false);
                makeViewVideoCapturing();
                startCapture();
            }
        });
    }

    /**
     * Sets the status read by onKeyDown, locks the parameters, and arms the shutter to stop
     * recording.
     */
    private void makeShutterCapturing(){
        currentCaptureStatus = CaptureStatusValue.CAPTURING;

        CaptureParameterView captureParameterView = (CaptureParameterView) findViewById(R.id.capture_parameter);
        captureParameterView.setEnabled(false);

        ImageButton shutterButton = (ImageButton) findViewById(R.id.btn_shutter);
        shutterButton.setEnabled(true);
        shutterButton.setImageResource(R.drawable.selector_recording_video_btn);
        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until the stop request answers; each stop callback replaces the shutter
                // handler.
                v.setEnabled(false);
                stopCapture();
            }
        });
    }

    /**
     * The capturing view is shown before the request is sent. Success re-arms the stop shutter,
     * and failure falls back to the standby view, which refetches the capacity.
     */
    private void startCapture() {
        StartMovieCaptureTask task = new StartMovieCaptureTask(getApplicationContext(),
                new StartCaptureTask.ResultCallback() {
                    @Override
                    public void onComplete() {
                        makeShutterCapturing();
                    }

                    @Override
                    public void onError(ThetaCommandResult result) {
                        makeViewVideoStandby();
                    }
            });
        task.execute();
    }

    /**
     * Success returns to standby and logs an analytics event with the video size. A busy camera or
     * any other failure restores the stop shutter; only a disconnect closes the screen.
     */
    private void stopCapture() {
        StopCaptureTask task = new StopCaptureTask(getApplicationContext(),
                new StopCaptureTask.CallBackTask() {
                    @Override
                    public void onComplete() {
                        makeViewVideoStandby();

                        GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "movie_information", "VideoSize = " + String.valueOf(appVideoSize));
                    }

                    @Override
                    public void onError(ThetaCommandResult result) {
                        if (result == ThetaCommandResult.FAIL_SERVICE_UNAVAILABLE) {
                            deviceBusyToast.show();
                            makeShutterCapturing();
                        } else if (result == ThetaCommandResult.FAIL_CAMERA_DISCONNECTED) {
                            failedToConnectToast.show();
                            finish();
                        } else {
                            failMessageToast.show();
                            makeShutterCapturing();
                        }
                    }
            });
        task.execute();
    }

    /**
     * Either volume key toggles recording, based on currentCaptureStatus. Any other key goes to
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
            // makeViewVideoCapturing sets the status to CAPTURING at once, so a second key press
            // sends a stop even before the start request has answered.
            if(currentCaptureStatus == CaptureStatusValue.WAITING){
                makeViewVideoCapturing();
                startCapture();
            } else {
                makeViewVideoStandby();
                stopCapture();
            }

            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Locks the parameters and the navigation controls, shows the progress panel at 00 seconds,
     * and then hands over to editPreviewSwitch.
     */
    private void makeViewVideoCapturing(){
        CaptureParameterView captureParameterView = (CaptureParameterView) findViewById(R.id.capture_parameter);
        // Closing an open selector first keeps a half-made choice from staying on screen while the
        // controls are locked.
        captureParameterView.closeSelectorArea();
        captureParameterView.setEnabled(false);

        captureProgressView.setVisibility(View.VISIBLE);
        captureProgressView.setDetail(updateRecordedTime(0));

        makeInterfaceUsable(false);
        editPreviewSwitch();
    }

    /**
     * Turns the preview off while recording: for the one model that supports preview switching,
     * the switch is disabled and the preview stopped; for any other model, the switch is hidden.
     */
    private void editPreviewSwitch(){
        ImageButton previewSwitch = (ImageButton) findViewById(R.id.preview_switch);
        if(ThetaController.info != null && "RICOH THETA V".equals(ThetaController.info.getModel())){
            stopPreview();
            showNoPreview();
            previewSwitch.setEnabled(false);
        } else {
            previewSwitch.setVisibility(View.GONE);
            showNoPreview();
        }

        // Every path into the capturing view ends here, which is how the shutter gets its stop
        // handler and status.
        makeShutterCapturing();
    }

    /**
     * Unlocks the controls and hides the progress panel at once. The shutter and preview switch
     * are restored only after the new capacity arrives.
     */
    private void makeViewVideoStandby(){
        makeInterfaceUsable(true);
        captureProgressView.setVisibility(View.GONE);

        // Get remainingVideoTime. And configure shutter button and preview switch.
        GetOptionsAsyncTask getOptionsAsyncTask = new GetOptionsAsyncTask(getApplicationContext(),
                new OptionNames().remainingVideos(),
                new GetOptionsAsyncTask.CallBackTask() {
                    @Override
                    public void onComplete(Options result) {
                        remainingVideo = result.getRemainingVideos();
                        limitTimeContainer.setTextValue(updateRecordingCapacity(remainingVideo));

                        // The shutter is re-armed only after a successful read; a failed read
                        // closes the screen.
                        makeShutterWaiting();
                        makePreviewSwitch();

                        if (simpleProgressDialog != null && simpleProgressDialog.getDialog() != null) {
                            simpleProgressDialog.dismissAllowingStateLoss();
                        }
                    }

                    @Override
                    public void onError(ThetaCommandResult result) {
                        Log.w(TAG, "GetOptionsAsyncTask:onError:" + result);
                        failedToConnectToast.show();
                        finish();
                    }
                }
        );
        getOptionsAsyncTask.execute();
    }

    /**
     * Sets the mode buttons, album button and settings button together. Over a BLE-only link
     * (Wi-Fi unconnected), the album button is disabled whatever isUsable says.
     */
    private void makeInterfaceUsable(boolean isUsable){
        ImageButton modeCamera = (ImageButton) findViewById(R.id.mode_camera);
        modeCamera.setEnabled(isUsable);
        ImageButton modeVideo = (ImageButton) findViewById(R.id.mode_video);
        modeVideo.setEnabled(isUsable);
        try {
            View btnMoveToAlbum = findViewById(R.id.btn_move_to_album);
            if (thetaService.ConnectionStatusToThetaByWifi() == ConnectOscApiStatus.UNCONNECTED &&
                    thetaService.ConnectionStatusToThetaByBle() == BleConnectStatus.CONNECTED){
                btnMoveToAlbum.setEnabled(false);
            } else {
                btnMoveToAlbum.setEnabled(isUsable);
            }
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException:ConnectionStatusToTheta", e);
        }
        ImageView captureSetting = (ImageView) findViewById(R.id.capture_setting);
        captureSetting.setEnabled(isUsable);
    }

    /**
     * For the model that supports preview switching, the switch icon follows currentPreviewMode
     * and the preview is restarted; for any other model, the switch is hidden and no preview is
     * shown.
     */
    private void makePreviewSwitch(){
        ImageButton previewSwitch = (ImageButton) findViewById(R.id.preview_switch);
        previewSwitch.setEnabled(true);

        if(ThetaController.info != null && "RICOH THETA V".equals(ThetaController.info.getModel())){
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
                default:
                    break;
            }

            switchPreview();
        } else {
            previewSwitch.setVisibility(View.GONE);
            showNoPreview();
        }
    }

    /**
     * Called on each new recording, whether seen through the broadcast or found at resume.
     */
    private void initRecordingStart(){
        recordingStart = true;
        isFirstRecordedTime = true;
    }

    /**
     * Error paths can call this more than once, so the receiver is null-checked and a failed
     * unregister is only logged.
     */
    @Override
    public void finish() {
        super.finish();

        if (changeScreenReceiver != null) {
            changeScreenReceiver.destroy();
        }

        try {
            thetaService.unregisterThetaMovieStateCallback(thetaMovieStateCallback);
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException:unregisterThetaMovieStateCallback:", e);
        }
    }
}
