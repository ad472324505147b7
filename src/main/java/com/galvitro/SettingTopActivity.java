/*
 * Drives the top settings screen. On create, on every resume and on each Wi-Fi, BLE or disconnect
 * event from the shared receiver, drawView asks GetConnectStatusAsyncTask for the camera's
 * connection state and Wi-Fi band. From that result it shows, hides or enables the
 * camera-dependent rows, while the news, share, manual, FAQ, app info and firmware rows get fixed
 * click actions. The static currentWlanFrequency links the status task, the frequency row and the
 * static WlanFrequencyDialog; a selection in that dialog goes through frequencyRowUpDate to the
 * camera and back into the field and the row. startView opens the screen at once or defers it
 * until the application is in the foreground.
 */
package com.galvitro;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galvitro.camera.settingvalue.AppWlanFrequency;
import com.galvitro.connectiontask.GetConnectStatusAsyncTask;
import com.galvitro.connectiontask.SetOptionsAsyncTask;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.entity.CameraFirmVersion;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.lib.ble.entity.StateTable;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.ThetaConnectStatus;
import com.galvitro.lib.http.entity.WifiConnectionMode;
import com.galvitro.receiver.ThetaEventReceiver;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.NetworkSwitcher;
import com.galvitro.view.ThetaDialogFragment;
import com.galvitro.view.settingrow.SettingRow;

/**
 * Turns off lint's fragment-validity check for this class, which covers the nested
 * WlanFrequencyDialog.
 */
@SuppressLint("ValidFragment")
public class SettingTopActivity extends SettingTabBaseActivity {
    /**
     * Shared by the activity and the static dialog code. It is written by each status result and
     * each successful frequency change, and read to label the frequency row and to preselect the
     * dialog choice. It is null until the first status result arrives.
     */
    private static AppWlanFrequency currentWlanFrequency = null;

    /**
     * Intent extra key under which the camera model name is passed to ThetaSettingActivity.
     */
    private static final String CAMERA_MODEL_NAME = "cameraModelName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before the base class's onCreate runs, so its views already exist
        // during that call.
        setContentView(R.layout.activity_setting_top);

