/*
 * Runs a settings screen that switches the camera's Bluetooth on or off and controls whether the
 * phone keeps sending GPS positions. refreshStatus reads the camera service from ThetaApplication.
 * Over Wi‑Fi it asks the camera for its bluetoothPower option, and over a Bluetooth-only link it
 * reads the stored info response. The results go into static fields and three SettingRow views.
 * Turning Bluetooth or GPS sending on runs a chain of checks: phone Bluetooth enabled, location
 * provider on (GpsDialog sends the user to system settings), then location permission granted.
 * Each step resumes in onActivityResult or onRequestPermissionsResult by request code.
 */
package com.galvitro;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.galvitro.connectiontask.GetOptionsAsyncTask;
import com.galvitro.connectiontask.SetOptionsAsyncTask;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ble.BleConnector;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.receiver.ThetaEventReceiver;
import com.galvitro.service.LocationService;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.PrefSettingOptionsUtil;
import com.galvitro.util.WifiController;
import com.galvitro.view.CancelableSimpleProgressDialogFragment;
import com.galvitro.view.ThetaDialogFragment;
import com.galvitro.view.settingrow.SettingRow;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class BleSettingActivity extends SettingTabBaseActivity {

    /**
     * Log tag for every message this activity writes.
     */
    private String TAG = BleSettingActivity.class.getSimpleName();

    /**
     * Row that toggles camera Bluetooth; it stays null until checkBluetoothStatus first looks it
     * up and attaches blePowerBtnClickListener, so the lookup and listener attachment happen once.
     */
    private SettingRow bluetoothPowerBtn = null;
    private SettingRow connectionStatuRow = null;
    private SettingRow thetaNameRow = null;
    private CancelableSimpleProgressDialogFragment simpleProgress;
    /**
     * Timer and task for the Bluetooth link attempt started by turnOnBle; closeDialog and the
     * progress dialog's cancel callback both cancel the timer and null it.
     */
    private Timer bleConnectionTimer;
    private TimerTask bleConnectionTimerTask;
    /**
     * Remote service interface to the camera; every call on it can throw RemoteException.
     */
    private ThetaServiceInterface theta = null;

    /**
     * These are static, so every instance shares them and they outlive a recreated activity.
     * refreshStatus writes them and the rows are filled from them. nowBluetoothPower decides
     * whether a click turns camera Bluetooth off or starts the turn-on chain.
     */
    private static String cameraIsConnected;
    private static String ssid;
    private static boolean nowBluetoothPower;
    /**
     * The link attempt first runs 500 ms after the option is set, then repeats every 10 000 ms
     * until the timer is cancelled.
     */
    private static final long timerDelayMills = 500L;
    private static final long timerPeriodMills = TimeUnit.SECONDS.toMillis(10);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ble_setting);
        super.onCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The service may still be null here; checkBluetoothStatus fetches it again when it is.
        theta = ThetaApplication.getThetaService();

        init();

        // A Wi‑Fi connect re-runs init, and every link change refreshes the rows; a full
        // disconnect shows the failure toast and closes the screen.
        eventReceiver = ThetaEventReceiver.getInstance(
                getApplicationContext(),
                new ThetaEventReceiver.ThetaEventCallback() {
                    @Override
                    public void onWifiConnect() {
                        init();
                        checkBluetoothStatus();
                    }

                    @Override
                    public void onWifiDisconnect() {
                        checkBluetoothStatus();
                    }

                    @Override
                    public void onBleConnect() {
                        checkBluetoothStatus();
                    }

                    @Override
                    public void onBleDisconnect() {
                        checkBluetoothStatus();
                    }

                    @Override
                    public void onDisconnect() {
                        failedToConnectToast.show();
                        finish();
                    }
                });
    }

    /**
     * Checking the switch starts the provider and permission chain, while unchecking clears the
     * preference and stops location updates at once. A Wi‑Fi reconnect calls this again, which
     * only replaces the listener.
     */
    private void init() {
        SettingRow gpsAlwaysSendSwitch = (SettingRow) findViewById(R.id.row_gps_always_send_switch);
        gpsAlwaysSendSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkGpsProviderEnabled(GpsPermissionFor.GpsAlwaysSwitch);
                } else {
                    turnOffGpsAlwaysSwitch();
                }
            }
        });
    }

    /**
     * Lazily resolves the service and the three rows, then refreshes them. onResume and every
     * connection event come through here, so the rows exist before refreshStatus writes to them.
     */
    public void checkBluetoothStatus() {
        if (theta == null) {
            theta = ThetaApplication.getThetaService();
        }

        if (bluetoothPowerBtn == null) {
            bluetoothPowerBtn = (SettingRow) findViewById(R.id.row_turn_on_ble);
            bluetoothPowerBtn.setOnClickListener(blePowerBtnClickListener);
        }

        if (connectionStatuRow == null) {
            connectionStatuRow = (SettingRow) findViewById(R.id.row_theta_connection_status);
        }

        if (thetaNameRow == null) {
            thetaNameRow = (SettingRow) findViewById(R.id.row_theta_name);
        }

        refreshStatus();
    }

    // クリックイベントを受けてBLEをON/OFF
    private View.OnClickListener blePowerBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // There are three cases. If camera Bluetooth is on, it is turned off. If phone
            // Bluetooth is already on, the location provider and then the permission are checked
            // before turning it on. Otherwise the system is asked to enable phone Bluetooth, and
            // the answer arrives in onActivityResult under request code 10.
            try {
                if (nowBluetoothPower) {
                    turnOffBle();
                    GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "bluetooth_setting", "connect_off");
                } else if (theta.checkPhoneBluetoothPower()) {
                    checkGpsProviderEnabled(GpsPermissionFor.Bluetooth);
                } else {
                    Intent intentForTurnOnBt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intentForTurnOnBt, 10);
                }
            } catch (RemoteException e) {
                Log.d(TAG, "checkPhoneBluetoothPower", e);
            }
        }
    };

    // Bluetoothのステータスチェック
    private void refreshStatus() {
        // The Wi‑Fi link takes precedence: whenever it is anything but UNCONNECTED the camera is
        // queried, and a Bluetooth-only link counts only otherwise. With neither link the screen
        // closes.
        try {
            cameraIsConnected = theta.checkConnectionState();

            ConnectOscApiStatus wifiConnectStatus = theta.ConnectionStatusToThetaByWifi();
            BleConnectStatus bleConnectStatus = theta.ConnectionStatusToThetaByBle();

            if (wifiConnectStatus != ConnectOscApiStatus.UNCONNECTED) {
                // Here ssid is the phone's current Wi‑Fi network name, which is shown as the
                // camera name.
                ssid = WifiController.getWifiSsid(getApplicationContext());
                new GetOptionsAsyncTask(
                        getApplicationContext(),
                        new OptionNames().bluetoothPower(),
                        new GetOptionsAsyncTask.CallBackTask() {
                            @Override
                            public void onComplete(Options result) {
                                try {
                                    // Null means the camera returned no bluetoothPower value and
                                    // is treated as a lost connection; any value other than "ON"
                                    // counts as off.
                                    String flag = result.getBluetoothPower();
                                    if (flag == null) {
                                        failedToConnectToast.show();
                                        finish();
                                    } else if (flag.equals("ON")) {
                                        nowBluetoothPower = true;
                                    } else {
                                        // 保存済みのBluetoothデバイスをクリア
                                        PrefSettingOptionsUtil.setBluetoothDevicePref(
                                                getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE),
                                                "");
                                        nowBluetoothPower = false;
                                    }
                                    bluetoothPowerBtn.setTitle(getBluetoothValueText(nowBluetoothPower));
                                    connectionStatuRow.setConnectionText(cameraIsConnected);
                                    thetaNameRow.setStatus(ssid);
                                    // Over Wi‑Fi the power row is clickable, and closeDialog also
                                    // ends any dialog and timer left over from turnOnBle or
                                    // turnOffBle.
                                    bluetoothPowerBtn.setSettingEnabled(true);
                                    GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "bluetooth_setting", "connect_on");
                                    closeDialog();

                                } catch (Exception e) {
                                    // Any exception while updating the rows, such as a row still
                                    // being null, is handled as a connection failure.
                                    Log.w(TAG, "GetStateAsyncTask:onComplete:" + result);
                                    failedToConnectToast.show();
                                    finish();
                                }
                            }

                            @Override
                            public void onError(ThetaCommandResult result) {
                                Log.w(TAG, "GetOptionsAsyncTask:onError:" + result);
                                // Camera-disconnected errors get the connection toast and all
                                // other errors get the generic failure toast; either way the
                                // screen closes.
                                if (result == ThetaCommandResult.FAIL_CAMERA_DISCONNECTED) {
                                    failedToConnectToast.show();
                                } else {
                                    failMessageToast.show();
                                }
                                closeDialog();
                                finish();
                            }

                        }
                ).execute();
            } else {
                if (bleConnectStatus == BleConnectStatus.CONNECTED) {
                    // On a Bluetooth-only link the camera's serial number from the stored info
                    // response is shown as the name. The power row is disabled, so camera
                    // Bluetooth cannot be switched from here over this link.
                    InfoResponseBody info = ThetaController.info;
                    if (info != null) {
                        ssid = info.getSerialNumber();
                        nowBluetoothPower = true;
                        bluetoothPowerBtn.setTitle(getBluetoothValueText(nowBluetoothPower));
                        connectionStatuRow.setConnectionText(cameraIsConnected);
                        thetaNameRow.setStatus(ssid);
                        bluetoothPowerBtn.setSettingEnabled(false);
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        } catch (RemoteException e) {
        }
    }

    // GPSのパーミッションを確認
    private void checkGpsPermission(GpsPermissionFor gpsPermissionFor) {
        // Permission requests use code 5 for the GPS switch and code 6 for Bluetooth, so
        // onRequestPermissionsResult knows which action to resume.
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (result == PackageManager.PERMISSION_GRANTED) {
            switch (gpsPermissionFor) {
                case GpsAlwaysSwitch:
                    turnOnGpsAlwaysSwitch();
                    break;
                case Bluetooth:
                    turnOnBle();
                    break;
            }
        } else {
            switch (gpsPermissionFor) {
                case GpsAlwaysSwitch:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 5);
                    break;
                case Bluetooth:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 6);
                    break;
            }
        }
    }

    // GPS常時送信をOFFにする
    private void turnOffGpsAlwaysSwitch() {
        // Resets the switch, persists false with a synchronous commit, and stops the location
        // service.
        SettingRow gpsAlwaysSendSwitch = (SettingRow) findViewById(R.id.row_gps_always_send_switch);
        gpsAlwaysSendSwitch.setChecked(false);

        // SharedPreference
        SharedPreferences pref = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        pref.edit().putBoolean("SHARED_PREFERENCE_KEY_GPS_ALWAYS_SEND", false).commit();

        // 測位停止
        LocationService.stopService(getApplicationContext());
    }

    // GPS常時送信をONにする
    private void turnOnGpsAlwaysSwitch() {
        SettingRow gpsAlwaysSendSwitch = (SettingRow) findViewById(R.id.row_gps_always_send_switch);
        gpsAlwaysSendSwitch.setChecked(true);

        // SharedPreference
        SharedPreferences pref = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        // Both flags are written because updateGpsAlwaysSwitch shows the switch checked only when
        // both are true and the GPS provider is enabled.
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("SHARED_PREFERENCE_KEY_GPS_ALWAYS_SEND", true);
        edit.putBoolean("SHARED_PREFERENCE_KEY_GPS", true);
        edit.commit();

        // 測位開始
        LocationService.startService(getApplicationContext());
    }

    // BLEをON
    private void turnOnBle() {
        // Sets the camera option to "ON", and on success schedules attempts to link over
        // Bluetooth; if setting the option fails, Bluetooth is turned off again.
        showDialog();
        new SetOptionsAsyncTask(
                getApplicationContext(),
                (new Options()).setBluetoothPower("ON"),
                new SetOptionsAsyncTask.CallBackTask() {

                    @Override
                    public void onComplete(Options options) {
                        // The task runs on the Timer's own thread; UI work is posted to the UI thread.
                        bleConnectionTimer = new Timer();
                        bleConnectionTimerTask = new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    // connectViaBle blocks the timer's thread, and its result is
                                    // captured in a final local so the posted runnable can read
                                    // it. Success refreshes the rows and failure sets the option
                                    // back to "OFF".
                                    final boolean connected = theta.connectViaBle();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (connected) {
                                                refreshStatus();
                                            } else {
                                                turnOffBle();
                                            }
                                            closeDialog();
                                        }
                                    });
                                } catch (RemoteException e) {
                                    Log.d(TAG, "failed turnOnBle", e);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            turnOffBle();
                                        }
                                    });
                                }
                            }
                        };
                        // Every outcome of the first attempt reaches closeDialog, either directly
                        // or through the showDialog inside turnOffBle, and closeDialog cancels
                        // this timer.
                        bleConnectionTimer.schedule(bleConnectionTimerTask, timerDelayMills, timerPeriodMills);
                    }

                    @Override
                    public void onError(ThetaCommandResult result) {
                        Log.d(TAG, "failed turnOnBle:" + result);
                        turnOffBle();
                    }
                }
        ).execute();
    }

    // BLEをOFF
    private void turnOffBle() {
        // Sets the camera option to "OFF". On success or failure the local Bluetooth link is
        // dropped and the rows are refreshed. After a success the progress dialog is closed only
        // by the Wi‑Fi branch of refreshStatus.
        showDialog();
        new SetOptionsAsyncTask(
                getApplicationContext(),
                (new Options()).setBluetoothPower("OFF"),
                new SetOptionsAsyncTask.CallBackTask() {

                    @Override
                    public void onComplete(Options options) {
                        BleConnector.disconnect();
                        refreshStatus();
                    }

                    @Override
                    public void onError(ThetaCommandResult result) {
                        Log.d(TAG, "failed turnOffBle:" + result);
                        BleConnector.disconnect();
                        refreshStatus();
                        closeDialog();
                    }
                }
        ).execute();
    }

    // BLE接続エラー表示
    private void showBleConnectError() {
        // Posted to the UI thread so that a worker thread, such as the timer's, can call it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), getString(R.string.text_ble_connection_feiler), Toast.LENGTH_LONG).show();
            }
        });
    }

    // 権限付与ダイアログでの操作
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Guards against the empty arrays delivered when a request is interrupted. Only the first
        // permission is inspected, which matches the single-permission requests made in
        // checkGpsPermission. A denial turns the requested feature back off.
        boolean hasResult = permissions.length > 0 && grantResults.length > 0;
        if (hasResult && requestCode == 5 && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                turnOnGpsAlwaysSwitch();
            } else {
                turnOffGpsAlwaysSwitch();
            }
        } else if (hasResult && requestCode == 6 && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                turnOnBle();
            } else {
                turnOffBle();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // 各種アクティビティ終了後の処理
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 11 and 12 return from the location settings opened by GpsDialog, and the provider
        // is checked again because the user may have left it off. Code 10 returns from the
        // Bluetooth enable request: RESULT_OK continues to the GPS check, and any other result
        // turns camera Bluetooth off.
        if (requestCode == 11) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gpsEnabled) {
                turnOffGpsAlwaysSwitch();
            } else {
                checkGpsPermission(GpsPermissionFor.GpsAlwaysSwitch);
            }
        } else if (requestCode == 12) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gpsEnabled) {
                turnOffBle();
            } else {
                checkGpsPermission(GpsPermissionFor.Bluetooth);
            }
        } else if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                checkGpsProviderEnabled(GpsPermissionFor.Bluetooth);
            } else {
                turnOffBle();
            }
        }
    }

    // GPSがOFFだった場合の警告
    private void checkGpsProviderEnabled(GpsPermissionFor gpsPermissionFor) {
        // Example: tapping the power row with phone Bluetooth on and GPS off passes Bluetooth. The
        // dialog's OK opens settings with code 12, and on return onActivityResult re-checks the
        // provider before requesting permission with code 6.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            Bundle args = new Bundle();
            args.putString(BleSettingActivity.BundleKey.KeyGpsPermissionFor.name(), gpsPermissionFor.name());
            GpsDialog gpsDialog = new GpsDialog();
            gpsDialog.setArguments(args);
            gpsDialog.showAllowingStateLoss(getFragmentManager());
        } else {
            checkGpsPermission(gpsPermissionFor);
        }
    }

    /**
     * The enum constant's name travels in the arguments under BundleKey.KeyGpsPermissionFor and
     * valueOf turns it back, so every caller must set that argument. OK starts location settings
     * from the host activity so the result reaches onActivityResult. No casts the host to
     * BleSettingActivity to reset the feature, so this dialog works only when that activity hosts
     * it.
     */
    public static class GpsDialog extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            String gpsPermissionForName = args.getString(BleSettingActivity.BundleKey.KeyGpsPermissionFor.name());
            final GpsPermissionFor gpsPermissionFor = GpsPermissionFor.valueOf(gpsPermissionForName);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getText(R.string.text_gps_dialog_message))
                    .setPositiveButton(getResources().getText(R.string.btn_label_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            switch (gpsPermissionFor) {
                                case GpsAlwaysSwitch:
                                    getActivity().startActivityForResult(settingsIntent, 11);
                                    break;
                                case Bluetooth:
                                    getActivity().startActivityForResult(settingsIntent, 12);
                                    break;
                            }
                        }
                    })
                    .setNegativeButton(getResources().getText(R.string.btn_label_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (gpsPermissionFor) {
                                case GpsAlwaysSwitch:
                                    ((BleSettingActivity) getActivity()).turnOffGpsAlwaysSwitch();
                                    break;
                                case Bluetooth:
                                    ((BleSettingActivity) getActivity()).turnOffBle();
                                    break;
                            }
                        }
                    });
            return builder.create();
        }
    }

    /**
     * The single key that names GpsDialog's argument.
     */
    public enum BundleKey {
        KeyGpsPermissionFor,
    }

    /**
     * Names the action the location checks resume once the provider and permission are ready; it
     * selects both the request codes and the final turn-on call.
     */
    private enum GpsPermissionFor {
        // GPS設定ボタン用
        GpsAlwaysSwitch,
        // Bluetooth用
        Bluetooth,
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The rows resync on every resume, which picks up changes made in system settings while
        // the screen was away.
        updateGpsAlwaysSwitch();
        checkBluetoothStatus();
    }

    /**
     * The switch is checked only when the GPS provider is on and both stored flags are true.
     * Example: with empty preferences, gps is true and alwaysSend is false, so the switch shows
     * unchecked.
     */
    private void updateGpsAlwaysSwitch() {
        SettingRow gpsAlwaysSendSwitch = (SettingRow) findViewById(R.id.row_gps_always_send_switch);

        SharedPreferences pref = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        boolean gps = pref.getBoolean("SHARED_PREFERENCE_KEY_GPS", true);
        boolean gpsAlwaysSend = pref.getBoolean("SHARED_PREFERENCE_KEY_GPS_ALWAYS_SEND", false);
        if (gpsEnabled && gps && gpsAlwaysSend) {
            gpsAlwaysSendSwitch.setChecked(true);
        } else {
            gpsAlwaysSendSwitch.setChecked(false);
        }
    }

    /**
     * When the app is in the foreground the screen opens at once; otherwise a listener that opens
     * it is stored, and nothing opens until that listener is invoked.
     */
    public static void startView(final Activity activity) {
        if (isApplicationForeground(activity)) {
            startBleSettingView(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startBleSettingView(activity);
                }
            };
        }
    }

    private static void startBleSettingView(Activity activity) {
        Intent intent = new Intent(activity, BleSettingActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing instance and removes the
        // activities above it, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Returns the label for the opposite state: true gives "OFF" and false gives "ON".
     */
    private String getNextSwitch(boolean bluetoothPower) {
        return bluetoothPower ? "OFF" : "ON";
    }

    /**
     * True, meaning camera Bluetooth is on, yields the turn-off label, because the row offers the
     * next action.
     */
    private String getBluetoothValueText(boolean nowBluetoothPower) {
        return getString(nowBluetoothPower ? R.string.text_turn_off_ble : R.string.text_turn_on_ble);
    }

    /**
     * An existing dialog is closed first, which also cancels any running link timer, so at most
     * one progress dialog shows. Cancelling the dialog stops further link attempts.
     */
    private void showDialog() {
        if (simpleProgress != null) {
            closeDialog();
        }

        if (simpleProgress == null) {
            simpleProgress = new CancelableSimpleProgressDialogFragment() {
                @Override
                public void onCancelCallBack() {
                    if (bleConnectionTimer != null) {
                        bleConnectionTimer.cancel();
                        bleConnectionTimer = null;
                    }
                }
            };
            simpleProgress.show(getFragmentManager(), "SimpleProgressDialog");
        }
    }

    /**
     * Each step has its own try, so a failed dismiss still cancels the timer. Both fields are
     * nulled last so that showDialog creates fresh ones.
     */
    private void closeDialog() {
        try {
            if (simpleProgress != null) {
                simpleProgress.dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            Log.d(TAG, "simpleProgress null", e);
        }

        try {
            if (bleConnectionTimer != null) {
                bleConnectionTimer.cancel();
            }
        } catch (Exception e) {
            Log.d(TAG, "bleConnectionTimer null", e);
        }

        simpleProgress = null;
        bleConnectionTimer = null;
    }
}
