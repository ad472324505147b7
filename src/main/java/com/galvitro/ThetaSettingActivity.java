/*
 * Builds the camera settings screen: each setting row opens a dialog or another activity, and row
 * statuses are refreshed from the camera and from shared preferences. onResume first fills the
 * transfer-mode and location rows from local preferences, then a GetCameraStatusTask reads plugins
 * and state, after which cached camera options supply the shutter-volume and sleep values, and a
 * further state request hides most rows while a plugin runs. The sleep and shutter values live in
 * static fields that the nested dialogs and SetSleepTask read and update. The write-location
 * switch runs a chain through GpsDialog, the system location settings (request code 9) and the
 * runtime permission request (request code 1), ending in turnOnWriteLocation or
 * turnOffWriteLocation. A disconnect event or most failed camera calls close the screen with a
 * toast.
 */
package com.galvitro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import com.galvitro.camera.settingvalue.AppShutterVolume;
import com.galvitro.camera.settingvalue.AppSleepDelay;
import com.galvitro.connectiontask.GetCameraStatusTask;
import com.galvitro.connectiontask.GetStateAsyncTask;
import com.galvitro.entity.CameraFirmVersion;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.Plugins;
import com.galvitro.lib.http.entity.State;
import com.galvitro.receiver.ThetaEventReceiver;
import com.galvitro.service.LocationService;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.PrefSettingOptionsUtil;
import com.galvitro.view.SetShutterVolumeDialogFragment;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.ThetaDialogFragment;
import com.galvitro.view.settingrow.SettingRow;

import java.util.ArrayList;
import java.util.List;

public class ThetaSettingActivity extends SettingTabBaseActivity {

    private static final String TAG = "ThetaSettingActivity";
    /**
     * Status text shown on the plugin row when the camera is a model that isThetaV reports but
     * that canUsePlugin rejects; the row is then visible but disabled.
     */
    public static final String REMOTE_PLAYBACK = "Remote Playback";
    private static final String PLUGIN_URL = "/plugin";

    /**
     * Static, so the value is shared with SleepDialog and SetSleepTask and outlives one activity
     * instance; it stays null until the first status fetch in onResume completes, so opening the
     * sleep dialog before then passes null to SleepDialog.newInstance.
     */
    private static AppSleepDelay currentSleepDelay;
    /**
     * Static for the same reason as currentSleepDelay; it is read by the shutter-volume dialog and
     * changed through setShutterVolume, and is null until the first onResume status fetch
     * finishes.
     */
    private static AppShutterVolume currentShutterVolume;

    /**
     * Set from the GetCameraStatusTask result in onResume; updatePluginStatus does nothing while
     * it is null, and the plugin row passes it on to PluginSettingActivity.
     */
    private ArrayList<Plugins> pluginsList;
    /**
     * Camera state from the same onResume fetch; updatePluginStatus reads its plugin-running and
     * web-server flags and only runs after this field is assigned.
     */
    private State state;

    private SharedPreferences sharedPreferences;

