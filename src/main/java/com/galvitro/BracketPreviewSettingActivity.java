/*
 * Screen for editing one set of bracket capture options next to a live preview and handing them
 * back to the caller. On create it either takes options passed in the intent, shows them at once
 * and pushes them to the camera in the background, or first reads the camera's current exposure
 * settings and forces full-manual defaults when needed. The settings fragment reports each edit
 * through onChangeOptions, and currentOptions holds the value the add button returns. Both
 * background tasks sort camera errors into success, device busy or disconnected, and the last of
 * these closes the screen.
 */
package com.galvitro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galvitro.camera.settingvalue.AppColorTemperature;
import com.galvitro.camera.settingvalue.AppExposureProgram;
import com.galvitro.camera.settingvalue.AppIsoSpeed;
import com.galvitro.camera.settingvalue.AppShutterSpeed;
import com.galvitro.camera.settingvalue.AppWhiteBalance;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.eventlistener.OnChangeCameraStatusListener;
import com.galvitro.eventlistener.OnPreviewErrorListener;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.settingrow.BracketPreviewSettingFragment;

public class BracketPreviewSettingActivity extends PreviewSettingBaseActivity
        implements OnChangeCameraStatusListener {

    /**
     * Intent extra key whose string value is passed to the settings fragment together with the
     * options.
     */
    private static final String CAMERA_MODEL_NAME = "cameraModelName";

    /**
     * Options the add button returns. Null makes the button return RESULT_CANCELED, and it is
     * reset to null when a busy camera rejects the passed-in options.
     */
    private Options currentOptions;
    /**
     * Built in makeToast. Shown when the camera is busy or the capture mode changes while the
     * preview runs.
     */
    private Toast failedToCameraSettingToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_preview_setting);
        setSupportActionBar(toolbar);

        // Either preview failure closes this screen. A connection error shows the connection
        // toast, and a capture mode change shows the setting-failed toast.
        equiPreviewSurfaceView.setPreviewErrorListener(new OnPreviewErrorListener() {
            @Override
            public void onError() {
                failedToConnectToast.show();
                finish();
            }

            @Override
            public void onCaptureModeChange(String captureMode) {
                failedToCameraSettingToast.show();
                finish();
            }
        });

        // When editing existing options, the view is built from them right away while the same
        // options are sent to the camera in parallel. Otherwise the view waits until the fetch
        // task succeeds.
        Options optionsForEdit = getIntent().getParcelableExtra("optionsForEdit");

        if (optionsForEdit != null) {
            currentOptions = optionsForEdit;
            new setOptionsForBracketSettingClickTask().execute(currentOptions);
            changeView(currentOptions);
        } else {
            new getOptionsForBracketSettingTask().execute();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The shared send button is relabelled as an add button, and its listener is attached
        // again on every start.
        TextView addButton = (TextView) findViewById(R.id.btn_send);
        addButton.setText(R.string.text_add);
        addButton.setEnabled(true);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The result intent is the launching intent itself, so extras the caller sent are
                // returned along with the added options.
                Intent intent = getIntent();
                if (currentOptions == null) {
                    setResult(RESULT_CANCELED, intent);
                } else {
                    intent.putExtra("addedOptions", currentOptions);
                    // -1 is the default when the caller gave no clickedPosition, and in that case
                    // the position extra is not written.
                    int clickedPosition = intent.getIntExtra("clickedPosition", -1);
                    if (clickedPosition != -1) {
                        intent.putExtra("clickedPosition", clickedPosition);
                    }
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });
    }

    private void changeView(Options options) {
        if (isFinishing() || this == null) {
            return;
        }
        // replace discards any earlier settings fragment, so every call builds a new one from the
        // given options.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        BracketPreviewSettingFragment bracketPreviewSettingFragment = BracketPreviewSettingFragment
                .newInstance(options, this.getIntent().getStringExtra(CAMERA_MODEL_NAME));
        // Show the setting rows for the given options
        transaction.replace(R.id.setting_rows_container, bracketPreviewSettingFragment);
        transaction.commit();
    }

    /**
     * If the app is in the foreground, the screen opens now. Otherwise the launch is stored in the
     * static onActivityStartListener and happens when onStartActivity is invoked.
     */
    public static void startView(final Activity activity) {
        if (isApplicationForeground(activity)) {
            startBracketPreviewSetting(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    BracketPreviewSettingActivity.startBracketPreviewSetting(activity);
                }
            };
        }
    }

    private static void startBracketPreviewSetting(Activity activity) {
        Intent intent = new Intent(activity, BracketPreviewSettingActivity.class);
        // With SINGLE_TOP and CLEAR_TOP, an existing instance in the task is reused and the
        // activities above it are cleared. This intent carries no optionsForEdit, so a new
        // instance takes the fetch path.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * create toast.
     **/
    @SuppressLint("ShowToast")
    @Override
    protected void makeToast() {
        // One long toast is created and then reused for every busy or capture-mode failure.
        failedToCameraSettingToast = Toast
                .makeText(getApplicationContext(), getString(R.string.text_capture_mode_setting_fail_by_device_busy),
                        Toast.LENGTH_LONG);
    }

    @Override
    public void onChangeOptions(Options options) {
        // The fragment is rebuilt before the edited options are stored for the add button.
        changeView(options);
        currentOptions = options;
    }

    /**
     * Sends the given options to the camera. When the status is UNCONNECTED the send is skipped,
     * but the task still reports SUCCESS.
     */
    private class setOptionsForBracketSettingClickTask
            extends AsyncTask<Options, Void, ThetaCommandResult> {
        @Override
        protected ThetaCommandResult doInBackground(Options... optiones) {
            ThetaController thetaController = null;
            ThetaCommandResult result;
            try {
                Options options = optiones[0];
                thetaController = ThetaController.getInstance(
                        BracketPreviewSettingActivity.this.getApplicationContext());
                if (ConnectOscApiStatus.UNCONNECTED != ThetaController.getConnectionStatus()) {
                    thetaController.setOptions(options);
                }
                result = ThetaCommandResult.SUCCESS;
            } catch (ThetaException e) {
                // Before reading the error status, the current capture mode is queried. Live
                // streaming, or a failure of that query, is treated as a lost connection.
                String captureMode;
                try {
                    captureMode = thetaController.getOptions(new OptionNames().captureMode())
                            .getCaptureMode();

                    if ("_liveStreaming".equals(captureMode)) {
                        closeIllegalConnection();
                        return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                    }
                } catch (ThetaException | ThetaIOException e1) {
                    closeIllegalConnection();
                    return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                }
                // Status 1002 or 1007 gives FAIL_DEVICE_BUSY and leaves the connection open. Any
                // other status, for example 500, closes the connection and gives
                // FAIL_CAMERA_DISCONNECTED.
                if (1002 == e.getStatus() || 1007 == e.getStatus()) {
                    result = ThetaCommandResult.FAIL_DEVICE_BUSY;
                } else {
                    closeIllegalConnection();
                    result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                }
            } catch (ThetaIOException e) {
                closeIllegalConnection();
                result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ThetaCommandResult setCameraSettingResult) {
            // On a busy result currentOptions is cleared, so pressing add returns a cancel unless
            // a later edit sets new options through onChangeOptions.
            switch (setCameraSettingResult) {
                case FAIL_DEVICE_BUSY:
                    currentOptions = null;
                    failedToCameraSettingToast.show();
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
     * Reads the camera's exposure settings, switches them to full manual if needed, and then shows
     * them in the settings fragment.
     */
    private class getOptionsForBracketSettingTask
            extends AsyncTask<String, Void, ThetaCommandResult> {

        /**
         * Shown from onPreExecute until onPostExecute, covering the whole camera round trip.
         */
        private SimpleProgressDialogFragment progressDialog;
        /**
         * Written on the background thread and read in onPostExecute. It is used only when the
         * result is SUCCESS.
         */
        private Options options;

        @Override
        protected void onPreExecute() {
            progressDialog = new SimpleProgressDialogFragment();
            progressDialog.show(getFragmentManager(), "SimpleProgressDialog");
        }

        @Override
        protected ThetaCommandResult doInBackground(String... url) {
            ThetaController thetaController = null;
            ThetaCommandResult result;
            try {

                thetaController = ThetaController.getInstance(
                        BracketPreviewSettingActivity.this.getApplicationContext());
                // Only these five options are requested, so the returned Options holds just these
                // values for the fragment to edit.
                options = thetaController.getOptions(new OptionNames()
                        .exposureProgram()
                        .whiteBalance()
                        .shutterSpeed()
                        .iso()
                        .colorTemperature());

                // The manual program value is boxed and compared with the camera's value, so a
                // missing value also counts as not manual. For example, a camera in an automatic
                // program gets full manual, color-temperature white balance and default shutter,
                // color temperature and ISO. These are written back before the view appears.
                if (!Integer.valueOf(AppExposureProgram.FULL_MANUAL.getExposureProgram()).equals(options.getExposureProgram())) {
                    options.setExposureProgram(AppExposureProgram.FULL_MANUAL.getExposureProgram());
                    options.setWhiteBalance(AppWhiteBalance.COLOR_TEMPERATURE.getValue());
                    options.setShutterSpeed(AppShutterSpeed.DEFAULT_SHUTTER_SPEED.getValue());
                    options.setColorTemperature(
                            AppColorTemperature.DEFAULT_COLOR_TEMPERATURE.getValue());
                    options.setIso(AppIsoSpeed.DEFAULT_ISO_SPEED.getIsoSpeed());
                    // Written to the camera so its state matches the options the fragment will
                    // show.
                    thetaController.setOptions(options);
                }

                result = ThetaCommandResult.SUCCESS;
            } catch (ThetaException e) {
                String captureMode;
                try {
                    captureMode = thetaController.getOptions(new OptionNames().captureMode())
                            .getCaptureMode();

                    if ("_liveStreaming".equals(captureMode)) {
                        closeIllegalConnection();
                        return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                    }
                } catch (ThetaException | ThetaIOException e1) {
                    closeIllegalConnection();
                    return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                }
                // The same status mapping as the set task: 1002 or 1007 means busy, and anything
                // else closes the connection.
                if (1002 == e.getStatus() || 1007 == e.getStatus()) {
                    result = ThetaCommandResult.FAIL_DEVICE_BUSY;
                } else {
                    closeIllegalConnection();
                    result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                }
            } catch (ThetaIOException e) {
                closeIllegalConnection();
                result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ThetaCommandResult setCameraSettingResult) {
            if (progressDialog != null) {
                // Dismissing while allowing state loss avoids an exception if the activity has
                // already saved its state.
                progressDialog.dismissAllowingStateLoss();
            }

            switch (setCameraSettingResult) {
                case SUCCESS:
                    // Same order as onChangeOptions: the view is built first, then the options are
                    // kept for the add button.
                    changeView(options);
                    currentOptions = options;
                    break;
                case FAIL_DEVICE_BUSY:
                    // On a busy result no fragment is shown and currentOptions stays null, so
                    // pressing add returns a cancel.
                    failedToCameraSettingToast.show();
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
}
