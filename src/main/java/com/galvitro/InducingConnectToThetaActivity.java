/*
 * A translucent dialog that asks the user to connect to the camera over Wi-Fi. On creation it
 * closes any existing camera session on a background thread. Its Wi-Fi settings and instructions
 * buttons both come back with one request code. onActivityResult then checks the Wi-Fi link,
 * starts the camera connection if needed and, based on the origin extra, reads the camera state
 * before starting the camera or opening the album. Either is refused while a plugin runs. The "do
 * not show again" choice is saved whenever the activity stops.
 */
package com.galvitro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvitro.connectiontask.GetStateAsyncTask;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.ble.BleConnector;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.State;
import com.galvitro.util.WifiController;

public class InducingConnectToThetaActivity extends ThetaBaseActivity {
    static final String TAG = "InducingConnectToTheta";

    /**
     * Key of the extra that names where the dialog was opened from; its value picks the branch in
     * onActivityResult.
     */
    static final String WHERE_IS_INDUCING_ACTIVITY_FROM = "WHERE_IS_INDUCING_ACTIVITY_FROM";
    static final String FROM_FLOATING_SHOOTING_BUTTON = "FROM_FLOATING_SHOOTING_BUTTON";
    static final String FROM_CAMERA_IMAGE_TAB = "CAMERA_IMAGE_TAB";

