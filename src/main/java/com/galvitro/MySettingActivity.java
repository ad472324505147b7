/*
 * Lets the user load, edit and send the camera's My Setting values. On create it registers
 * handlers that close the screen on Wi-Fi loss, disconnection or preview errors, then starts
 * GetMySettingTask, which reads the stored My Setting, applies it to the camera and, on success,
 * shows a row fragment chosen by exposure program and keeps the result in currentOptions. Changes
 * arrive through onChangeOptions, which enables the send button, redraws the rows and replaces
 * currentOptions. Pressing send runs SendMySettingTask with currentOptions, which writes them only
 * while the camera is in "image" capture mode, then records an analytics event and closes the
 * screen on success.
 */
package com.galvitro;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galvitro.camera.settingvalue.AppExposureCompensation;
import com.galvitro.camera.settingvalue.AppExposureProgram;
import com.galvitro.camera.settingvalue.AppFilterOption;
import com.galvitro.camera.settingvalue.AppIsoSpeed;
import com.galvitro.camera.settingvalue.AppShutterSpeed;
import com.galvitro.camera.settingvalue.AppWhiteBalance;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.eventlistener.OnChangeCameraStatusListener;
import com.galvitro.eventlistener.OnPreviewErrorListener;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.receiver.ThetaEventReceiver;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.SettingOptionsUtil;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.ThetaDialogFragment;
import com.galvitro.view.settingrow.MySettingRowAutoFragment;
import com.galvitro.view.settingrow.MySettingRowIsoFragment;
import com.galvitro.view.settingrow.MySettingRowManualFragment;
import com.galvitro.view.settingrow.MySettingRowShutterFragment;

/**
 * This class is My Setting Activity.
 * <p>
 * The user can change camera settings in this activity.
 *
 */
public class MySettingActivity extends PreviewSettingBaseActivity implements OnChangeCameraStatusListener {

