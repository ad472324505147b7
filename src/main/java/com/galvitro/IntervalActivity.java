/*
 * Runs interval (timelapse) still shooting from the shared shooting layout. The shutter button or
 * a volume key starts or stops capture through background tasks on the thread-pool executor, and
 * their callbacks switch the screen between a waiting layout and a capturing layout. The field
 * currentCaptureStatus is set only by changeToShootingScreen and changeToWaitingScreen, and
 * onKeyDown reads it to choose start or stop. endIntervalToastIsNeeded is raised when a start is
 * requested and cleared once the end toast shows or the start fails. On resume, saved preference
 * options are sent to the camera and the camera state is read to pick a layout. A service
 * callback, registered in onResume and removed in onPause, rewrites the remaining-shot text.
 */
package com.galvitro;

import static com.galvitro.ThetaBaseActivity.captureStatusMismatchToast;
import static com.galvitro.ThetaBaseActivity.deviceBusyToast;
import static com.galvitro.ThetaBaseActivity.failCameraStoreFull;
import static com.galvitro.ThetaBaseActivity.failStoreFullCameraToast;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.galvitro.camera.settingvalue.AppBatteryStatus;
import com.galvitro.camera.settingvalue.AppExposureProgram;
import com.galvitro.camera.settingvalue.AppShutterSpeed;
import com.galvitro.connectiontask.GetStateAsyncTask;
import com.galvitro.connectiontask.SetOptionsAsyncTask;
import com.galvitro.connectiontask.StartCaptureTask;
import com.galvitro.connectiontask.StartIntervalCaptureTask;
import com.galvitro.connectiontask.StopCaptureTask;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.lib.ble.BleConnector;
import com.galvitro.lib.event.ShootingStateListener;
import com.galvitro.lib.http.entity.CameraState;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.State;
import com.galvitro.receiver.ChangeCapturingScreenReceiver;
import com.galvitro.util.PrefSettingOptionsUtil;
import com.galvitro.util.SettingOptionsUtil;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.shooting.CaptureMethodView;
import com.galvitro.view.shooting.CaptureParameterView;
import com.galvitro.view.shooting.CaptureProgressView;
import com.galvitro.view.shooting.ShootingModeStatus;
import com.galvitro.view.shooting.container.ParameterContainer;
import com.galvitro.view.shooting.listener.OnStoppedListPositionListener;
import com.galvitro.view.shooting.parts.CaptureSettingViewContainer;
import com.galvitro.view.shooting.parts.ScrollTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for interval shooting.
 */
public class IntervalActivity extends ShootingBaseActivity {
    // Log Tag
    private String TAG = IntervalActivity.class.getSimpleName();

    // Toast to notify shooting end
    private static Toast endIntervalToast;

    // Flag for displaying toast
    private boolean endIntervalToastIsNeeded = false;
    // Progress dialog at timelapse finish
    private SimpleProgressDialogFragment simpleProgressDialog = null;

    /**
     * Rows added to the capture method view in onCreate. setCaptureMethodView, the two update
     * helpers and callbackBatteryState write into them, so they must be set before any of those
     * run.
     */
    private ParameterContainer captureIntervalContainer;
    private ParameterContainer captureNumberContainer;
    private ParameterContainer batteryCapacityContainer;

    /**
     * Start shooting when shutter button is pressed (when in standby state)
     */
    private final View.OnClickListener START_INTERVAL = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Avoid double click
            v.setEnabled(false);