    /**
     * Both buttons use this code, so returning from Wi-Fi settings or from the instructions runs
     * the same connection check.
     */
    static final int REQUEST_CODE_CONNECT_WIFI = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inducing_connect_to_theta);

        LinearLayout inducingDialog = (LinearLayout) findViewById(R.id.inducing_dialog);
        inducingDialog.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // ダイアログ内のタッチは消費して何もしない。
                return true;
            }
        });

        Button wifiSettingButton = (Button) findViewById(R.id.wifi_setting);
        wifiSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings app's result code is not used; onActivityResult rechecks the actual
                // connection.
                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_CODE_CONNECT_WIFI);
            }
        });

        Button InstructionsConnectTheta = (Button) findViewById(R.id.instructions_connect_theta);
        InstructionsConnectTheta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(
                 new Intent(getApplicationContext(), ConnectionInstructionsActivity.class)
                 , REQUEST_CODE_CONNECT_WIFI);
            }
        });

        // close
        TextView textViewClose = (TextView) findViewById(R.id.textView_close);
        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 背景をクリックしたときはクローズ
        // 半透明背景レイアウト
        RelativeLayout translucentBackground = (RelativeLayout) findViewById(R.id.translucent_background);
        translucentBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 既存のセッションを閉じる
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // getInstance may return null, and then no session is closed. Exceptions are
                    // only logged, so the dialog still opens.
                    ThetaController theta = ThetaController.getInstance(getApplicationContext());
                    if ( theta != null ) {
                        theta.closeSession();
                    }
                } catch (ThetaException | ThetaIOException e) {
                    Log.d(TAG, "getInstance", e);
                }

                return null;
            }
        }.execute();
    }

    @Override
    protected void onStop() {
        // This also runs when Wi-Fi settings or the instructions cover the dialog, so a checked
        // box is saved before the user returns. commit() writes it synchronously.
        super.onStop();
        CheckBox doNotShowAgainCheckBox = (CheckBox) findViewById(R.id.do_not_show_again_checkbox);
        if (doNotShowAgainCheckBox.isChecked()) {
            SharedPreferences.Editor editor = getSharedPreferences("RICOH_THETA", MODE_PRIVATE).edit();
            editor.putBoolean("DO_NOT_SHOW_THIS_DIALOG_AGAIN", true);
            editor.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_CONNECT_WIFI:

                // Null when the dialog was started without the extra; then neither branch below
                // runs.
                String whereFrom = getIntent().getStringExtra(WHERE_IS_INDUCING_ACTIVITY_FROM);

                if ( WifiController.isConnectedToOsc(getApplicationContext()) ) {
                    // A connection is started only when neither OSC version is already connected.
                    if (    ThetaController.getConnectionStatus() != ConnectOscApiStatus.OSC1_CONNECTED
                         && ThetaController.getConnectionStatus() != ConnectOscApiStatus.OSC2_CONNECTED )
                    {
                        // The inherited service field is fetched lazily, only when this path needs
                        // it.
                        if ( thetaService == null ) {
                            ThetaApplication.getInstance();
                            thetaService = ThetaApplication.getThetaService();
                        }
                        try {
                            thetaService.startThetaConnection();
                        } catch (RemoteException e) {
                            Log.d(TAG, "onActivityResult", e);
                        }
                    }
                    // The status is read again after startThetaConnection. Going on needs an HTTP
                    // status other than UNCONNECTED, or a BLE connection.
                    if (ThetaController.getConnectionStatus() != ConnectOscApiStatus.UNCONNECTED
                            || BleConnector.getBleConnectStatus() == BleConnectStatus.CONNECTED) {
                        // From the floating shoot button a BLE link alone is enough; the camera
                        // image tab branch also needs an HTTP connection.
                        if (whereFrom != null && whereFrom.equals(FROM_FLOATING_SHOOTING_BUTTON)) {
                            GetStateAsyncTask getStateAsyncTask = new GetStateAsyncTask(getApplicationContext(), new GetStateAsyncTask.CallBackTask() {
                                @Override
                                public void onComplete(State state) {
                                    // A running plugin blocks shooting, so a toast is shown and
                                    // the dialog stays open.
                                    if (!state.isPluginRunning()) {
                                        // The dialog closes only after the camera start task has
                                        // finished.
                                        new StartCameraTask(new StartCameraTaskCallback() {
                                            @Override
                                            public void onStartPostExecute() {
                                                finish();
                                            }
                                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        isRunningPluginToast.show();
                                    }
                                }

                                @Override
                                public void onError(ThetaCommandResult thetaCommandResult) {
                                    failedToConnectToast.show();
                                    Log.d(TAG, "failedToGetState");
                                }
                            });
                            getStateAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else if (ThetaController.getConnectionStatus() != ConnectOscApiStatus.UNCONNECTED
                                && (whereFrom != null && whereFrom.equals(FROM_CAMERA_IMAGE_TAB))) {
                            GetStateAsyncTask getStateAsyncTask = new GetStateAsyncTask(getApplicationContext(), new GetStateAsyncTask.CallBackTask() {
                                @Override
                                public void onComplete(State state) {
                                    if (!state.isPluginRunning()) {
                                        // The album opens on top; this dialog is not finished
                                        // here.
                                        CameraAlbumActivity.startView(InducingConnectToThetaActivity.this);
                                    } else {
                                        isRunningPluginToast.show();
                                    }
                                }

                                @Override
                                public void onError(ThetaCommandResult thetaCommandResult) {
                                    failedToConnectToast.show();
                                    Log.d(TAG, "failedToGetState");
                                }
                            });
                            getStateAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                } else {
                    // Not connected to the camera's Wi-Fi, so the failure toast is shown and the
                    // dialog stays for another try.
                    failedToConnectToast.show();
                }
        }
    }

    /**
     * Shows the dialog now if the app is in the foreground; otherwise it stores the start in the
     * shared static listener.
     */
    public static void startView(Activity activity, String whereFrom) {
        if (isApplicationForeground(activity)) {
            startViewInducingConnectToTheta(activity, whereFrom);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewInducingConnectToTheta(activity, whereFrom);
                }
            };
        }
    }

    private static void startViewInducingConnectToTheta(Activity activity, String whereFrom) {
        Intent intent = new Intent(activity, InducingConnectToThetaActivity.class);
        // Reuses an existing instance and clears the activities above it instead of stacking
        // another dialog.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(WHERE_IS_INDUCING_ACTIVITY_FROM, whereFrom);
        activity.startActivity(intent);
    }
}