        super.onCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // Wi-Fi connect, BLE connect and BLE disconnect redraw with true; Wi-Fi disconnect and a
        // full disconnect redraw with false. Each redraw starts a new status query.
        eventReceiver = ThetaEventReceiver.getInstance(getApplicationContext(), new ThetaEventReceiver.ThetaEventCallback() {
            @Override
            public void onWifiConnect() {
                drawView(true);
            }

            @Override
            public void onWifiDisconnect() {
                drawView(false);
            }

            @Override
            public void onBleConnect() {
                drawView(true);
            }

            @Override
            public void onBleDisconnect() {
                drawView(true);
            }

            @Override
            public void onDisconnect() {
                drawView(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // super.onResume also resets the tab bar through the base class. The rows are then
        // refreshed from a new status query, so changes made on other screens appear here.
        drawView(true);
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void drawView(boolean isCheckThetaConnecting) {
        // Rows are looked up once here and captured by the callback below, which runs only after
        // the background query completes.
        final SettingRow connectionStatusSettingRow = (SettingRow) findViewById(R.id.setting_row_connection_status);
        final SettingRow changeWifiPasswordSettingRow = (SettingRow) findViewById(R.id.setting_row_change_wifi_password);
        final SettingRow clModeSettingRow = (SettingRow) findViewById(R.id.row_cl_mode);
        final SettingRow settingRowBle = (SettingRow) findViewById(R.id.setting_row_ble_preference);
        final SettingRow settingRowTheta = (SettingRow) findViewById(R.id.setting_row_theta_preference);
        final SettingRow settingRowFrequency = (SettingRow) findViewById(R.id.setting_row_frequency);

        new GetConnectStatusAsyncTask(getApplicationContext(), new GetConnectStatusAsyncTask.CallBack() {
            // The band is stored before any row is drawn because showWlanFrequencyRow and its
            // click handler read the static field, not this parameter.
            @Override
            public void onComplete(final ThetaConnectStatus connectStatus, final AppWlanFrequency appWlanFrequency) {
                // Store the result in the static field for later use
                currentWlanFrequency = appWlanFrequency;

                // WiFi Password
                showChangeWiFiPasswordRow(connectStatus);

                //CL mode
                showClModeRow(connectStatus);

                //Wlan Frequency
                showWlanFrequencyRow(connectStatus);

                //BLE
                showBleRow(connectStatus);

                // THETA Setting
                showCameraSettingRow(connectStatus);

                // Connect Status
                showConnectionRow(connectStatus);
            }

            // Shown only while the camera is reachable over Wi-Fi. The model name comes from the
            // status of the query that drew the row.
            private void showCameraSettingRow(final ThetaConnectStatus connectStatus) {
                if (connectStatus.isConnectedWiFi()) {
                    settingRowTheta.setIcon(R.drawable.icon_setting_camera);
                    settingRowTheta.setVisibility(View.VISIBLE);
                    settingRowTheta.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            Intent intent = new Intent(SettingTopActivity.this, ThetaSettingActivity.class);
                            intent.putExtra(CAMERA_MODEL_NAME, connectStatus.getModelName());
                            startActivity(intent);
                        }
                    });
                } else {
                    settingRowTheta.setVisibility(View.GONE);
                }
            }

            private void showChangeWiFiPasswordRow(final ThetaConnectStatus connectStatus) {
                // Shown only in AP mode. The tap re-checks the connection with
                // checkCameraIsConnected, since it may have dropped after this status was fetched,
                // and shows the shared failure toast instead of opening the password screen.
                if (connectStatus.isConnectedApMode()) {
                    changeWifiPasswordSettingRow.setVisibility(View.VISIBLE);
                    changeWifiPasswordSettingRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (checkCameraIsConnected()) {
                                ChangeWifiPasswordActivity.startView(SettingTopActivity.this);
                            } else {
                                ThetaBaseActivity.failedToConnectToast.show();
                            }
                        }
                    });
                } else {
                    changeWifiPasswordSettingRow.setVisibility(View.GONE);
                }
            }

            private void showClModeRow(final ThetaConnectStatus connectStatus) {
                CameraFirmVersion cameraFirmVersion = new CameraFirmVersion();
                // Shown only in AP mode with firmware that allows CL mode; a
                // ThetaApplicationException from either check also hides the row.
                try {
                    if (connectStatus.isConnectedApMode() && cameraFirmVersion.canCLMode()) {
                        clModeSettingRow.setVisibility(View.VISIBLE);
                        clModeSettingRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                CLModeSettingActivity.startView(SettingTopActivity.this);
                            }
                        });
                    } else {
                        clModeSettingRow.setVisibility(View.GONE);
                    }
                } catch (ThetaApplicationException e) {
                    clModeSettingRow.setVisibility(View.GONE);
                }
            }

            private void showWlanFrequencyRow(final ThetaConnectStatus connectStatus) {
                boolean isSupport5g = connectStatus.isSupport5g();
                boolean isConnectedApMode = connectStatus.isConnectedApMode();
                // Three cases. Without Wi-Fi the row is hidden. With Wi-Fi and isSupport5g true,
                // it shows the current band as status and is enabled only in AP mode. With Wi-Fi
                // and isSupport5g false, it is hidden.
                if (connectStatus.isConnectedWiFi() == false) {
                    settingRowFrequency.setVisibility(View.GONE);
                } else if (isSupport5g) {
                    settingRowFrequency.setStatus(currentWlanFrequency.toString(getApplicationContext()));
                    settingRowFrequency.setSettingEnabled(isConnectedApMode);
                    settingRowFrequency.setVisibility(View.VISIBLE);
                    settingRowFrequency.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // The dialog is built at tap time from the static field, so after a
                            // successful change it preselects the new band.
                            WlanFrequencyDialog wlanFrequencyDialog = WlanFrequencyDialog.newInstance(currentWlanFrequency.getValue(),
                                    AppWlanFrequency.getNameStringList(getApplicationContext()));
                            wlanFrequencyDialog.showAllowingStateLoss(getFragmentManager());
                        }
                    });
                } else {
                    settingRowFrequency.setVisibility(View.GONE);
                }
            }

            private void showBleRow(final ThetaConnectStatus connectStatus) {
                // Below API 21 (Lollipop) the BLE row is always hidden.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    settingRowBle.setVisibility(View.GONE);
                } else {
                    CameraFirmVersion cameraFirmVersion = new CameraFirmVersion();
                    // The CL-mode branch is tested first. In CL mode with BLE-capable firmware the
                    // row is visible, but a tap only shows a long toast and never opens
                    // BleSettingActivity, even when BLE is connected with the camera on.
                    if (connectStatus.getConnectionMode() == WifiConnectionMode.CL_MODE
                            && cameraFirmVersion.canUseBle()) {
                        settingRowBle.setVisibility(View.VISIBLE);
                        settingRowBle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                Toast.makeText(getApplicationContext(), R.string.text_ble_setting_with_ap_mode, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else if ((connectStatus.isConnectedApMode() && cameraFirmVersion.canUseBle())
                            || connectStatus.isConnectedBle() && connectStatus.getCameraPower() == StateTable.CameraPower.ON) {
                        // Reached in AP mode with BLE-capable firmware, or when BLE is connected
                        // and camera power is ON. && binds tighter than ||, so BLE connected with
                        // power ON shows this row even outside AP mode.
                        settingRowBle.setVisibility(View.VISIBLE);
                        settingRowBle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                BleSettingActivity.startView(SettingTopActivity.this);
                            }
                        });
                    } else {
                        settingRowBle.setVisibility(View.GONE);
                    }
                }
            }

            private void showConnectionRow(final ThetaConnectStatus connectStatus) {
                String textStatus = "";
                // A null or unconnected status gives the offline text. A connected camera gives
                // Wi-Fi, or Wi-Fi plus BLE when BLE is also connected. A connected camera without
                // Wi-Fi gives the Bluetooth text, whatever the BLE flag says.
                if (connectStatus != null && connectStatus.isConnectedTheta()) {
                    if (connectStatus.isConnectedWiFi()) {
                        textStatus = getResources().getString(R.string.text_wifi);
                        if (connectStatus.isConnectedBle()) {
                            textStatus = getResources().getString(R.string.text_wifi_ble);
                        }
                    } else {
                        textStatus = getResources().getString(R.string.text_bluetooth);
                    }
                } else {
                    textStatus = getResources().getString(R.string.text_connection_status_offline);
                }
                connectionStatusSettingRow.setStatus(textStatus);
            }
        }).execute();

        //news
        final SettingRow newsRow = (SettingRow) findViewById(R.id.setting_row_news);
        // These listeners are set right after the query starts, without waiting for its result.
        // News, share, manual and FAQ first call switchNetworkToGeneralNetworkIfConnectedOsc and
        // open their screen only from its onSuccess callback.
        newsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                switchNetworkToGeneralNetworkIfConnectedOsc(new NetworkSwitcher.SimpleListener() {
                    @Override
                    public void onSuccess() {
                        NewsActivity.startView(SettingTopActivity.this);
                    }
                });
            }
        });

        //share
        final SettingRow sharePreferenceRow = (SettingRow) findViewById(R.id.setting_row_share_preference);
        sharePreferenceRow.setIcon(R.drawable.icon_setting_share);
        sharePreferenceRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                switchNetworkToGeneralNetworkIfConnectedOsc(new NetworkSwitcher.SimpleListener() {
                    @Override
                    public void onSuccess() {
                        ShareSettingActivity.startView(SettingTopActivity.this);
                    }
                });
            }
        });

        // User Guide
        final SettingRow manualRow = (SettingRow) findViewById(R.id.setting_row_manual);
        manualRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                switchNetworkToGeneralNetworkIfConnectedOsc(new NetworkSwitcher.SimpleListener() {
                    @Override
                    public void onSuccess() {
                        showOnlineManal();
                        // The analytics event is sent after the view intent starts, and only on
                        // the success path.
                        GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "setting_top", "read_manual");
                    }
                });
            }
        });

        // FAQ
        final SettingRow faqRow = (SettingRow) findViewById(R.id.setting_row_faq);
        faqRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                switchNetworkToGeneralNetworkIfConnectedOsc(new NetworkSwitcher.SimpleListener() {
                    @Override
                    public void onSuccess() {
                        showFaq();
                        GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "setting_top", "read_faq");
                    }
                });
            }
        });

        // Application Information
        final SettingRow appVersionSettingRow = (SettingRow) findViewById(R.id.setting_row_app_version);
        // App info and firmware update open directly, without the network switch.
        appVersionSettingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AppInfoActivity.startView(SettingTopActivity.this);
            }
        });

        // Firmware Update
        final SettingRow firmUpSettingRow = (SettingRow) findViewById(R.id.setting_row_firm_up);
        firmUpSettingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                FirmwareUpdateActivity.startView(SettingTopActivity.this);
            }
        });
    }

    public static void startView(final Activity activity) {

        // In the foreground the screen opens at once. Otherwise the start is stored in the shared
        // onActivityStartListener, replacing any listener stored earlier, and happens only when
        // that listener is invoked.
        if (isApplicationForeground(activity)) {
            startSettingTopView(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startSettingTopView(activity);
                }
            };
        }
    }

    private static void startSettingTopView(final Activity activity) {
        Intent intent = new Intent(activity, SettingTopActivity.class);
        // CLEAR_TOP with SINGLE_TOP: if this screen is already in the task, the activities above
        // it are closed and the existing instance receives the intent through onNewIntent instead
        // of being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    private void showOnlineManal() {
        // The address joins three string resources (protocol, host, manual path) and opens in
        // whatever app handles ACTION_VIEW for it. startActivity throws ActivityNotFoundException
        // if no app does.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                getString(R.string.server_protocol)
                        + getString(R.string.server_webhost)
                        + getString(R.string.uri_theta_manual)));
        startActivity(intent);
    }

    private void showFaq() {
        // Built like the manual address, with the FAQ path resource in place of the manual path.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                getString(R.string.server_protocol)
                        + getString(R.string.server_webhost)
                        + getString(R.string.uri_theta_faq)));
        startActivity(intent);
    }

    /**
     * Static so the static dialog, which holds no reference to this activity, can call it. newMode
     * is the list position chosen in the dialog; getFromIndex turns it into a band, and
     * SetOptionsAsyncTask sends that band's value to the camera.
     */
    private static void frequencyRowUpDate(final Context context, int newMode, final SettingRow frequencyRow) {
        final AppWlanFrequency appWlanFrequency = AppWlanFrequency.getFromIndex(newMode);

        SetOptionsAsyncTask task = new SetOptionsAsyncTask(context, new Options().setWlanFrequency(appWlanFrequency.getValue()),
                new SetOptionsAsyncTask.CallBackTask() {
                    // Only on success are the row status, its checked state and the static field
                    // updated, followed by an analytics event naming the new band. On error all
                    // three stay unchanged and only the failure toast appears.
                    @Override
                    public void onComplete(final Options options) {
                        frequencyRow.setStatus(appWlanFrequency.toString(context));
                        frequencyRow.setChecked(true);
                        // Store the new value in the static field
                        currentWlanFrequency = appWlanFrequency;

                        // tracking wifi frequency information
                        GoogleAnalyticsTracking.track(context,"uiAction", "change_wifi_frequency", currentWlanFrequency.toString());
                    }

                    @Override
                    public void onError(final ThetaCommandResult commandResult) {
                        ThetaBaseActivity.failedToConnectToast.show();
                    }
                });
        task.execute();
    }

    /**
     * The row is not kept in the arguments. A selection updates the row of the activity the
     * dialog is currently attached to.
     */
    private static class WlanFrequencyDialog extends ThetaDialogFragment {

        /**
         * Argument keys. The current band is stored by its value, while the dialog's choices work
         * by list position.
         */
        private static final String SELECT_INDEX = "SELECT_INDEX";
        private static final String WLAN_FREQUENCY_LIST = "WLAN_FREQUENCY_LIST";

        /**
         * index holds a band value from getValue(), not a list position. selectArray lists the
         * band names in the order that getFromIndex and getIndexId use.
         */
        public static WlanFrequencyDialog newInstance(double index, String[] selectArray) {
            WlanFrequencyDialog frag = new WlanFrequencyDialog();
            Bundle args = new Bundle();
            args.putDouble(SELECT_INDEX, index);
            args.putStringArray(WLAN_FREQUENCY_LIST, selectArray);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The stored value is mapped back to a band whose getIndexId picks the preselected
            // entry. The names list must therefore follow the same order as getIndexId and
            // getFromIndex.
            double index = getArguments().getDouble(SELECT_INDEX);
            String[] text = getArguments().getStringArray(WLAN_FREQUENCY_LIST);

            AppWlanFrequency appWlanFrequency
                    = AppWlanFrequency.getFromValue(index);

            // The dialog is themed with the ThetaDialog style through a wrapped context.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent and set as the dialog's view, so the caution text appears
            // together with the choice list.
            View content = inflater.inflate(R.layout.dialog_addtional_text_content, null);
            TextView additionalText = (TextView) content.findViewById(R.id.additional_text);
            additionalText.setText(getString(R.string.text_frequency_caution));
            builder.setView(content);

            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.text_frequency);
            builder.setSingleChoiceItems(text, appWlanFrequency.getIndexId(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // The row is looked up in whichever activity the dialog is attached to at tap
                    // time, and the application context is passed on to the update.
                    Context context = getActivity().getApplication().getApplicationContext();
                    SettingRow frequencyRow = (SettingRow) getActivity().findViewById(R.id.setting_row_frequency);
                    frequencyRowUpDate(context, which, frequencyRow);
                    // The dialog closes at once. The row changes later, and only if the camera
                    // confirms the new band.
                    dismissAllowingStateLoss();
                }
            });
            return builder.create();
        }
    }



}