    /**
     * current Options.
     */
    private Options currentOptions;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_preview_setting));

        // Wi-Fi loss and general disconnection both end the screen with the connection-failure
        // toast; Wi-Fi connect and both BLE events are ignored.
        eventReceiver = ThetaEventReceiver.getInstance(getApplicationContext(),
                new ThetaEventReceiver.ThetaEventCallback() {
                    @Override
                    public void onWifiConnect() {
                    }

                    @Override
                    public void onWifiDisconnect() {
                        failedToConnectToast.show();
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
                        failedToConnectToast.show();
                        finish();
                    }
                });
        // A preview error closes the screen as a connection failure, while a capture-mode change
        // closes it with the can-not-change message, matching SendMySettingTask, which accepts
        // only "image" mode.
        equiPreviewSurfaceView.setPreviewErrorListener(new OnPreviewErrorListener() {
            @Override
            public void onError() {
                failedToConnectToast.show();
                finish();
            }

            @Override
            public void onCaptureModeChange(String captureMode) {
                canNotChangeMySetting.show();
                finish();
            }
        });

        //Get current My Setting
        new GetMySettingTask().execute();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is set on every start and reads currentOptions at click time, so it sends
        // whatever GetMySettingTask or the latest onChangeOptions stored, not the value present
        // when onStart ran.
        final TextView sendButton = (TextView) findViewById(R.id.btn_send);
        sendButton.setText(R.string.text_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //send Camera setting.
                new SendMySettingTask(currentOptions).execute();
            }
        });
    }

    /**
     * Change View
     */
    private void changeView(Options options) {
        // AppExposureProgram.get maps the camera's exposure program string to an enum, which
        // decides which of the four row fragments is shown.
        final AppExposureProgram exposure = AppExposureProgram.get(options.getExposureProgram());

        // The transaction is begun before the switch but committed only inside a matched case, so
        // the default case leaves the container untouched.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        // Each case replaces the whole content of setting_rows_container, so only one row fragment
        // is shown at a time and switching program swaps it out.
        switch (exposure) {
            case AUTO:
                MySettingRowAutoFragment mySettingRowAutoFragment = MySettingRowAutoFragment.newInstance(options);
                fragmentTransaction.replace(R.id.setting_rows_container, mySettingRowAutoFragment);
                fragmentTransaction.commit();
                break;
            case PRIORITY_SHUTTER:
                MySettingRowShutterFragment mySettingRowShutterFragment =
                        MySettingRowShutterFragment.newInstance(options);
                fragmentTransaction.replace(R.id.setting_rows_container, mySettingRowShutterFragment);
                fragmentTransaction.commit();
                break;
            case PRIORITY_ISO:
                MySettingRowIsoFragment mySettingRowIsoFragment = MySettingRowIsoFragment.newInstance(options);
                fragmentTransaction.replace(R.id.setting_rows_container, mySettingRowIsoFragment);
                fragmentTransaction.commit();
                break;
            case FULL_MANUAL:
                MySettingRowManualFragment mySettingRowManualFragment = MySettingRowManualFragment.newInstance(options);
                fragmentTransaction.replace(R.id.setting_rows_container, mySettingRowManualFragment);
                fragmentTransaction.commit();
                break;
            // Any other exposure program keeps the rows already on screen, because the transaction
            // is never committed.
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final TextView sendButton = (TextView) findViewById(R.id.btn_send);
        boolean processed = true;
        // Back is intercepted only on key release and only while the send button is enabled, which
        // onChangeOptions sets; then a confirmation dialog appears and false is returned instead
        // of running the default handling, so the activity stays open until the user confirms.
        // Every other key event, including back press-down, goes to super.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_UP && sendButton.isEnabled()) {
            //show dialog.
            CancelDialog cancelDialog = new CancelDialog();
            cancelDialog.show(getFragmentManager(), null);
            processed = false;
        } else {
            processed = super.dispatchKeyEvent(event);
        }
        return processed;
    }

    /**
     * If the app is in the foreground the screen starts at once; otherwise the start is kept in
     * the shared static onActivityStartListener to run later, replacing any start already pending
     * there.
     */
    public static void startView(final Activity activity) {
        if (PreviewSettingBaseActivity.isApplicationForeground(activity)) {
            startMySettingView(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startMySettingView(activity);
                }
            };
        }
    }

    private static void startMySettingView(Activity activity) {
        final Intent intent = new Intent(activity, MySettingActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses a running instance of this activity and closes the
        // activities above it instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    @Override
    public void onChangeOptions(Options options) {
        TextView sendButton = (TextView) findViewById(R.id.btn_send);
        // Enabling send also arms the back-key confirmation in dispatchKeyEvent; the rows are
        // redrawn from the new options before currentOptions is replaced, so a changed exposure
        // program swaps the row fragment.
        sendButton.setEnabled(true);
        changeView(options);
        currentOptions = options;
    }


    /**
     * Returns the white balance string unchanged, except that the color-temperature mode is
     * replaced by the temperature number as text; for example, when white balance equals
     * AppWhiteBalance.COLOR_TEMPERATURE's value and color temperature is 5000, the result is
     * "5000". The value feeds the analytics labels in SendMySettingTask.
     */
    private String getWhiteBalance(Options currentOptions) {
        String whiteBalance = currentOptions.getWhiteBalance();
        if (whiteBalance.equals(AppWhiteBalance.COLOR_TEMPERATURE.getValue())) {
            whiteBalance = currentOptions.getColorTemperature().toString();
        }
        return whiteBalance;
    }


    /**
     * Dialog Fragment class
     */
    public static class CancelDialog extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Builds the confirmation shown on back with unsent changes: yes records a cancel
            // event and finishes the hosting activity, dropping the changes; cancel only closes
            // the dialog and leaves the screen as it was.
            AlertDialog.Builder cancelDialogBuilder =
                    new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
            cancelDialogBuilder.setMessage(R.string.label_my_setting_cancel);
            cancelDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GoogleAnalyticsTracking.track(getActivity().getApplicationContext(), "uiAction", "my_setting_cancel", "cancel");
                    getActivity().finish();
                }
            });

            cancelDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Nothing
                }
            });

            AlertDialog cancelDialog = cancelDialogBuilder.create();
            return cancelDialog;
        }

    }


    /**
     * AsyncTask to send My Setting
     * <p>
     * This class handles the connection with the Theta to send my setting information.
     */
    protected class SendMySettingTask extends AsyncTask<Void, Void, ThetaCommandResult> {

        /**
         * The information to send.
         */
        private Options sendSettings;

        /**
         * Constructor.
         *
         * @param mySettings application settings.
         */
        public SendMySettingTask(Options mySettings) {
            // Keeps a reference, not a copy, so the exposure-compensation reset in doInBackground
            // also changes the object the caller passed, normally currentOptions.
            this.sendSettings = mySettings;
        }

        /**
         * Dialog during the connection.
         */
        SimpleProgressDialogFragment dialog;

        /**
         * Process before task execution.
         */
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the camera calls; onPostExecute dismisses the dialog
            // whatever the result.
            dialog = new SimpleProgressDialogFragment();
            dialog.show(getFragmentManager(), "SimpleProgressDialog");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected ThetaCommandResult doInBackground(Void... v) {
            ThetaCommandResult result;
            try {
                // THETA Setting
                ThetaController controller = ThetaController.getInstance(getApplicationContext());
                // Capture mode is read first; any mode other than "image" yields
                // FAIL_INVALID_PARAMETER and nothing is written to the camera.
                Options cameraOptions = controller.getOptions(new OptionNames().captureMode());
                String captureMode = cameraOptions.getCaptureMode();
                if (!captureMode.equals("image")) {
                    result = ThetaCommandResult.FAIL_INVALID_PARAMETER;
                } else {
                    // In full manual mode exposure compensation is overwritten with the default
                    // value before sending, whatever the rows held.
                    if (sendSettings.getExposureProgram().equals(AppExposureProgram.FULL_MANUAL.getExposureProgram())){
                        sendSettings.setExposureCompensation(AppExposureCompensation.DEFAULT_EXPOSURE.getValue());
                    }

                    controller.setMySetting(sendSettings);
                    result = ThetaCommandResult.SUCCESS;
                }

            } catch (ThetaException e) {
                // Statuses 1002 and 1007 map to FAIL_DEVICE_BUSY, which keeps the screen open for
                // another attempt; every other status counts as a lost connection.
                switch (e.getStatus()) {
                    case 1002:
                    case 1007:
                        result = ThetaCommandResult.FAIL_DEVICE_BUSY;
                        break;
                    default:
                        result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                        break;
                }
            } catch (ThetaIOException e) {
                // An I/O failure while talking to the camera is reported the same way as a lost
                // connection.
                result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
            return result;
        }

        /**
         * Processing after the end of the task.
         *
         * @param result Processing result of doInBackground
         */
        @Override
        protected void onPostExecute(ThetaCommandResult result) {

            // Dismisses only while the dialog still exists; dismissAllowingStateLoss avoids an
            // exception if the activity state has already been saved.
            if (dialog != null && dialog.getDialog() != null) {
                dialog.dismissAllowingStateLoss();
            }

            // Only SUCCESS and FAIL_INVALID_PARAMETER close the screen; busy and disconnected only
            // show a toast, leaving the edits in place so the user can press send again.
            switch (result) {
                case SUCCESS:

                    // The label is built from currentOptions, which is the object the send button
                    // passed in, so it already carries any full-manual exposure-compensation
                    // reset.
                    AppExposureProgram exposure = AppExposureProgram.get(currentOptions.getExposureProgram());



                    switch (exposure) {
                        case AUTO:
                            AppExposureCompensation exposureCompensation =
                                    AppExposureCompensation.get(currentOptions.getExposureCompensation());
                            AppFilterOption filtersOptions = AppFilterOption.getFromValue(currentOptions.getFilter());

                            // Auto mode logs exposure compensation and filter only; shutter and
                            // white balance are not part of this label.
                            GoogleAnalyticsTracking.track(getApplicationContext(),
                                    "uiAction",
                                    "my_setting_auto",
                                    GoogleAnalyticsTracking.makeAutoModeLabel(
                                            exposureCompensation,
                                            filtersOptions));
                            break;
                        case PRIORITY_SHUTTER:
                            AppShutterSpeed shutterSpeed = AppShutterSpeed.get(currentOptions.getShutterSpeed());
                            AppExposureCompensation exposureCompensation2 =
                                    AppExposureCompensation.get(currentOptions.getExposureCompensation());
                            // Shutter priority logs exposure compensation, white balance or
                            // temperature from getWhiteBalance, and shutter speed.
                            GoogleAnalyticsTracking.track(
                                    getApplicationContext(),
                                    "uiAction",
                                    "my_setting_shutter",
                                    GoogleAnalyticsTracking.makeShutterSpeedModeLabel(
                                            getApplicationContext(),
                                            exposureCompensation2,
                                            getWhiteBalance(currentOptions),
                                            shutterSpeed));
                            break;
                        case PRIORITY_ISO:
                            AppIsoSpeed appIsoSpeed = AppIsoSpeed.getFromValue(currentOptions.getIso());
                            AppExposureCompensation exposureCompensation3 =
                                    AppExposureCompensation.get(currentOptions.getExposureCompensation());

                            // ISO priority logs exposure compensation, white balance or
                            // temperature and the ISO value.
                            GoogleAnalyticsTracking.track(
                                    getApplicationContext(),
                                    "uiAction",
                                    "my_setting_iso",
                                    GoogleAnalyticsTracking.makeIsoSpeedModeLabel(
                                            exposureCompensation3,
                                            getWhiteBalance(currentOptions),
                                            appIsoSpeed));
                            break;
                        case FULL_MANUAL:
                            AppShutterSpeed appShutterSpeed =
                                    AppShutterSpeed.get(currentOptions.getShutterSpeed());
                            AppIsoSpeed isoSpeed = AppIsoSpeed.getFromValue(currentOptions.getIso());
                            // Full manual logs shutter speed, ISO and white balance but no
                            // exposure compensation, since it was reset to the default before
                            // sending.
                            GoogleAnalyticsTracking.track(
                                    getApplicationContext(),
                                    "uiAction",
                                    "my_setting_manual",
                                    GoogleAnalyticsTracking.makeManualModeLabel(
                                            getApplicationContext(),
                                            appShutterSpeed,
                                            isoSpeed,
                                            getWhiteBalance(currentOptions)));
                            break;
                        // Other exposure programs send no event but still get the success toast
                        // and close below.
                        default:
                            break;
                    }
                    // After any successful send the toast is shown and the screen closes, so the
                    // back confirmation no longer applies.
                    Toast.makeText(getApplicationContext(), R.string.label_my_setting_success, Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case FAIL_INVALID_PARAMETER:
                    canNotChangeMySetting.show();
                    finish();
                    break;
                case FAIL_DEVICE_BUSY:
                    deviceBusyToast.show();
                    break;
                case FAIL_CAMERA_DISCONNECTED:
                default:
                    failedToConnectToast.show();
                    break;
            }
        }
    }


    /**
     * My Setting get task class.
     * <p>
     * This class performs My Setting get in the background.
     */
    private class GetMySettingTask extends AsyncTask<String, Void, ThetaCommandResult> {

        /**
         * Set in doInBackground and read in onPostExecute; holds a value only when the result is
         * SUCCESS.
         */
        private Options currentMySetting;

        /**
         * Processing in the background.
         * Acquisition processing camera settings.
         *
         * @param url Processing parameters
         * @return Processing results doInBackground.
         */
        @Override
        protected ThetaCommandResult doInBackground(String... url) {
            // untouchable stays true from here until onPostExecute clears it, which happens only
            // when the task was not cancelled.
            untouchable = true;
            ThetaController controller = null;
            ThetaCommandResult result;
            try {
                controller = ThetaController.getInstance(getApplicationContext());
                // Reads the listed My Setting fields, then writes them to the camera's current
                // options after SettingOptionsUtil.adjustSetOptions adapts them to the connected
                // model.
                currentMySetting = controller.getMySetting(
                        new OptionNames().exposureProgram()
                                .exposureCompensation()
                                .filter()
                                .shutterSpeed()
                                .whiteBalance()
                                .iso()
                                .colorTemperature());
                controller.setOptions(SettingOptionsUtil.adjustSetOptions(currentMySetting,
                        ThetaController.info.getModel()));
                result = ThetaCommandResult.SUCCESS;
            } catch (ThetaException e) {
                // On a camera error the capture mode is checked first: live streaming, or failing
                // to read the mode, closes the connection and reports disconnection regardless of
                // the original status.
                try {
                    Options cameraOptions = controller.getOptions(new OptionNames().captureMode());
                    String captureMode = cameraOptions.getCaptureMode();
                    if ("_liveStreaming".equals(captureMode)) {
                        closeIllegalConnection();
                        return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                    }
                } catch (ThetaException | ThetaIOException f) {
                    closeIllegalConnection();
                    return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                }

                // Otherwise 1002 and 1007 count as busy and leave the connection open; every other
                // status closes it.
                switch (e.getStatus()) {
                    case 1002:
                    case 1007:
                        result = ThetaCommandResult.FAIL_DEVICE_BUSY;
                        break;
                    default:
                        closeIllegalConnection();
                        result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                        break;
                }
            } catch (ThetaIOException e) {
                // An I/O failure closes the connection and reports disconnection.
                closeIllegalConnection();
                result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
            return result;
        }

        /**
         * Processing based on processing result acquisition camera settings.
         *
         * @param setCameraSettingResult Processing results doInBackground
         */
        @Override
        protected void onPostExecute(ThetaCommandResult setCameraSettingResult) {
            // A cancelled task skips all UI work, including clearing untouchable.
            if (!isCancelled()) {
                untouchable = false;
                switch (setCameraSettingResult) {
                    case SUCCESS:
                        // The loaded setting is drawn and becomes currentOptions, so pressing send
                        // without edits sends it back unchanged.
                        changeView(currentMySetting);
                        currentOptions = currentMySetting;
                        break;
                    case FAIL_CAMERA_DISCONNECTED:
                        failedToConnectToast.show();
                        finish();
                        break;
                    // Busy during loading closes the screen, unlike after sending, where the
                    // screen stays open.
                    case FAIL_DEVICE_BUSY:
                        deviceBusyToast.show();
                        finish();
                        break;
                    // Covers FAIL_INVALID_PARAMETER, which this doInBackground never returns.
                    default:
                        break;
                }
            }
        }

    }


}