            CaptureParameterView captureParameterView = (CaptureParameterView) findViewById(R.id.capture_parameter);
            captureParameterView.closeSelectorArea();
            // Raised before the request so that a later return to the waiting layout shows the end
            // toast once, for example through changeViewByCaptureProgress after the camera stops
            // shooting. The start task's onError lowers it again.
            endIntervalToastIsNeeded = true;
            startCapture();
        }
    };

    /**
     * End shooting when shutter button is pressed (when in shooting state)
     */
    private final View.OnClickListener STOP_INTERVAL = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Avoid double click
            v.setEnabled(false);

            // Display Progress dialog
            simpleProgressDialog = new SimpleProgressDialogFragment();
            // The dialog stays up until the stop error handler or changeToWaitingScreen dismisses
            // it. The stop task's success callback leaves it alone.
            simpleProgressDialog.show(getFragmentManager(), "SimpleProgressDialog");
            stopCapture();
        }
    };

    /**
     * Start shooting
     */
    private void startCapture() {
        // On success the capturing layout is shown first, then the preview is stopped. Each error
        // maps to its own toast and screen.
        StartCaptureTask task = new StartIntervalCaptureTask(
                getApplicationContext(),
                new StartCaptureTask.ResultCallback() {

                    @Override
                    public void onComplete() {
                        // Screen change when shooting starts
                        changeToShootingScreen();
                        // Stop Preview
                        stopPreview();
                    }

                    @Override
                    public void onError(ThetaCommandResult result) {
                        // Cleared before any branch runs, so every branch below that calls
                        // changeToWaitingScreen passes false and shows no end toast for a capture
                        // that never began.
                        endIntervalToastIsNeeded = false;
                        // Only a lost connection closes the activity; every other result keeps it
                        // open.
                        if (result == ThetaCommandResult.FAIL_CAMERA_DISCONNECTED) {
                            failedToConnectToast.show();
                            finish();
                        } else if (result == ThetaCommandResult.FAIL_MODE_MISMATCH) {
                            captureStatusMismatchToast.show();
                            // On a mode mismatch this callback does not switch the layout itself.
                            // It sends a broadcast carrying the video-standby status.
                            ChangeCapturingScreenReceiver.sendBroadcast(getApplicationContext(),
                                    ShootingModeStatus.VIDEO_STANDBY);
                        } else if (result == ThetaCommandResult.FAIL_STORE_FULL) {
                            failStoreFullCameraToast.show();
                            changeToWaitingScreen(endIntervalToastIsNeeded);
                        } else if (result == ThetaCommandResult.FAIL_DEVICE_BUSY) {
                            deviceBusyToast.show();
                            changeToWaitingScreen(endIntervalToastIsNeeded);
                        } else {
                            changeToWaitingScreen(endIntervalToastIsNeeded);
                        }
                    }
                });
        // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run in parallel with the
        // other AsyncTasks, instead of queuing on AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Finish shooting
     */
    private void stopCapture() {
        StopCaptureTask task = new StopCaptureTask(getApplicationContext(),
                new StopCaptureTask.CallBackTask() {

                    // Nothing is done on success, so the capturing layout and the progress dialog
                    // are left as they are.
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(ThetaCommandResult result) {
                        // A service-unavailable result shows the busy toast and then continues to
                        // the dismiss and restore steps below. A lost connection skips those steps
                        // because the activity is finishing.
                        if (result == ThetaCommandResult.FAIL_SERVICE_UNAVAILABLE) {
                            deviceBusyToast.show();
                        } else if (result == ThetaCommandResult.FAIL_CAMERA_DISCONNECTED) {
                            failedToConnectToast.show();
                            // A lost connection closes the activity.
                            finish();
                            return;
                        }
                        // Dismisses only when the fragment exists and its dialog has been created.
                        // dismissAllowingStateLoss avoids the exception a normal dismiss throws
                        // after the activity state has been saved.
                        if (simpleProgressDialog != null && simpleProgressDialog.getDialog() != null) {
                            simpleProgressDialog.dismissAllowingStateLoss();
                        }
                        // Any result other than a lost connection restores the capturing layout
                        // and the stop button, so the user can try to stop again.
                        changeToShootingScreen();
                    }
                });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Initialize Toast to notify shooting finish
     */
    @SuppressLint("ShowToast")
    protected void makeToast() {
        // Set toast notifying shooting end
        endIntervalToast = Toast.makeText(getApplicationContext(), R.string.timelapse_end,
                Toast.LENGTH_SHORT);
    }

    /**
     * Perform shooting start/end when a volume key is pressed
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        // Either volume key toggles capture. In the waiting state it starts with the end toast
        // armed; otherwise it stops without showing the progress dialog. Returning true consumes
        // the key, so the system does not change the volume.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (currentCaptureStatus == CaptureStatusValue.WAITING) {
                endIntervalToastIsNeeded = true;
                startCapture();
            } else {
                stopCapture();
            }
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set display resource before onCreate procedure
        setContentView(R.layout.activity_shooting);
        super.onCreate(savedInstanceState);

        // Switch photography mode to still image mode
        changeStillCaptureMode(this);

        // Make toast
        makeToast();

        // Set whether to make filter option off
        makeFilterOff();

        // Set shutter button's design and process occurring when pressed
        setShutterButton(R.drawable.selector_shutter_button, START_INTERVAL);

        // Setup timelapse information view
        CaptureMethodView captureMethodView = (CaptureMethodView) findViewById(R.id
                .capture_method_view);
        captureIntervalContainer = captureMethodView.addTextParameterView(getApplicationContext(),
                R.string.timelapse_interval);
        captureNumberContainer = captureMethodView.addTextParameterView(getApplicationContext(),
                R.string.timelapse_number);
        batteryCapacityContainer = captureMethodView.addImageParameterView(getApplicationContext(),
                R.string.camera_battery_remaining_capacity);
        captureMethodView.setCaptureMethodTitle(R.string.timelapse_switch_name);

        // The BLE connector calls this listener to have the service fetch captured pictures. A
        // RemoteException from the service is only logged.
        BleConnector.setShootingStateListener(new ShootingStateListener() {
            @Override
            public void getCapturedPictures() {
                try {
                    thetaService.getCapturedPicture();
                } catch (RemoteException e) {
                    Log.d(TAG, "RemoteException:getCapturedPictures:", e);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reflect all values of the GUI at the time of resume
        final Options currentOptions = getShootingMethodParameter();
        // Saved options are sent to the camera on every resume. On success the parameter views are
        // rebuilt from the options the camera returned; on error they are rebuilt from the options
        // that were sent.
        SetOptionsAsyncTask task = new SetOptionsAsyncTask(getApplicationContext(),
                currentOptions, new SetOptionsAsyncTask.CallBackTask() {

                    @Override
                    public void onComplete(Options options) {
                        // GUI's update
                        changeParameterViewFromShootMode(options, false);
                    }

                    @Override
                    public void onError(ThetaCommandResult result) {
                        changeParameterViewFromShootMode(currentOptions, false);
                        // A lost connection closes the activity and a busy camera switches to the
                        // capturing layout. Any other error only leaves the redrawn parameter
                        // views.
                        if (result == ThetaCommandResult.FAIL_CAMERA_DISCONNECTED) {
                            failedToConnectToast.show();
                            finish();
                        } else if (result == ThetaCommandResult.FAIL_DEVICE_BUSY) {
                            changeToShootingScreen();
                        }
                    }
                });
        // Runs in parallel with the state query started just below, so their callbacks may arrive
        // in either order.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Update UI when waiting/shooting
        changeViewByCaptureProgress();

        try {
            // Registered here and unregistered in onPause, so remaining-count updates reach this
            // activity only while it is in the foreground.
            thetaService.registerThetaServiceCallback(THETA_SERVICE_CALLBACK);
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException:registerThetaServiceCallback:", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            thetaService.unregisterThetaServiceCallback(THETA_SERVICE_CALLBACK);
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException:unregisterThetaServiceCallback:", e);
        }
    }

    /**
     * Change GUI from shooting/standby
     */
    @Override
    void changeViewByCaptureProgress() {
        GetStateAsyncTask task = new GetStateAsyncTask(getApplicationContext(),
                new GetStateAsyncTask.CallBackTask() {

                    @Override
                    public void onComplete(State result) {

                        // Reflect display of timelapse information view
                        setCaptureMethodView(result);

                        // This local string shadows the currentCaptureStatus field of the same
                        // name. The field is updated inside the two screen-change methods called
                        // below.
                        String currentCaptureStatus = result.getCaptureStatus();
                        // Only the exact status "shooting" counts as capturing. A null or any
                        // other status leads to the waiting layout with the preview switched back
                        // on. If a start had raised the end-toast flag, the end toast shows here.
                        if (currentCaptureStatus != null
                                && currentCaptureStatus.equals("shooting")) {
                            // Preview stop
                            stopPreview();

                            // Change to shooting screen
                            changeToShootingScreen();
                        } else {
                            // Change to standby screen
                            changeToWaitingScreen(endIntervalToastIsNeeded);
                            switchPreview();
                        }
                    }

                    @Override
                    public void onError(ThetaCommandResult result) {
                        Log.w(TAG, "GetStateAsyncTask:onError:" + result);

                        // A full store or a busy camera only shows a toast and leaves the layout
                        // as it is. Any other error closes the activity.
                        if (result == ThetaCommandResult.FAIL_STORE_FULL) {
                            failCameraStoreFull.show();
                        } else if (result == ThetaCommandResult.FAIL_DEVICE_BUSY) {
                            deviceBusyToast.show();
                        } else {
                            failedToConnectToast.show();
                            finish();
                        }
                    }
                });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Acquire setting value from each preference
     * 
     * @return Parameters saved in preference
     */
    @Override
    Options getShootingMethodParameter() {
        // Check saved preference
        SharedPreferences pref = getSharedPreferences("RICOH_THETA", MODE_PRIVATE);
        // Options are loaded from the app's private preferences and passed through
        // adjustSetOptions together with the camera model.
        Options prefOptions = PrefSettingOptionsUtil.loadShootingOptions(pref);
        Options newOptions = SettingOptionsUtil.adjustSetOptions(prefOptions, info.getModel());

        // Carry over the timelapse values saved in preference
        newOptions.setCaptureInterval(prefOptions.getCaptureInterval());
        // The interval and count are copied back from the saved options, so the result carries the
        // saved values whatever adjustSetOptions produced for them.
        newOptions.setCaptureNumber(prefOptions.getCaptureNumber());
        return newOptions;
    }

    @Override
    void setCaptureMethodView(State state) {

        // The interval and count shown come from preferences, not from the state passed in. Only
        // the battery icon uses that state.
        Options intervalParameters = getShootingMethodParameter();

        int captureInterval = intervalParameters.getCaptureInterval();
        int captureNumber = intervalParameters.getCaptureNumber();

        // Update time lapse information and view
        updateCaptureIntervalContainer(captureInterval);
        updateCaptureNumberContainer(captureNumber);

        // Display camera capacity
        String batteryState = state.getBatteryState();
        float batteryLevel = state.getBatteryLevel();
        // The battery icon is chosen from both the state string and the level.
        // callbackBatteryState uses the same lookup for later updates.
        batteryCapacityContainer.setImageValue(
                AppBatteryStatus.get(batteryState,batteryLevel).getImageWhiteResourceId());
    }

    /**
     * Update capture interval
     * 
     * @param captureInterval
     *            Capture interval(sec.)
     */
    private void updateCaptureIntervalContainer(Integer captureInterval) {
        // Formats the interval, given in seconds, with convertTimeFromSecondToString before
        // display.
        String captureIntervalString = convertTimeFromSecondToString(captureInterval);
        captureIntervalContainer.setTextValue(captureIntervalString);
    }

    /**
     * Update shooting number to display
     * 
     * @param timelpaseNumber
     *            Number of shots
     */
    private void updateCaptureNumberContainer(Integer timelpaseNumber) {
        String captureNumberString;
        // Zero means no shot limit and shows the not-selected text. Any other count, for example
        // 10, shows "10" followed by the unit string.
        if (timelpaseNumber == 0) {
            captureNumberString = getString(R.string.not_selected);
        } else {
            captureNumberString = timelpaseNumber
                    + getString(R.string.timelapse_number_unit);
        }

        captureNumberContainer.setTextValue(captureNumberString);
    }

    @Override
    void changeToShootingScreen() {
        // Set first, so a volume key pressed from now on stops capture instead of starting it.
        currentCaptureStatus = CaptureStatusValue.CAPTURING;

        // Image reflection
        showNoPreview();

        // Display as shooting view
        CaptureProgressView captureProgressView = (CaptureProgressView) findViewById(R.id.capture_progress_view);
        // The progress view is shown with the capturing title, and its detail line is later filled
        // by the service callback.
        captureProgressView.setVisibility(View.VISIBLE);
        captureProgressView.setEnabled(false);
        captureProgressView.setOutline(R.string.capturing_timelapse_view_title);

        // Disable various parameter and preview area change
        setIconEnabled(false);

        // Change to Stop button design and add process
        setShutterButton(R.drawable.selector_recording_btn, STOP_INTERVAL);
    }

    @Override
    void changeToWaitingScreen(boolean toastIsNeeded) {
        currentCaptureStatus = CaptureStatusValue.WAITING;

        // Control capture progress view area
        CaptureProgressView captureProgressView = (CaptureProgressView) findViewById(R.id.capture_progress_view);
        // Clears the remaining-count text that the service callback wrote during the run before
        // the view is hidden.
        captureProgressView.clearDetail();
        captureProgressView.setVisibility(View.GONE);

        // Activate various parameter and preview area change
        setIconEnabled(true);

        // Shooting end notification
        if (toastIsNeeded) {
            endIntervalToast.show();
            // Cleared right after showing, so the end toast appears once per requested run.
            endIntervalToastIsNeeded = false;
        }

        // Switch preview button
        ImageView previewSwitch = (ImageView) findViewById(R.id.preview_switch);
        // The preview switch icon follows currentPreviewMode. A mode other than the three listed
        // leaves the icon unchanged.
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

        // Change shutter button design and add process
        setShutterButton(R.drawable.selector_shutter_button, START_INTERVAL);

        // remove progress dialog
        if (simpleProgressDialog != null && simpleProgressDialog.getDialog() != null) {
            // Dismisses the stop dialog opened by STOP_INTERVAL, whichever path reaches the
            // waiting layout.
            simpleProgressDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    void callbackBatteryState(final String batteryState, final float batteryLevel) {
        // The view update is posted to the UI thread, because views may only be changed there and
        // this method does not assume it is called on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                batteryCapacityContainer.setImageValue(
                        AppBatteryStatus.get(batteryState, batteryLevel).getImageWhiteResourceId());
            }
        });
    }

    @Override
    protected void changeParameterViewFromShootMode(Options currentOptions, boolean isShowToast) {
        CaptureParameterView captureParameterView = (CaptureParameterView) findViewById(R.id.capture_parameter);

        // Change the shooting method view for each exposure program mode
        List<CaptureSettingViewContainer> containerList = new ArrayList<CaptureSettingViewContainer>();
        int exposureProgram = currentOptions.getExposureProgram();
        // Stored in the currentExposureProgram field, which also picks the mode icon at the end of
        // this method.
        currentExposureProgram = AppExposureProgram.getFromValue(exposureProgram);
        // Each exposure program gets its own rows. Auto shows EV and filter; shutter priority
        // shows shutter speed, white balance and EV; ISO priority shows ISO, white balance and EV;
        // manual shows shutter speed, ISO and white balance. The default case leaves the parameter
        // view unchanged but still updates the icon.
        switch (currentExposureProgram) {
            case AUTO:
                CaptureSettingViewContainer evSettingContainer = makeEvSettingContainer(currentOptions);
                CaptureSettingViewContainer filterSettingContainer = makeNoFilterOptionSettingContainer();
                containerList.add(evSettingContainer);
                containerList.add(filterSettingContainer);
                captureParameterView.setUseCaptureSettingContainer(containerList);
                break;

            case PRIORITY_SHUTTER:
                // Uses the interval-specific shutter selector, which also raises the saved
                // interval when the chosen speed is too long for it.
                CaptureSettingViewContainer shutterSpeedSettingContainer = makeShutterSpeedSettingContainerForInterval(currentOptions);
                CaptureSettingViewContainer whiteBalanceSettingContainer = makeWhiteBalanceSettingContainer(currentOptions);
                evSettingContainer = makeEvSettingContainer(currentOptions);
                containerList.add(shutterSpeedSettingContainer);
                containerList.add(whiteBalanceSettingContainer);
                containerList.add(evSettingContainer);
                captureParameterView.setUseCaptureSettingContainer(containerList);
                break;

            case PRIORITY_ISO:
                CaptureSettingViewContainer isoSettingContainer = makeIsoSettingContainer(currentOptions);
                whiteBalanceSettingContainer = makeWhiteBalanceSettingContainer(currentOptions);
                evSettingContainer = makeEvSettingContainer(currentOptions);
                containerList.add(isoSettingContainer);
                containerList.add(whiteBalanceSettingContainer);
                containerList.add(evSettingContainer);
                captureParameterView.setUseCaptureSettingContainer(containerList);
                break;

            case FULL_MANUAL:
                shutterSpeedSettingContainer = makeShutterSpeedSettingContainerForInterval(currentOptions);
                isoSettingContainer = makeIsoSettingContainer(currentOptions);
                whiteBalanceSettingContainer = makeWhiteBalanceSettingContainer(currentOptions);
                containerList.add(shutterSpeedSettingContainer);
                containerList.add(isoSettingContainer);
                containerList.add(whiteBalanceSettingContainer);
                captureParameterView.setUseCaptureSettingContainer(containerList);
                break;

            default:
                break;
        }

        // Icon update
        ImageButton btnChangeShootMode = (ImageButton) findViewById(R.id.btn_shoot_mode);
        btnChangeShootMode.setImageResource(currentExposureProgram.getResourceId());
    }

    /**
     * Job which triggers when scrolled(shutter speed specification for priority shutter speed or manual mode)
     * 
     * @return Returns container layout scrolled listener
     */
    private CaptureSettingViewContainer makeShutterSpeedSettingContainerForInterval(Options currentOptions) {
        // Read shutter value
        Double shutterSpeedValue = currentOptions.getShutterSpeed();
        // A missing shutter speed falls back to the default speed, so the lookup below always has
        // a value.
        if (shutterSpeedValue == null) {
            shutterSpeedValue = AppShutterSpeed.DEFAULT_SHUTTER_SPEED.getValue();
        }

        // Get available shutter speed value list
        final List<AppShutterSpeed> shutterSpeedList = AppShutterSpeed.getEnabledList(
                AppExposureProgram.get(currentOptions.getExposureProgram()), info.getModel());

        // Create shutter speed lists that can be displayed
        List<Integer> stringIdList = new ArrayList<>();
        // Label ids are built in the same order as shutterSpeedList, so one scroll position
        // indexes both lists.
        for (AppShutterSpeed value : shutterSpeedList) {
            stringIdList.add(value.getNameStringResourceId());
        }

        // Getting the ordinal number of current shutter speed fits in the list
        AppShutterSpeed appShutterSpeed = AppShutterSpeed.get(shutterSpeedValue);
        // indexOf gives -1 when the current speed is not among the speeds enabled for this program
        // and model, and that value is passed on to the scroll view as it is.
        int initPosition = shutterSpeedList.indexOf(appShutterSpeed);

        return new ScrollTextView(R.string.capture_shutter_speed_title, stringIdList,
                initPosition, new OnStoppedListPositionListener() {

                    @Override
                    public void onStopped(int position) {
                        // Shutter speed value moved to the center when stopped
                        final AppShutterSpeed value = shutterSpeedList.get(position);

                        // Options are rebuilt from the saved preferences and the model, and only
                        // the shutter speed is replaced with the chosen value before sending.
                        Options newOptions = PrefSettingOptionsUtil.createSetOptions(pref, info.getModel());
                        newOptions.setShutterSpeed(value.getValue());
                        SetOptionsAsyncTask task = new SetOptionsAsyncTask(
                                getApplicationContext(),
                                newOptions,
                                new SetOptionsAsyncTask.CallBackTask() {
                                    @Override
                                    public void onComplete(Options options) {
                                        // Adjust shooting intervals
                                        Integer currentCaptureInterval = options.getCaptureInterval();
                                        // The shutter value is rounded up to whole seconds. If the
                                        // interval is not longer than that, it becomes that value
                                        // plus one. For example, a 2.5 s speed gives 3, so an
                                        // interval of 3 becomes 4, while an interval of 5 is kept.
                                        int shutterSpeedTime = (int) Math.ceil(value.getValue());
                                        if (currentCaptureInterval <= shutterSpeedTime) {
                                            currentCaptureInterval = shutterSpeedTime + 1;
                                            options.setCaptureInterval(currentCaptureInterval);
                                        }

                                        // Only the adjusted interval is saved to preferences here;
                                        // it is not sent to the camera by this task.
                                        // getShootingMethodParameter sends it with the next
                                        // options push in onResume.
                                        PrefSettingOptionsUtil.updateShootingOptions(
                                                pref, options, info.getModel());
                                        updateCaptureIntervalContainer(currentCaptureInterval);
                                    }

                                    @Override
                                    public void onError(ThetaCommandResult result) {
                                        // If it cannot be setting, show Toast
                                        switch (result) {
                                            case FAIL_DEVICE_BUSY:
                                                deviceBusyToast.show();
                                                break;
                                            default:
                                                failedToConnectToast.show();
                                                finish();
                                                break;
                                        }
                                    }
                                });
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
    }

    /**
     * Callback from the THETA service that updates the remaining number of shots
     */
    private final ThetaServiceCallback THETA_SERVICE_CALLBACK = new ThetaServiceCallback.Stub() {

        // Kept as a field so the Runnable posted below can read it. The Runnable reads whatever
        // value the field holds when it runs.
        int remainingNumber;

        // This callback and the other empty ones below are accepted but ignored by this activity.
        @Override
        public void onReceivePostviewProgress(int progressLength) throws RemoteException {
        }

        @Override
        public void onReceivePreviewData(byte[] data) throws RemoteException {
        }

        @Override
        public void onReceiveFileUri(String fileUrl) throws RemoteException {
        }

        @Override
        public void onLatestFileUriChange(String newFileUrl) throws RemoteException {
        }

        @Override
        public void onReceiveError(String errorMassage) throws RemoteException {
        }

        @Override
        public void onReceiveBatteryStatus(String battryStatus, float battryLevel)
                throws RemoteException {
        }

        @Override
        public void onReceiveCommunicationTime(long communicationTime) throws RemoteException {
        }

        @Override
        public void onReceiveCapturedPictureNum(int capturedPictureNum) throws RemoteException {

            // The planned count is read from saved preferences here, not from the camera.
            SharedPreferences pref = getSharedPreferences("RICOH_THETA", MODE_PRIVATE);
            Options prefOptions = PrefSettingOptionsUtil.loadShootingOptions(pref);
            int captureNumber = prefOptions.getCaptureNumber();

            // In case that the number of shooting is unlimited, this process is not executed
            if(captureNumber == 0)
                return;
            
            // Set the number to be photographed
            if (capturedPictureNum == 0) {
                // A count of 0 is displayed as the full planned number remaining.
                remainingNumber = captureNumber;
            } else {
                // For example, a plan of 20 shots with 5 captured shows 15 remaining.
                remainingNumber = captureNumber - capturedPictureNum;
            }

            // Service callbacks arrive on a binder thread, so the text update is posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String progress = getResources().getString(R.string.remaining_number_is,
                            remainingNumber);
                    CaptureProgressView captureProgressView = (CaptureProgressView) findViewById(R.id.capture_progress_view);
                    captureProgressView.setDetail(String.valueOf(progress));
                }
            });

        }

        @Override
        public void onChangeState(CameraState cameraState) throws RemoteException {
            // Only acts while the camera reports "shooting". Comparing from the constant side also
            // handles a null status.
            if ("shooting".equals(cameraState.getState().getCaptureStatus())) {
                // Here the planned count comes from the camera's own options, unlike
                // onReceiveCapturedPictureNum, which reads preferences.
                int captureNumber = cameraState.getOptions().getCaptureNumber();

                // In case that the number of shooting is unlimited, this process is not executed
                if(captureNumber == 0)
                    return;

                Integer capturedPictures = cameraState.getState().getCapturedPictures();
                // No update is made when the camera gives no captured count.
                if(capturedPictures == null)
                    return;
                // A final local is captured by the Runnable, so this path does not share the
                // stub's remainingNumber field.
                final int remainingNumber = captureNumber - capturedPictures;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String progress = getResources().getString(R.string.remaining_number_is,
                                remainingNumber);
                        CaptureProgressView captureProgressView = (CaptureProgressView) findViewById(R.id.capture_progress_view);
                        captureProgressView.setDetail(String.valueOf(progress));
                    }
                });
            }
        }
    };
}