    private CameraFirmVersion cameraFirmVersion;
    /**
     * Taken from ThetaController.info when the activity is created; its model string keys the
     * cached camera options and chooses the off delay for a sleep value.
     */
    private InfoResponseBody info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_theta_setting);
        super.onCreate(savedInstanceState);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        sharedPreferences = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        info = ThetaController.info;
        cameraFirmVersion = new CameraFirmVersion(info);

        // Only onDisconnect acts: it closes the screen with the error toast, while the Wi-Fi and
        // BLE callbacks are left empty.
        eventReceiver = ThetaEventReceiver.getInstance(
                getApplicationContext(),
                new ThetaEventReceiver.ThetaEventCallback() {
                    @Override
                    public void onWifiConnect() {
                    }

                    @Override
                    public void onWifiDisconnect() {
                    }

                    @Override
                    public void onBleConnect() {
                    }

                    @Override
                    public void onBleDisconnect() {
                    }

                    @Override
                    public void onDisconnect() {
                        finishWithErrorMessage();
                    }
                });

        SettingRow sleepDelayRow = (SettingRow) findViewById(R.id.row_sleep_delay);
        // The dialog is built from the current static sleep value so the matching entry is
        // preselected; choosing an entry starts SetSleepTask rather than changing the field
        // directly.
        sleepDelayRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SleepDialog sleepDialog = SleepDialog.newInstance(
                        R.string.title_sleep,
                        currentSleepDelay);
                sleepDialog.showAllowingStateLoss(getFragmentManager());
            }
        });

        SettingRow shutterVolumeRow = (SettingRow) findViewById(R.id.row_shutter_vol);
        shutterVolumeRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The model is passed along with the current volume, so the dialog can depend on
                // the camera model.
                SetShutterVolumeDialogFragment shutterDialog = SetShutterVolumeDialogFragment.newInstance(
                        R.string.text_shutter_vol,
                        currentShutterVolume, info.getModel());
                shutterDialog.showAllowingStateLoss(getFragmentManager());
            }
        });

        SettingRow tranferModeRow = (SettingRow) findViewById(R.id.row_transfer_mode);
        tranferModeRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TransferSettingDialog tdialog = new TransferSettingDialog();
                tdialog.showAllowingStateLoss(getFragmentManager());
            }
        });

        SettingRow writeLocationRow = (SettingRow) findViewById(R.id.row_write_location);
        // Checking the row never turns location on directly: if the GPS provider is off, GpsDialog
        // asks the user to enable it, otherwise checkGpsPermission decides. Unchecking always goes
        // through turnOffWriteLocation, which also clears the always-send flag and stops
        // LocationService.
        writeLocationRow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences pref = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
                pref.edit();

                if (isChecked) {
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    //Gps設定
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        GpsDialog gpsDialog = new GpsDialog();
                        gpsDialog.showAllowingStateLoss(getFragmentManager());
                    } else {
                        checkGpsPermission();
                    }
                } else {
                    turnOffWriteLocation();
                }
            }
        });

        // Three outcomes: a model for which isThetaV is true and canUsePlugin allows plugins gets
        // an active row; one where canUsePlugin is false gets a visible but disabled row showing
        // REMOTE_PLAYBACK; any other model, or a ThetaApplicationException from the version
        // checks, hides the row.
        SettingRow pluginRow = (SettingRow) findViewById(R.id.row_plugin);
        try {
            if (cameraFirmVersion.isThetaV()) {
                if (cameraFirmVersion.canUsePlugin()) {
                    pluginRow.setVisibility(View.VISIBLE);
                    pluginRow.setSettingEnabled(true);
                    pluginRow.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // State is fetched again on every click instead of reusing the cached
                            // field, so the choice between the plugin list and the plugin web page
                            // follows the camera's current state.
                            new GetStateAsyncTask(
                                    getApplicationContext(),
                                    new GetStateAsyncTask.CallBackTask() {

                                        @Override
                                        public void onComplete(State result) {
                                            if (!result.isPluginRunning()) {
                                                // pluginsList is the list from the last onResume
                                                // status fetch; this branch runs only when no plugin
                                                // is running.
                                                PluginSettingActivity.startView(ThetaSettingActivity.this, pluginsList);
                                            } else {
                                                String ipAddress = getString(R.string.camera_host);
                                                // A running plugin is reached through its web page
                                                // on the camera, so the browser is opened at the
                                                // camera host plus PLUGIN_URL.
                                                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + ipAddress + PLUGIN_URL));
                                                startActivity(in);
                                            }
                                        }

                                        @Override
                                        public void onError(com.galvitro.connectiontask.ThetaCommandResult result) {
                                            finishWithErrorMessage();
                                        }
                                    }
                            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                } else {
                    pluginRow.setVisibility(View.VISIBLE);
                    pluginRow.setSettingEnabled(false);
                    pluginRow.setStatus(REMOTE_PLAYBACK);
                }
            } else {
                pluginRow.setVisibility(View.GONE);
            }
        } catch (ThetaApplicationException e) {
            pluginRow.setVisibility(View.GONE);
        }

        // The row is only wired to a click handler when canDoMySetting returns true; if the check
        // throws, the row is hidden.
        SettingRow mySettingRow = (SettingRow) findViewById(R.id.row_my_setting);
        try {
            if (cameraFirmVersion.canDoMySetting()) {
                mySettingRow.setVisibility(View.VISIBLE);
                mySettingRow.setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // StartMySettingViewTask first checks the camera's capture mode
                                // and only opens the setting screen when that mode is "image".
                                new StartMySettingViewTask().execute();
                            }
                        });
            }
        } catch (ThetaApplicationException e) {
            mySettingRow.setVisibility(View.GONE);
        }

        SettingRow cameraInfoRow = (SettingRow) findViewById(R.id.row_camera_info);
        cameraInfoRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DeviceInfoActivity.startView(ThetaSettingActivity.this);
            }
        });

        // The license row is made visible here only when isThetaV is true.
        if (cameraFirmVersion.isThetaV()) {
            SettingRow cameraLicenseRow = (SettingRow) findViewById(R.id.row_camera_license);
            cameraLicenseRow.setVisibility(View.VISIBLE);
            cameraLicenseRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ThetaLicenseActivity.startView(ThetaSettingActivity.this);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The transfer-mode and location rows depend only on local preferences and the location
        // provider, so they are refreshed at once, before the network request below.
        updateCurrentSettingValues();

        // The null argument is passed through to GetCameraStatusTask as shown; the callback runs
        // after plugins and state are read from the camera.
        new GetCameraStatusTask(
                getApplicationContext(),
                getFragmentManager(),
                null,
                new GetCameraStatusTask.GetCameraStatusCallback() {
                    @Override
                    public void onComplete(ArrayList<Plugins> rsPluginsList, State rsState) {

                        // The shutter volume and sleep delay come from options cached in
                        // preferences under the camera model, not from this request, and are
                        // turned back into the app enums; updateShutterVolume and
                        // updateSleepDelayStatus then write them back to the cache.
                        Options cameraOptions = PrefSettingOptionsUtil.loadCameraOptions(sharedPreferences, info.getModel());
                        currentShutterVolume = AppShutterVolume.getFromValue(cameraOptions.getShutterVolume());
                        currentSleepDelay = AppSleepDelay.getFromValue(cameraOptions.getSleepDelay());
                        ThetaSettingActivity.this.pluginsList = rsPluginsList;
                        ThetaSettingActivity.this.state = rsState;
                        updateShutterVolume();
                        updateSleepDelayStatus();
                        updatePluginStatus();
                        // Runs last because it makes a separate state request that sets row
                        // visibility from whether a plugin is running.
                        updateThetaSetting();
                    }

                    @Override
                    public void onError(com.galvitro.connectiontask.ThetaCommandResult result) {
                        finishWithErrorMessage();
                    }
                }
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Request code 9 is the one GpsDialog uses to open the system location settings, so this
        // runs after the user returns from that screen; the provider is checked again because the
        // user may have left it off.
        if(requestCode == 9){
            LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
            // GPSの位置情報が有効か検証
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                turnOffWriteLocation();
            } else {
                checkGpsPermission();
            }
        }
    }


    /**
     * If the app is in the foreground the screen opens now; otherwise a listener is stored in the
     * static onActivityStartListener so that the screen opens later, when that listener is called.
     */
    public static void startView(final Activity activity) {

        if (isApplicationForeground(activity)) {
            startThetaSettingView(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {

                @Override
                public void onStartActivity() {

                    startThetaSettingView(activity);
                }
            };
        }
    }

    private static void startThetaSettingView(Activity activity) {

        Intent intent = new Intent(activity, ThetaSettingActivity.class);
        // SINGLE_TOP together with CLEAR_TOP reuses an existing instance of this activity and
        // removes any activities stacked above it, instead of adding a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    private void finishWithErrorMessage() {

        // Every connection failure on this screen ends here: the shared toast is shown and the
        // activity is finished.
        failedToConnectToast.show();
        finish();
    }

    /**
     * Refreshes only the values that come from local state; the camera-backed rows wait for the
     * status fetch in onResume.
     */
    private void updateCurrentSettingValues() {

        updateTransferModeStatus();
        updateLocationSetting();
    }

    /**
     * Shows the current static volume on its row and saves it into the cached camera options for
     * this model, so the next onResume reads the same value back.
     */
    public void updateShutterVolume() {

        SettingRow shutterVolumeRow = (SettingRow) findViewById(R.id.row_shutter_vol);
        shutterVolumeRow.setStatus(currentShutterVolume.toString(getApplicationContext()));
        PrefSettingOptionsUtil.updateCameraOptions(
                sharedPreferences,
                new Options().setShutterVolume(currentShutterVolume.getShutterVolume()),
                info.getModel());
    }

    /**
     * Only changes the static field; updateShutterVolume must be called afterwards to show the new
     * value and save it.
     */
    public void setShutterVolume(int shutterVolume) {

        currentShutterVolume = AppShutterVolume.getFromValue(shutterVolume);
    }

    /**
     * Writes both sleep delay and off delay to the cache; the off delay is derived from the same
     * AppSleepDelay and depends on the camera model.
     */
    private void updateSleepDelayStatus() {

        SettingRow sleepDelayRow = (SettingRow) findViewById(R.id.row_sleep_delay);
        sleepDelayRow.setStatus(currentSleepDelay.toString(getApplicationContext()));
        PrefSettingOptionsUtil.updateCameraOptions(
                sharedPreferences,
                new Options()
                        .setSleepDelay(currentSleepDelay.getSleepDelay())
                        .setOffDelay(currentSleepDelay.getOffDelay(info.getModel())),
                info.getModel());
    }

    /**
     * The row is checked only when the GPS provider is enabled and the stored flag is true. The
     * flag defaults to true, so with GPS on and no stored value (for example on first use) the row
     * shows checked; with GPS off it shows unchecked whatever is stored.
     */
    private void updateLocationSetting() {

        SettingRow writeLocationRow = (SettingRow) findViewById(R.id.row_write_location);

        SharedPreferences pref = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !pref.getBoolean("SHARED_PREFERENCE_KEY_GPS", true)) {
            writeLocationRow.setChecked(false);
        } else {
            writeLocationRow.setChecked(true);
        }
    }

    /**
     * A stored true for delete-camera-photo means transfers move files and show text_move; a
     * missing or false value shows text_copy.
     */
    private void updateTransferModeStatus() {

        String transferMode;

        SharedPreferences pref = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        if (pref.getBoolean("SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO", false)) {
            transferMode = getString(R.string.text_move);
        } else {
            transferMode = getString(R.string.text_copy);
        }

        SettingRow transferModeRow = (SettingRow) findViewById(R.id.row_transfer_mode);
        transferModeRow.setStatus(transferMode);
    }

    /**
     * setStatus(0) runs first so each pass starts from the same status; only the
     * running-with-web-server branch sets the open_in_browser drawable, so any other state is left
     * without it.
     */
    private void updatePluginStatus() {

        if (this.pluginsList != null) {

            SettingRow pluginRow = (SettingRow) findViewById(R.id.row_plugin);
            pluginRow.setStatus(0);

            if(!state.isPluginRunning()) {
                pluginRow.setTitle(getString(R.string.text_plugin));
            } else if (state.isPluginRunning() && state.isPluginWebServer()) {
                pluginRow.setTitle(getString(R.string.text_plugin_started));
                pluginRow.setStatus(R.drawable.open_in_browser);
            } else if (state.isPluginRunning() && !state.isPluginWebServer()) {
                pluginRow.setTitle(getString(R.string.text_plugin_started));
            }
        }
    }

    /**
     * Asks the camera for its state again. While a plugin runs, the sleep, shutter, transfer,
     * license, location and my-setting rows are all hidden; otherwise all six are made visible. A
     * failed request only logs and leaves visibility unchanged.
     */
    private void updateThetaSetting() {

        new GetStateAsyncTask(getApplicationContext(), new GetStateAsyncTask.CallBackTask() {
            @Override
            public void onComplete(State state) {

                SettingRow sleepDelayRow = (SettingRow) findViewById(R.id.row_sleep_delay);
                SettingRow shutterVolumeRow = (SettingRow) findViewById(R.id.row_shutter_vol);
                SettingRow tranferModeRow = (SettingRow) findViewById(R.id.row_transfer_mode);
                SettingRow cameraLicenseRow = (SettingRow) findViewById(R.id.row_camera_license);
                SettingRow writeLocationRow = (SettingRow) findViewById(R.id.row_write_location);
                SettingRow mySettingRow = (SettingRow) findViewById(R.id.row_my_setting);

                if (state.isPluginRunning()) {
                    sleepDelayRow.setVisibility(View.GONE);
                    shutterVolumeRow.setVisibility(View.GONE);
                    tranferModeRow.setVisibility(View.GONE);
                    cameraLicenseRow.setVisibility(View.GONE);
                    writeLocationRow.setVisibility(View.GONE);
                    mySettingRow.setVisibility(View.GONE);
                } else {
                    sleepDelayRow.setVisibility(View.VISIBLE);
                    shutterVolumeRow.setVisibility(View.VISIBLE);
                    tranferModeRow.setVisibility(View.VISIBLE);
                    cameraLicenseRow.setVisibility(View.VISIBLE);
                    writeLocationRow.setVisibility(View.VISIBLE);
                    mySettingRow.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(com.galvitro.connectiontask.ThetaCommandResult result) {
                Log.d("updateThetaSetting", "failedToGetState");
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * With the fine-location permission already granted, location writing is turned on at once;
     * otherwise the system request is made with code 1 and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void checkGpsPermission() {
        //AndroidMでの位置情報取得権限を確認
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            turnOnWriteLocation();
        }else{
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // request タグでリクエスト処理を識別
        switch (requestCode) {
            // Code 1 matches checkGpsPermission. If the result arrays are empty or the first
            // permission is not fine location, the switch is left as it is.
            case 1:
                // ユーザーが許可を押したか拒否を押したか
                // 要求が中断された場合は結果が空になる
                if (permissions.length > 0 && grantResults.length > 0
                        && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
                    // ユーザーが許可ボタンを押した場合
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        turnOnWriteLocation();
                    }else{
                        // ユーザが拒否ボタンを押した場合
                        turnOffWriteLocation();
                    }
                }
                break;
            default:
        }
        // The super call runs for every request code, including those handled here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Sets the row and the stored flag together so updateLocationSetting shows the same state on
     * the next onResume; commit writes synchronously.
     */
    private void turnOnWriteLocation() {
        SettingRow writeLocationRow = (SettingRow) findViewById(R.id.row_write_location);
        writeLocationRow.setChecked(true);

        SharedPreferences pref = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        pref.edit().putBoolean("SHARED_PREFERENCE_KEY_GPS", true).commit();
    }

    /**
     * Clears both the location flag and the always-send flag, stops LocationService and then calls
     * resetGpsPropertyTask; the GPS dialog's negative button and a refused permission also end
     * here.
     */
    private void turnOffWriteLocation() {
        SettingRow writeLocationRow = (SettingRow) findViewById(R.id.row_write_location);
        writeLocationRow.setChecked(false);

        SharedPreferences pref = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("SHARED_PREFERENCE_KEY_GPS", false);
        edit.putBoolean("SHARED_PREFERENCE_KEY_GPS_ALWAYS_SEND", false);
        edit.commit();

        LocationService.stopService(getApplicationContext());
        resetGpsPropertyTask();
    }

    /**
     * Shown when location writing is switched on while the GPS provider is off. OK opens the
     * system location settings through the hosting activity with request code 9, so the result
     * reaches ThetaSettingActivity.onActivityResult; the negative button turns location writing
     * off.
     */
    public static class GpsDialog extends ThetaDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getText(R.string.text_gps_dialog_message))
                    .setPositiveButton(getResources().getText(R.string.btn_label_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            getActivity().startActivityForResult(settingsIntent, 9);
                        }
                    })
                    .setNegativeButton(getResources().getText(R.string.btn_label_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ((ThetaSettingActivity) getActivity()).turnOffWriteLocation();
                        }
                    })
            ;
            return builder.create();
        }
    }

    /**
     * On any failure doInBackground returns null, which onPostExecute treats as a lost connection
     * and closes the screen.
     */
    private class StartMySettingViewTask extends AsyncTask<Void, Void, Options> {

        @Override
        protected Options doInBackground(Void... params) {
            Options options = null;
            try {
                ThetaController theta = ThetaController.getInstance(getApplicationContext());
                options = theta.getOptions(new OptionNames().captureMode());
            } catch (ThetaException e) {
                Log.e("StartMySettingViewTask", "error occurred when get captureMode", e);
            } catch (ThetaIOException e) {
                Log.e("StartMySettingViewTask", "error occurred when get captureMode", e);
            }
            return options;
        }
        @Override
        protected void onPostExecute(final Options options) {

            if (options == null) {
                finishWithErrorMessage();
            } else {

                String captureMode = options.getCaptureMode();
                // The constant-first equals also handles a null capture mode, which then shows the
                // cannot-change toast instead of opening the setting screen.
                if (!"image".equals(captureMode)) {
                    ThetaBaseActivity.canNotChangeMySetting.show();
                } else {
                    MySettingActivity.startView(ThetaSettingActivity.this);
                }
            }
        }
    }

    /**
     * Offers copy at index 0 and move at index 1 and preselects the stored choice: a stored true
     * for delete-camera-photo preselects index 1. A pick is committed to preferences, tracked, and
     * then the activity's transfer row is refreshed.
     */
    public static class TransferSettingDialog extends ThetaDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            SharedPreferences sharedPreferences = ((ThetaSettingActivity) getActivity()).sharedPreferences;
            boolean deleteCameraPhoto = sharedPreferences.getBoolean("SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO", false);
            // One editor is made when the dialog is built and reused by the click handler; each
            // branch commits immediately.
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            final int defaultSettingIndex = deleteCameraPhoto ? 1 : 0;

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));

            final String[] selectArray = new String[]{getString(R.string.text_copy), getString(R.string.text_move)};
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams")
            View view = inflater.inflate(R.layout.dialog_select_transfer_mode, null);
            builder
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.text_transfer_setting)
                    .setSingleChoiceItems(selectArray, defaultSettingIndex, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {

                                case 0: {
                                    editor.putBoolean("SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO", false);
                                    editor.commit();
                                    GoogleAnalyticsTracking.track(
                                            getActivity(),
                                            "uiAction",
                                            "change_transfer_procedure",
                                            "copy");
                                    dismissAllowingStateLoss();

                                    break;
                                }
                                case 1: {
                                    editor.putBoolean("SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO", true);
                                    editor.commit();
                                    GoogleAnalyticsTracking.track(
                                            getActivity(),
                                            "uiAction",
                                            "change_transfer_procedure",
                                            "move");
                                    dismissAllowingStateLoss();

                                    break;
                                }
                                default:
                                    break;
                            }

                            // Runs after the switch for any index, so the row on the activity
                            // shows the value just committed.
                            ThetaSettingActivity thetaSettingActivity = (ThetaSettingActivity) getActivity();
                            thetaSettingActivity.updateTransferModeStatus();
                        }
                    });

            builder.setView(view);

            return builder.create();
        }
    }

    /**
     * Pushes a chosen sleep value to the camera while a progress dialog is shown;
     * currentSleepDelay changes only after the camera accepts the value, so a failed call leaves
     * the old value shown and cached.
     */
    private class SetSleepTask extends AsyncTask<Void, Void, com.galvitro.connectiontask.ThetaCommandResult> {

        private AppSleepDelay appSleepDelay;
        private SimpleProgressDialogFragment dialog;

        public SetSleepTask(AppSleepDelay sleepSecond) {

            this.appSleepDelay = sleepSecond;
        }

        @Override
        protected void onPreExecute() {

            dialog = new SimpleProgressDialogFragment();
            dialog.show(getFragmentManager(), "SimpleProgressDialog");
        }

        @Override
        protected com.galvitro.connectiontask.ThetaCommandResult doInBackground(Void... params) {

            com.galvitro.connectiontask.ThetaCommandResult result;
            try {
                ThetaController theta = ThetaController.getInstance(getApplicationContext());
                theta.setOptions(new Options()
                        .setSleepDelay(appSleepDelay.getSleepDelay())
                        .setOffDelay(appSleepDelay.getOffDelay(info.getModel())));
                result = com.galvitro.connectiontask.ThetaCommandResult.SUCCESS;
            } catch (ThetaException e) {
                Log.e("SetSleepTask", "error occurred when get sleepValue", e);
                // Status 1002 or 1007 is reported as FAIL_DEVICE_BUSY, which only shows a toast;
                // any other ThetaException, like an IO error, is treated as a lost connection and
                // closes the screen.
                if (e.getStatus() == 1002 || 1007 == e.getStatus()) {
                    result = com.galvitro.connectiontask.ThetaCommandResult.FAIL_DEVICE_BUSY;
                } else {
                    result = com.galvitro.connectiontask.ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                }
            } catch (ThetaIOException e) {
                Log.e("SetSleepTask", "error occurred when get sleepValue", e);
                result = com.galvitro.connectiontask.ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
            return  result;
        }

        @Override
        protected void onPostExecute(com.galvitro.connectiontask.ThetaCommandResult result) {

            // The progress dialog is dismissed only if it still holds a dialog, and
            // dismissAllowingStateLoss lets this run after the activity state is saved.
            if (dialog != null && dialog.getDialog() != null) {
                dialog.dismissAllowingStateLoss();
            }

            switch (result) {
                case SUCCESS:
                    currentSleepDelay = appSleepDelay;
                    updateSleepDelayStatus();
                    break;
                case FAIL_DEVICE_BUSY:
                    deviceBusyToast.show();
                    break;
                default:
                    finishWithErrorMessage();
                    break;
            }
        }
    }

    /**
     * Only the int sleep value and the title resource go into the fragment arguments, so the
     * dialog can be rebuilt from its Bundle; the enum is recovered with
     * AppSleepDelay.getFromValue.
     */
    public static class SleepDialog extends ThetaDialogFragment {

        private static final String TITLE = "TITLE";
        private static final String SLEEP = "SLEEP";

        public static SleepDialog newInstance(int title, AppSleepDelay currentSleep) {

            SleepDialog frag = new SleepDialog();
            Bundle args = new Bundle();
            args.putInt(TITLE, title);
            args.putInt(SLEEP, currentSleep.getSleepDelay());
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            List<String> list = AppSleepDelay.getStringList(getActivity().getApplicationContext());
            AppSleepDelay currentSleepSecond = AppSleepDelay.getFromValue(getArguments().getInt(SLEEP));

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));

            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(getArguments().getInt(TITLE));
            // The preselected item is the enum ordinal and a click maps its index back through
            // AppSleepDelay.values(), so this depends on getStringList returning one label per
            // enum constant in declaration order.
            builder.setSingleChoiceItems(
                    list.toArray(new String[list.size()]),
                    currentSleepSecond.ordinal(),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            AppSleepDelay appSleepDelay = AppSleepDelay.values()[which];

                            ThetaSettingActivity thetaSettingActivity = (ThetaSettingActivity) getActivity();
                            // SetSleepTask is an inner class, so it is created through the hosting
                            // activity instance; the dialog closes right away while the task runs
                            // with its own progress dialog.
                            thetaSettingActivity.new SetSleepTask(appSleepDelay).execute();

                            dismissAllowingStateLoss();
                        }
                    });

            AlertDialog dialog = builder.create();
            return dialog;
        }
    }
}
