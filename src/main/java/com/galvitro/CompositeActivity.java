/*
 * Runs the composite shooting screen. On resume it sends the saved composite options to the
 * camera, then asks the camera for its state to choose between the capturing and waiting layouts.
 * The shutter button switches between the START_COMPOSITE and STOP_COMPOSITE listeners. Starting a
 * capture first reads the camera's remaining picture count and compares it with the number of
 * images the settings need; if too few remain, CompositeNoStorageErrorDialog asks the user, and
 * otherwise capture starts. The endCompositeToastIsNeeded flag, simpleProgressDialog and
 * currentCaptureStatus carry state between these asynchronous callbacks, and the volume keys also
 * use currentCaptureStatus to start or stop capture.
 */
package com.galvitro;

import static com.galvitro.ThetaBaseActivity.captureStatusMismatchToast;
import static com.galvitro.ThetaBaseActivity.deviceBusyToast;
import static com.galvitro.ThetaBaseActivity.failCameraStoreFull;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.galvitro.camera.settingvalue.AppBatteryStatus;
import com.galvitro.camera.settingvalue.AppExposureProgram;
import com.galvitro.connectiontask.GetOptionsAsyncTask;
import com.galvitro.connectiontask.GetStateAsyncTask;
import com.galvitro.connectiontask.SetOptionsAsyncTask;
import com.galvitro.connectiontask.StartCaptureTask;
import com.galvitro.connectiontask.StartCompositeCaptureTask;
import com.galvitro.connectiontask.StopCaptureTask;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.State;
import com.galvitro.receiver.ChangeCapturingScreenReceiver;
import com.galvitro.util.PrefSettingOptionsUtil;
import com.galvitro.util.SettingOptionsUtil;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.ThetaDialogFragment;
import com.galvitro.view.shooting.CaptureMethodView;
import com.galvitro.view.shooting.CaptureParameterView;
import com.galvitro.view.shooting.CaptureProgressView;
import com.galvitro.view.shooting.ShootingModeStatus;
import com.galvitro.view.shooting.parts.CaptureSettingViewContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CompositeActivity extends ShootingBaseActivity {

    /**
     * Log tag, used when the state request fails.
     */
    private String TAG = CompositeActivity.class.getSimpleName();

    /**
     * Static, so every instance of this activity shares one toast. makeToast replaces it in each
     * onCreate, and changeToWaitingScreen shows it.
     */
    private static Toast endCompositeToast;

    /**
     * Set when a capture is requested by the shutter or a volume key. Cleared once the toast has
     * been shown, or on a capture error or a cancelled storage dialog, so the end toast appears
     * only when the waiting layout returns after a capture this screen asked for.
     */
    private boolean endCompositeToastIsNeeded = false;

    /**
     * Progress dialog shown while a stop request is pending. It is null until the first stop, and
     * changeToWaitingScreen or a stop error dismisses it.
     */
    private SimpleProgressDialogFragment simpleProgressDialog = null;

    //======================================================================
    // overrides
    //======================================================================

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so it already exists if the base class looks up
        // views during its onCreate.
        setContentView(R.layout.activity_shooting);
        super.onCreate(savedInstanceState);

        changeStillCaptureMode(this);

        // Make end composite toast.
        makeToast();

        makeFilterOff();

        // Set up the capture button.
        setShutterButton(R.drawable.selector_shutter_button, START_COMPOSITE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // The options are rebuilt from preferences on every resume, so settings changed on other
        // screens reach the camera.
        final Options currentOptions = getShootingMethodParameter();
        // On success the parameter view is drawn from the options the task returns. On error it is
        // drawn from the locally built options, so the view is filled in either way.
        new SetOptionsAsyncTask(getApplicationContext(), currentOptions
                , new SetOptionsAsyncTask.CallBackTask() {
            @Override
            public void onComplete(final Options options) {
                changeParameterViewFromShootMode(options, false);
            }

            @Override
            public void onError(final ThetaCommandResult result) {
                changeParameterViewFromShootMode(currentOptions, false);
                // A disconnected camera closes the screen. A busy device is taken to mean a
                // capture is already running, so the capturing layout is shown.
                if (result == ThetaCommandResult.FAIL_CAMERA_DISCONNECTED) {
                    failedToConnectToast.show();
                    finish();
                } else if (result == ThetaCommandResult.FAIL_DEVICE_BUSY) {
                    changeToShootingScreen();
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Starts at the same time as the set-options task rather than after it, so the two
        // callbacks can arrive in either order.
        changeViewByCaptureProgress();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void changeViewByCaptureProgress() {
        // A captureStatus of "shooting" means a composite capture is running: preview stops and
        // the capturing layout is shown. Any other value, including null, shows the waiting layout
        // and turns preview back on.
        new GetStateAsyncTask(getApplicationContext()
                , new GetStateAsyncTask.CallBackTask() {
            @Override
            public void onComplete(final State result) {
                // The info panel is redrawn with this state's battery values before the layout is
                // chosen.
                setCaptureMethodView(result);

                final String captureStatus = result.getCaptureStatus();
                if (captureStatus != null && captureStatus.equals("shooting")) {
                    stopPreview();
                    changeToShootingScreen();
                } else {
                    // Passes the pending flag, so coming back to waiting after a capture this
                    // screen started shows the end toast once.
                    changeToWaitingScreen(endCompositeToastIsNeeded);
                    switchPreview();
                }
            }

            @Override
            public void onError(final ThetaCommandResult result) {
                Log.w(TAG, "GetStateAsyncTask:onError:" + result);
                if (result == ThetaCommandResult.FAIL_STORE_FULL) {
                    failCameraStoreFull.show();
                } else if (result == ThetaCommandResult.FAIL_DEVICE_BUSY) {
                    deviceBusyToast.show();
                } else {
                    failedToConnectToast.show();
                }
                // Every error path shows its toast and then closes the screen.
                finish();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Options getShootingMethodParameter() {
        // Loads the saved options and adjusts them for the connected model.
        final SharedPreferences pref = getSharedPreferences(
                "RICOH_THETA", Context.MODE_PRIVATE);
        final Options prefOptions = PrefSettingOptionsUtil.loadShootingOptions(pref);

        final Options options = SettingOptionsUtil.adjustSetOptions(prefOptions,
                info.getModel());

        // Copies both composite values again from the saved options, so the returned object
        // carries them whatever adjustSetOptions kept.
        options.setCompositeShootingOutputInterval(
                prefOptions.getCompositeShootingOutputInterval());
        options.setCompositeShootingTime(prefOptions.getCompositeShootingTime());
        return options;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void setCaptureMethodView(final State state) {
        // All rows are removed and added again on each call, so repeated calls from state requests
        // and battery updates do not pile up rows.
        final CaptureMethodView captureMethodView = (CaptureMethodView) findViewById(
                R.id.capture_method_view);
        captureMethodView.removeAllParamneterViews();
        final String batteryState = state.getBatteryState();
        final float batteryLevel = state.getBatteryLevel();
        // The battery icon is chosen from the charge state together with the level.
        final AppBatteryStatus batteryStatus = AppBatteryStatus.get(batteryState, batteryLevel);
        final int batteryStatusImageId = batteryStatus.getImageWhiteResourceId();

        // The composite values are read from preferences, not from the State, so a State that
        // holds only battery values still shows them.
        final Options compositeParameters = getShootingMethodParameter();
        final int compositeShootingTime = compositeParameters.getCompositeShootingTime();
        final int compositeShootingOutputInterval = compositeParameters
                .getCompositeShootingOutputInterval();
        final String compositeShootingTimeString = convertTimeFromSecondToString(
                compositeShootingTime);
        String compositeShootingOutputIntervalString;

        // An interval of 0 means off. Any other value in seconds is shown in whole minutes,
        // rounded down: 300 shows 5 and 90 shows 1.
        if (compositeShootingOutputInterval == 0) {
            compositeShootingOutputIntervalString = getString(R.string.text_choice_off);
        } else {
            compositeShootingOutputIntervalString = String.valueOf(
                    TimeUnit.SECONDS.toMinutes(compositeShootingOutputInterval)) +
                    getString(R.string.timelapse_interval_minutes_unit);
        }

        // Rows are added in this order: shooting time, output interval, battery.
        captureMethodView.addParameterView(R.string.composite_shooting_time_title,
                compositeShootingTimeString);
        captureMethodView.addParameterView(R.string.composite_shooting_output_interval_title,
                compositeShootingOutputIntervalString);

        captureMethodView
                .addParameterView(R.string.camera_battery_remaining_capacity, batteryStatusImageId);
        captureMethodView.setCaptureMethodTitle(R.string.capture_method_composite);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void callbackBatteryState(final String batteryState, final float batteryLevel) {
        // The panel rebuild is posted to the UI thread. The new State holds only the battery
        // fields, which are the only State values setCaptureMethodView reads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final State state = new State();
                state.setBatteryState(batteryState);
                state.setBatteryLevel(batteryLevel);
                setCaptureMethodView(state);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void changeToShootingScreen() {
        // onKeyDown checks this status to decide whether a volume key stops or starts capture.
        currentCaptureStatus = CaptureStatusValue.CAPTURING;

        showNoPreview();

        final CaptureProgressView captureProgressView = (CaptureProgressView) findViewById(
                R.id.capture_progress_view);
        captureProgressView.setVisibility(View.VISIBLE);
        // The progress view is shown but disabled during capture.
        captureProgressView.setEnabled(false);
        captureProgressView.setOutline(R.string.capturing_composite_view_title);

        setIconEnabled(false);

        // The shutter now stops capture. changeToWaitingScreen sets it back to START_COMPOSITE.
        setShutterButton(R.drawable.selector_recording_btn, STOP_COMPOSITE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void changeToWaitingScreen(final boolean toastIsNeeded) {
        // Switches onKeyDown back to starting capture.
        currentCaptureStatus = CaptureStatusValue.WAITING;

        ((CaptureProgressView) findViewById(R.id.capture_progress_view)).setVisibility(View.GONE);

        setIconEnabled(true);

        // The flag is cleared right after the toast is shown, so the toast appears once per
        // capture.
        if (toastIsNeeded) {
            endCompositeToast.show();
            endCompositeToastIsNeeded = false;
        }

        final ImageView previewSwitch = (ImageView) findViewById(R.id.preview_switch);
        // Restores the preview switch icon for the current preview mode. Any other mode leaves the
        // icon unchanged.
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

        // Set up the capture button.
        setShutterButton(R.drawable.selector_shutter_button, START_COMPOSITE);

        // Closes the progress dialog opened by STOP_COMPOSITE. The getDialog check skips a
        // fragment that shows no dialog. Dismissing with state loss allowed works even after the
        // activity state has been saved.
        if (simpleProgressDialog != null && simpleProgressDialog.getDialog() != null) {
            simpleProgressDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void changeParameterViewFromShootMode(final Options currentOptions,
                                                    final boolean isShowToast) {
        // Builds the setting controls for the exposure program. AUTO shows EV and a no-filter
        // control. Shutter priority shows shutter speed, white balance and EV. ISO priority shows
        // ISO, white balance and EV. Full manual shows shutter speed, ISO and white balance, with
        // no EV.
        final CaptureParameterView captureParameterView = (CaptureParameterView) findViewById(
                R.id.capture_parameter);
        final List<CaptureSettingViewContainer> containerList = new ArrayList<>();

        final int exposureProgram = currentOptions.getExposureProgram();
        currentExposureProgram = AppExposureProgram.getFromValue(exposureProgram);
        switch (currentExposureProgram) {
            case AUTO:
                final CaptureSettingViewContainer evSettingContainer2 =
                        makeEvSettingContainer(currentOptions);
                final CaptureSettingViewContainer filterSettingContainer =
                        makeNoFilterOptionSettingContainer();

                containerList.add(evSettingContainer2);
                containerList.add(filterSettingContainer);
                captureParameterView.setUseCaptureSettingContainer(containerList);
                break;
            case PRIORITY_SHUTTER: {
                final CaptureSettingViewContainer shutterSpeedSettingContainer =
                        makeShutterSpeedSettingContainer(currentOptions);
                final CaptureSettingViewContainer whiteBalanceSettingContainer =
                        makeWhiteBalanceSettingContainer(currentOptions);
                final CaptureSettingViewContainer evSettingContainer =
                        makeEvSettingContainer(currentOptions);

                containerList.add(shutterSpeedSettingContainer);
                containerList.add(whiteBalanceSettingContainer);
                containerList.add(evSettingContainer);
                captureParameterView.setUseCaptureSettingContainer(containerList);
                break;
            }
            case PRIORITY_ISO: {
                final CaptureSettingViewContainer isoSettingContainer =
                        makeIsoSettingContainer(currentOptions);
                final CaptureSettingViewContainer whiteBalanceSettingContainer =
                        makeWhiteBalanceSettingContainer(currentOptions);
                final CaptureSettingViewContainer evSettingContainer =
                        makeEvSettingContainer(currentOptions);

                containerList.add(isoSettingContainer);
                containerList.add(whiteBalanceSettingContainer);
                containerList.add(evSettingContainer);
                captureParameterView.setUseCaptureSettingContainer(containerList);
                break;
            }
            case FULL_MANUAL: {
                final CaptureSettingViewContainer shutterSpeedSettingContainer =
                        makeShutterSpeedSettingContainer(currentOptions);
                final CaptureSettingViewContainer isoSettingContainer =
                        makeIsoSettingContainer(currentOptions);
                final CaptureSettingViewContainer whiteBalanceSettingContainer =
                        makeWhiteBalanceSettingContainer(currentOptions);

                containerList.add(shutterSpeedSettingContainer);
                containerList.add(isoSettingContainer);
                containerList.add(whiteBalanceSettingContainer);
                captureParameterView.setUseCaptureSettingContainer(containerList);
                break;
            }
            // Any other program leaves the parameter view as it was, but the mode button below is
            // still updated.
            default:
                break;
        }
        final ImageButton btnChangeShootMode = (ImageButton) findViewById(R.id.btn_shoot_mode);
        // The mode button icon follows the current exposure program.
        btnChangeShootMode.setImageResource(currentExposureProgram.getResourceId());
    }

    //======================================================================
    // privates
    //======================================================================

    /**
     * View.OnClickListener to start composite.
     */
    private final View.OnClickListener START_COMPOSITE = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Disables the pressed button so repeated taps cannot start a second check while the
            // storage check runs.
            view.setEnabled(false);

            final CaptureParameterView captureParameterView = (CaptureParameterView) findViewById(
                    R.id.capture_parameter);
            captureParameterView.closeSelectorArea();

            // Set before the asynchronous check. errorCapture and the dialog's cancel button clear
            // it again.
            endCompositeToastIsNeeded = true;
            final SharedPreferences pref = getSharedPreferences("RICOH_THETA",
                    Context.MODE_PRIVATE);
            final Options prefOptions = PrefSettingOptionsUtil.loadShootingOptions(pref);
            // Asks the camera only for the remaining picture count.
            new GetOptionsAsyncTask(getApplicationContext(), new OptionNames().remainingPictures()
                    , new GetOptionsAsyncTask.CallBackTask() {
                @Override
                public void onComplete(final Options result) {
                    // Stores the new count in preferences before comparing.
                    prefOptions.setRemainingPictures(result.getRemainingPictures());
                    PrefSettingOptionsUtil.updateShootingOptions(pref, prefOptions, info.getModel());

                    final Integer storageRemaining = prefOptions.getRemainingPictures();

                    // Here interval holds the total shooting time and intervalNum the output
                    // interval. The images needed are time divided by interval, using integer
                    // division: 3600 and 600 give 6. When the output interval is 0 (off), one
                    // image is needed.
                    final Integer interval = prefOptions.getCompositeShootingTime();
                    final Integer intervalNum = prefOptions.getCompositeShootingOutputInterval();
                    Integer necessaryStorageRemaining = 1;
                    if (intervalNum != 0) {
                        necessaryStorageRemaining = interval / intervalNum;
                    }

                    // Capture starts only when the images needed do not exceed those remaining.
                    // For example, 6 needed with 4 left shows the dialog instead.
                    if (necessaryStorageRemaining > storageRemaining) {
                        showNoEnoughFreeSpaceForCompositeDialog(storageRemaining,
                                necessaryStorageRemaining);
                    } else {
                        startCapture();
                    }
                }

                @Override
                public void onError(final ThetaCommandResult result) {
                    errorCapture(result);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * View.OnClickListener to stop composite.
     */
    private final View.OnClickListener STOP_COMPOSITE = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Disables the button so a second tap cannot send another stop request.
            view.setEnabled(false);

            // Kept in a field so changeToWaitingScreen or a stop error can dismiss it later.
            simpleProgressDialog = new SimpleProgressDialogFragment();
            simpleProgressDialog.show(getFragmentManager(), "SimpleProgressDialog");

            stopCapture();
        }
    };

    /**
     * Error at capture.
     */
    private void errorCapture(final ThetaCommandResult result) {
        // Cleared first, so the waiting layouts shown below never show the end toast.
        endCompositeToastIsNeeded = false;
        if (result == ThetaCommandResult.FAIL_CAMERA_DISCONNECTED) {
            failedToConnectToast.show();
            finish();
        } else if (result == ThetaCommandResult.FAIL_MODE_MISMATCH) {
            // A mode mismatch shows a toast and broadcasts a video-standby status instead of
            // changing this screen's layout.
            captureStatusMismatchToast.show();
            ChangeCapturingScreenReceiver.sendBroadcast(getApplicationContext(),
                    ShootingModeStatus.VIDEO_STANDBY);
        } else if (result == ThetaCommandResult.FAIL_DEVICE_BUSY) {
            deviceBusyToast.show();
            changeToWaitingScreen(endCompositeToastIsNeeded);

        } else {
            changeToWaitingScreen(endCompositeToastIsNeeded);
        }
    }

    /**
     * Start capture.
     */
    private void startCapture() {
        // Called by START_COMPOSITE after the storage check, by the dialog's continue button, and
        // by the volume keys, which skip the storage check.
        new StartCompositeCaptureTask(getApplicationContext(),
                new StartCaptureTask.ResultCallback() {
                    @Override
                    public void onComplete() {
                        // Shows the capturing layout, then stops preview.
                        changeToShootingScreen();
                        stopPreview();
                    }

                    @Override
                    public void onError(final ThetaCommandResult result) {
                        errorCapture(result);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stop capture.
     */
    private void stopCapture() {
        new StopCaptureTask(getApplicationContext(), new StopCaptureTask.CallBackTask() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(final ThetaCommandResult result) {
                // A service-unavailable result shows the busy toast. That case and every other
                // error except disconnection then close the progress dialog and go back to the
                // capturing layout, treating capture as still running.
                if (result == ThetaCommandResult.FAIL_SERVICE_UNAVAILABLE) {
                    deviceBusyToast.show();
                } else if (result == ThetaCommandResult.FAIL_CAMERA_DISCONNECTED) {
                    // Display 'Failed to connect.' toast when
                    // result is FAIL_CAMERA_DISCONNECTED.
                    failedToConnectToast.show();
                    // Returns early so the progress dialog is left alone while the screen closes.
                    finish();
                    return;
                }
                if (simpleProgressDialog != null && simpleProgressDialog.getDialog() != null) {
                    simpleProgressDialog.dismissAllowingStateLoss();
                }
                changeToShootingScreen();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Show the dialog telling "not enough free space".
     *
     * @param storageRemaining          Remaining number of photos that can be photographed in theta
     * @param necessaryStorageRemaining Remaining number of sheets required for panoramas to be
     *                                  synthesized
     */
    protected void showNoEnoughFreeSpaceForCompositeDialog(final int storageRemaining,
                                                           final int necessaryStorageRemaining) {
        // The two counts are passed through initDialog before the dialog is shown.
        final CompositeNoStorageErrorDialog alertDialog = new CompositeNoStorageErrorDialog();
        alertDialog.initDialog(storageRemaining, necessaryStorageRemaining);
        alertDialog.show(getFragmentManager(), "NoEnoughFreeSpaceForCompositeDialog");
    }

    /**
     * Dialog shown when there is not enough free space for composite shooting.
     */
    public static class CompositeNoStorageErrorDialog extends ThetaDialogFragment {
        /**
         * Keys for the two counts in the fragment arguments.
         */
        private static final String STORAGE_REMAINING = "storageRemaining";
        private static final String NECESSARY_STORAGE_REMAINING = "necessaryStorageRemaining";

        /**
         * Init Dialog.
         *
         * @param storageRemaining          storageRemaining
         * @param necessaryStorageRemaining necessaryStorageRemaining
         */
        public void initDialog(final int storageRemaining, final int necessaryStorageRemaining) {
            // The counts are kept as fragment arguments rather than fields, so they survive when
            // the fragment is re-created.
            final Bundle args = new Bundle();
            args.putInt(STORAGE_REMAINING, storageRemaining);
            args.putInt(NECESSARY_STORAGE_REMAINING, necessaryStorageRemaining);
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final int storageRemaining = getArguments().getInt(STORAGE_REMAINING);
            final int necessaryStorageRemaining = getArguments()
                    .getInt(NECESSARY_STORAGE_REMAINING);
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
            // The message receives the images needed first and the images remaining second.
            builder.setMessage(
                    getString(R.string.text_fail_to_start_composite_size_over,
                            String.valueOf(necessaryStorageRemaining),
                            String.valueOf(storageRemaining)));
            // Together with the two settings below, this blocks closing by back or by touching
            // outside, so the user must pick one of the two buttons.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.continue_composite_size_over,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Continue starts capture despite the shortage. The end-toast flag set
                            // by START_COMPOSITE stays set.
                            final CompositeActivity compositeActivity
                                    = (CompositeActivity) getActivity();
                            compositeActivity.startCapture();
                        }
                    }
            );
            builder.setNegativeButton(
                    android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            final CompositeActivity compositeActivity
                                    = (CompositeActivity) getActivity();
                            // Cancel clears the flag and restores the waiting layout and the
                            // START_COMPOSITE listener without showing the toast.
                            compositeActivity.endCompositeToastIsNeeded = false;
                            compositeActivity.changeToWaitingScreen(false);
                        }
                    }
            );

            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            setCancelable(false);
            return dialog;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Both volume keys toggle capture based on currentCaptureStatus. When waiting they start
        // at once, with no storage check. When capturing they stop with no progress dialog.
        // Returning true marks the key as handled.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (currentCaptureStatus == CaptureStatusValue.WAITING) {
                    // Set so that returning to waiting after this capture shows the end toast.
                    endCompositeToastIsNeeded = true;
                    startCapture();
                } else {
                    stopCapture();
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @SuppressLint("ShowToast")
    protected void makeToast() {
        // Uses the application context, so the static toast does not keep this activity alive. It
        // is created in onCreate, so it exists before any call to show.
        endCompositeToast = Toast.makeText(getApplicationContext(),
                R.string.composite_end, Toast.LENGTH_SHORT);
    }
}
