/*
 * Shows read-only device information for the connected device. onCreate sets the layout and
 * toolbar, then registers a connection callback that closes the screen when Wi‑Fi or the device
 * disconnects, then starts GetDeviceConstantsTask. That task reads the values from the
 * ThetaController singleton off the UI thread, and onPostExecute shows either a single
 * "disconnected" row or one row per value. startView opens the screen right away when the
 * application is in the foreground; otherwise it stores a listener in the shared static
 * onActivityStartListener so the screen can be opened later.
 */
package com.galvitro;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.receiver.ThetaEventReceiver;

/**
 * Device information screen.
 */
public class DeviceInfoActivity extends SettingTabBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout is set before super.onCreate, so the base class setup runs with this screen's
        // views already in place.
        setContentView(R.layout.activity_device_info);

        super.onCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Only Wi‑Fi disconnect and general disconnect act: each shows the connection-failure
        // toast and closes the screen. Wi‑Fi connect, BLE connect and BLE disconnect do nothing.
        eventReceiver = ThetaEventReceiver.getInstance(getApplicationContext(), new ThetaEventReceiver.ThetaEventCallback() {
            @Override
            public void onWifiConnect() {
                // ignore
            }

            @Override
            public void onWifiDisconnect() {
                failedToConnectToast.show();
                finish();
            }

            @Override
            public void onBleConnect() {
                // ignore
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
        // Started after the receiver is registered, so a disconnect during the fetch still closes
        // the screen.
        new GetDeviceConstantsTask().execute();
    }

    /**
     * In the background case nothing starts now. The listener captures the activity and replaces
     * any listener stored earlier, so only the latest request is kept.
     */
    public static void startView(final Activity activity) {
        if (isApplicationForeground(activity)) {
            startDeviceInfoView(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startDeviceInfoView(activity);
                }
            };
        }
    }

    private static void startDeviceInfoView(Activity activity) {
        Intent intent = new Intent(activity, DeviceInfoActivity.class);
        // With CLEAR_TOP, if this screen is already in the task, the activities above it are
        // removed. SINGLE_TOP then makes the existing instance receive the intent instead of a new
        // instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /** Async task that collects and displays device information;
     *   device connection status, model name, firmware version,
     *   serial number, IP address, and WLAN MAC address. */
    private class GetDeviceConstantsTask extends AsyncTask<Void, Void, Void> {
        /**
         * These fields are written on the background thread and read in onPostExecute. A null
         * value means the value was not obtained.
         */
        private String modelName;
        private String firmwareVersion;
        private String serialNumber;
        private String macAddress;
        private String ipAddress;

        @Override
        protected Void doInBackground(Void... params) {
            // If getInfo throws, none of the fields are set, so all of them stay null. The IP
            // address comes from a static call and does not depend on the info response.
            try {
                ThetaController theta = ThetaController.getInstance(getApplicationContext());
                InfoResponseBody irb = theta.getInfo();
                modelName = irb.getModel();
                firmwareVersion = irb.getFirmwareVersion();
                serialNumber = irb.getSerialNumber();
                macAddress = irb.getWlanMacAddress();
                ipAddress = ThetaController.getIpAddress();
            } catch (ThetaException e) {
                Log.e("GetDeviceConstantsTask", "Theta getDeviceConstants ThetaException", e);
            } catch (ThetaIOException e) {
                Log.e("GetDeviceConstantsTask", "Theta getDeviceConstants ThetaIOException", e);
            }

            // Results travel through the fields, not through the return value.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            LinearLayout layoutDisconnect = (LinearLayout)findViewById(R.id.device_info_disconnect);
            LinearLayout layoutModel = (LinearLayout)findViewById(R.id.device_info_model);
            LinearLayout layoutFirm = (LinearLayout)findViewById(R.id.device_info_firm);
            LinearLayout layoutSerial = (LinearLayout)findViewById(R.id.device_info_serial);
            LinearLayout layoutIpAddress = (LinearLayout)findViewById(R.id.device_info_ip_address);
            LinearLayout layoutMacAddress = (LinearLayout)findViewById(R.id.device_info_mac_address);

            // Every row is hidden first, so only the rows chosen below end up visible.
            layoutDisconnect.setVisibility(View.GONE);
            layoutModel.setVisibility(View.GONE);
            layoutFirm.setVisibility(View.GONE);
            layoutSerial.setVisibility(View.GONE);
            layoutIpAddress.setVisibility(View.GONE);
            layoutMacAddress.setVisibility(View.GONE);

            // Only model, serial and firmware decide the disconnected state; IP and MAC are
            // ignored here. Example: getInfo throws, all three are null, and only the disconnected
            // row is shown.
            if (modelName == null && serialNumber == null && firmwareVersion == null) {
                layoutDisconnect.setVisibility(View.VISIBLE);
                makeSettingRow(R.id.device_info_disconnect,
                        getString(R.string.text_wifi_status_disconnected),
                        null, null, null, SettingTabBaseActivity.SettingRowStatus.CHECKBOX_INVISIBLE);

            } else {
                // A missing value is shown as "----", so its row still appears as long as at least
                // one of the three key values exists.
                if (modelName  == null)        modelName = "----";
                makeSettingRow(R.id.device_info_model,
                        getString(R.string.model), modelName,
                        null, null, SettingTabBaseActivity.SettingRowStatus.CHECKBOX_INVISIBLE);
                layoutModel.setVisibility(View.VISIBLE);

                if (firmwareVersion  == null)  firmwareVersion = "----";
                makeSettingRow(R.id.device_info_firm,
                        getString(R.string.firmware_version), firmwareVersion,
                        null, null, SettingTabBaseActivity.SettingRowStatus.CHECKBOX_INVISIBLE);
                layoutFirm.setVisibility(View.VISIBLE);

                if (serialNumber  == null)     serialNumber = "----";
                makeSettingRow(R.id.device_info_serial,
                        getString(R.string.serial_number), serialNumber,
                        null, null, SettingTabBaseActivity.SettingRowStatus.CHECKBOX_INVISIBLE);
                layoutSerial.setVisibility(View.VISIBLE);

                if (ipAddress  == null)        ipAddress = "----";
                makeSettingRow(R.id.device_info_ip_address,
                        getString(R.string.wlan_ip_address), ipAddress,
                        null, null, SettingTabBaseActivity.SettingRowStatus.CHECKBOX_INVISIBLE);
                layoutIpAddress.setVisibility(View.VISIBLE);

                // Unlike the other rows, a missing MAC address hides its row instead of showing
                // "----".
                if (macAddress  == null) {
                    layoutMacAddress.setVisibility(View.GONE);
                } else {
                    makeSettingRow(R.id.device_info_mac_address,
                            getString(R.string.wlan_mac_address), macAddress,
                            null, null, SettingTabBaseActivity.SettingRowStatus.CHECKBOX_INVISIBLE);
                    layoutMacAddress.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
