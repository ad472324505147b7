/*
 * Abstract base for the exposure-control shooting screens. In onCreate it checks the camera link,
 * registers the service callback and two receivers, and wires the settings, shoot-mode, still,
 * video and album buttons and the preview switch. Each capture-parameter selector follows the same
 * path: its onStopped builds Options from the stored preferences, SetOptionsAsyncTask sends them,
 * and onComplete writes the camera's reply back to the preferences. The static toasts, the static
 * service handle and ThetaController.info are shared with the static helpers
 * changeStillCaptureMode and changeView, so makeToast must have run in some instance before those
 * helpers can show a toast. Preview frames arrive through thetaServiceCallback and go to whichever
 * view currentPreviewMode selects; finish undoes the registrations made in onCreate.
 */
package com.galvitro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.galvitro.camera.settingvalue.AppColorTemperature;
import com.galvitro.camera.settingvalue.AppExposureCompensation;
import com.galvitro.camera.settingvalue.AppExposureProgram;
import com.galvitro.camera.settingvalue.AppFilterOption;
import com.galvitro.camera.settingvalue.AppIsoSpeed;
import com.galvitro.camera.settingvalue.AppShutterSpeed;
import com.galvitro.camera.settingvalue.AppWhiteBalance;
import com.galvitro.connectiontask.GetOptionsAsyncTask;
import com.galvitro.connectiontask.GetStateAsyncTask;
import com.galvitro.connectiontask.SetOptionsAsyncTask;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ble.BleConnector;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.ble.entity.OptionsTable;
import com.galvitro.lib.ble.entity.StateTable;
import com.galvitro.lib.http.entity.CameraState;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.GpsInfo;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.State;
import com.galvitro.opengl.FullScreenPreviewRenderer;
import com.galvitro.opengl.SightPosition;
import com.galvitro.receiver.ChangeCapturingScreenReceiver;
import com.galvitro.receiver.ThetaEventReceiver;
import com.galvitro.service.LocationService;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.PrefSettingOptionsUtil;
import com.galvitro.util.SettingOptionsUtil;
import com.galvitro.util.ThetaLibUtil;
import com.galvitro.view.EquiPreviewSurfaceView;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.ThetaDialogFragment;
import com.galvitro.view.shooting.CaptureParameterView;
import com.galvitro.view.shooting.listener.OnStoppedListPositionListener;
import com.galvitro.view.shooting.parts.CaptureSettingViewContainer;
import com.galvitro.view.shooting.parts.ScrollImageView;
import com.galvitro.view.shooting.parts.ScrollTextView;
import com.galvitro.view.shooting.parts.SeekBarView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * 露出制御・ISO制御・WB制御用のベースActivityです.<br>
 * THETA接続、設定変更、プレビューのセットアップ、プレビューの表示非表示、
 * シャッターボタンの状態変更などの処理をまとめています.
 */
public abstract class ShootingBaseActivity extends AppCompatActivity {

    private static final String TAG = "ShootingBase";

    /**
     * Both request codes are checked in onActivityResult and lead to the same changeView call, so
     * the settings screen that returns decides nothing beyond triggering a fresh choice of
     * shooting screen.
     */
    protected static final int REQUEST_CODE_OPEN_MOVIESETTING = 2;
    protected static final int REQUEST_CODE_OPEN_OTHERCAPTURESETTING = 1;

    /**
     * Preference key holding a PreviewModeValue id (1, 2 or 3); initPreviewButton reads it and
     * every tap on the preview switch writes the next mode's id back.
     */
    private static final String SHARED_PREFERENCE_PREVIEW_MODE = "SHARED_PREFERENCE_PREVIEW_MODE";

    /**
     * Fragment tag for the progress dialog shown while the shoot-mode button waits for the
     * camera's exposure program options.
     */
    public static final String DIALOG_TAG_SIMPLE_PROGRESS = "SimpleProgressDialog";

    // 接続失敗時のToast
    protected static Toast failedToConnectToast;

    //Auto時のModeChange Toast
    protected static Toast toastAutoMode;

    //Shutter時のModeChange Toast
    protected static Toast toastShutterMode;

    //ISO時のModeChange Toast
    protected static Toast toastIsoMode;

    //Manual時のModeChange Toast
    protected static Toast toastManualMode;

    // プレビュー表示モード
    // OFF until initPreviewButton reads the stored mode: the service's preview thread may deliver a
    // frame as soon as onCreate registers the callback, and such a frame is dropped.
    protected PreviewModeValue currentPreviewMode = PreviewModeValue.OFF;

    // 現在の設定が適用されているモード
    protected AppExposureProgram currentExposureProgram;
    /**
     * Derived from the camera's exposure program in onCreate and again in toCameraBusy; it is null
     * when the program matches none of the four ShootModeValue entries, which is why toCameraBusy
     * checks it before reading its icon.
     */
    protected ShootModeValue currentShootMode;

    // サービスとの接続状態
    protected static ThetaServiceInterface thetaService = null;

    // カメラ情報を格納するクラスのインスタンス
    protected InfoResponseBody info;
    /**
     * Private preference file shared with the static helpers and the settings utilities; it holds
     * the stored shooting options, the GPS flag, the still-capture mode and the preview mode.
     */
    protected SharedPreferences pref;

    // THETA接続状態の変化を受け取るReceiver
    protected ThetaEventReceiver eventReceiver = null;

    // ショット種別が自動的に変更させる為の変更を受け取るReceiver
    private ChangeCapturingScreenReceiver changeScreenReceiver = null;

    // 全画面プレビュー用のRenderer
    private FullScreenPreviewRenderer fullScreenPreviewRenderer = null;

    // 球体操作のジェスチャー検出
    private GestureDetector simpleGesDetector;
    // ピンチ操作のジェスチャー検出
    private ScaleGestureDetector scaleGesDetector;

    /**
     * Starts as WAITING; the protected setter below is the way subclasses move it between WAITING
     * and CAPTURING.
     */
    protected CaptureStatusValue  currentCaptureStatus = CaptureStatusValue.WAITING;

    protected void setCurrentCaptureStatus(CaptureStatusValue status){
        currentCaptureStatus = status;
    }

    /**
     * Static so any Activity can call it: it asks the camera for exposureDelay, captureMode and
     * fileFormat, reconciles the answer with the stored options and the still-capture-mode
     * preference, and calls ShootingActivityHandler.changeShootingActivity only when the screen
     * has to change. The preference is set to 3 when the camera reports a delay above zero and
     * back to 0 otherwise. Every failure path shows failedToConnectToast and finishes the given
     * activity, so makeToast must already have run in an earlier instance.
     */
    public static void changeStillCaptureMode(final Activity activity){

        // Read from the passed activity rather than the pref field, because a static method has no
        // instance; the file name matches the one onCreate opens.
        final SharedPreferences pref = activity.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        // このアプリでの撮影モードを取得
        int stillCaptureMode = pref.getInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE", 0);

        // No camera info loaded means no model for the preference update below, so the caller is
        // closed instead.
        final InfoResponseBody info = ThetaController.info;
        if (info == null) {
            failedToConnectToast.show();
            activity.finish();
            return;
        }

        // Loaded before the task starts, so the callback compares the camera's answer against the
        // stored state from the moment of the call; the same object is updated in place when the
        // capture mode differs.
        final Options finalPrefOptions = PrefSettingOptionsUtil.loadShootingOptions(pref);
        GetOptionsAsyncTask task = new GetOptionsAsyncTask(activity.getApplicationContext(), (new OptionNames()).exposureDelay().captureMode().fileFormat(), new GetOptionsAsyncTask.CallBackTask(){
            @Override
            public void onComplete(Options result) {
                // A null result is treated exactly like a connection error: toast and close.
                if(result == null){
                    failedToConnectToast.show();
                    activity.finish();
                    return;
                }

                // The editor is created up front but only committed in the branches that actually
                // change the still-capture-mode value.
                SharedPreferences.Editor edit = pref.edit();

                // 撮影モードが切り替わった場合
                if (!finalPrefOptions.getCaptureMode().equals(result.getCaptureMode())) {
                    // 撮影モードを更新
                    finalPrefOptions.setCaptureMode(result.getCaptureMode());
                    // SharedPreferenceに反映
                    PrefSettingOptionsUtil.updateShootingOptions(pref, finalPrefOptions, info.getModel());

                    // Capture mode changed to image: with a delay of 2 the preference becomes 3
                    // and is committed before the switch call; with a delay of 0 the switch
                    // happens without touching the preference.
                    if(result.getCaptureMode().equals("image")){

                        if (result.getExposureDelay() > 0) {
                            // プリファレンスの撮影モードを遅延ありに変更
                            edit.putInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE", 3);
                            edit.commit();
                            ShootingActivityHandler.changeShootingActivity(activity);

                        } else {
                            ShootingActivityHandler.changeShootingActivity(activity);
                        }

                    } else if (ThetaLibUtil.CAPTURE_MODE_VIDEO.contains(result.getCaptureMode())) {

                        // プリファレンスの撮影モードを通常静止画撮影に変更
                        if (stillCaptureMode == 3) {
                            // Leaving still capture for video resets a stored 3 to 0; a stored 0
                            // is left alone, and the switch below happens in both cases.
                            edit.putInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE", 0);
                            edit.commit();
                        }
                        // In the changed-mode path the screen switch is requested for image and
                        // video results alike; a capture mode that is neither leaves the screen as
                        // it is after the options update.
                        ShootingActivityHandler.changeShootingActivity(activity);
                    }


                    // 撮影モードが変わっていない場合
                } else {
                    // モードが静止画の撮影モードの場合
                    if(result.getCaptureMode().equals("image")) {

                        // Capture mode unchanged: the screen only switches when the delay state
                        // flips. Stored 0 with delay 2 stores 3 and switches; stored 3 with delay
                        // 0 stores 0 and switches; stored 3 with delay 2, or stored 0 with delay
                        // 0, does nothing. An unchanged non-image mode does nothing at all.
                        if (result.getExposureDelay() > 0) {

                            // シャッター遅延の状態が変わっていなければアクティビティの更新は必要なし
                            if (stillCaptureMode != 3) {
                                // プリファレンスの撮影モードを遅延ありに変更
                                edit.putInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE", 3);
                                edit.commit();
                                ShootingActivityHandler.changeShootingActivity(activity);
                            }

                        } else {

                            if (stillCaptureMode == 3) {
                                // プリファレンスの撮影モードを通常静止画撮影に変更
                                edit.putInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE", 0);
                                edit.commit();
                                ShootingActivityHandler.changeShootingActivity(activity);
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(ThetaCommandResult result){
                // Errors are logged with the command result and end the caller the same way as a
                // missing result.
                Log.w("ShootingBase", "GetOptionsAsyncTask:onError:"+result);
                failedToConnectToast.show();
                activity.finish();
            }
        });
        // Run on the thread pool, so it proceeds in parallel instead of queuing behind tasks
        // started with execute(), which share AsyncTask's serial executor.
        task.executeOnExecutor(GetOptionsAsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState_) {
        // The views looked up further down must already be in this activity's layout when this
        // method reaches them, or the listener setup fails.
        super.onCreate(savedInstanceState_);

        // Toasts are built first because every failure path below shows failedToConnectToast.
        makeToast();

        pref = getSharedPreferences("RICOH_THETA",Context.MODE_PRIVATE);
        ThetaApplication.getInstance();
        // The service handle is a static field, so each new instance overwrites the one used by
        // the static helpers.
        thetaService = ThetaApplication.getThetaService();

        // Snapshot of the camera info; the model string from it is passed to every option
        // adjustment and preference update in this class.
        info = ThetaController.info;

        // finish() does not end onCreate, which is why all remaining setup sits in the else block.
        if (info == null ) {
            failedToConnectToast.show();
            finish();
        }else {
            try {
                // Wi-Fi connect and disconnect are handled the same way: update checks are
                // restarted and initPreviewButton reruns, so the album button and the preview
                // switch follow the link that is now up.
                eventReceiver = ThetaEventReceiver.getInstance(getApplicationContext(),
                        new ThetaEventReceiver.ThetaEventCallback() {
                            @Override
                            public void onDisconnect() {
                                // Losing the camera entirely closes the screen; finish also tears
                                // down this receiver.
                                failedToConnectToast.show();
                                finish();
                            }

                            @Override
                            public void onWifiConnect() {
                                // Stop and start are paired, matching the disconnect case; a
                                // RemoteException from either call closes the screen, though
                                // initPreviewButton still runs after finish.
                                try {
                                    thetaService.stopCheckForUpdate();
                                    thetaService.startCheckForUpdate(null);
                                } catch (RemoteException e) {
                                    failedToConnectToast.show();
                                    finish();
                                }
                                // With Wi-Fi back, initPreviewButton re-enables the album button
                                // and shows the preview switch again.
                                initPreviewButton();
                            }

                            @Override
                            public void onWifiDisconnect() {
                                try {
                                    thetaService.stopCheckForUpdate();
                                    thetaService.startCheckForUpdate(null);
                                } catch (RemoteException e) {
                                    failedToConnectToast.show();
                                    finish();
                                }

                                // If Wi-Fi is lost while BLE stays connected, initPreviewButton
                                // hides the preview switch and shows the no-preview container.
                                initPreviewButton();
                            }

                            // BLE link changes are received but cause no action on this screen.
                            @Override
                            public void onBleConnect() {

                            }

                            @Override
                            public void onBleDisconnect() {

                            }
                        });//eventReceiver

                // THETAとWiFiまたはBLEで接続されているか確認
                if (thetaService == null || thetaService.ConnectionStatusToThetaByWifi() == ConnectOscApiStatus.UNCONNECTED && thetaService.ConnectionStatusToThetaByBle() == BleConnectStatus.UNCONNECTED) {
                    // Reached when there is no service, or when Wi-Fi and BLE both report
                    // UNCONNECTED; && binds tighter than ||, so one connected link is enough to go
                    // on.
                    failedToConnectToast.show();
                    finish();
                    return;
                } else {
                    // From here on, preview frames and battery updates can arrive; finish is the
                    // only place that unregisters this callback.
                    thetaService.registerThetaServiceCallback(thetaServiceCallback);

                    // These options drive the initial shoot mode; without them the screen cannot
                    // be set up, so it closes.
                    Options currentOptions = thetaService.getShootingOptions();

                    if(currentOptions == null) {
                        // 撮影モード設定情報を取得できなかった場合
                        failedToConnectToast.show();
                        //THETAからの設定取得失敗
                        finish();
                        return;
                    }

                    // NOTE THETA S のライブストリーミング中の場合、アクティビティを起動しない
                    String captureMode = thetaService.getOptions(new OptionNames().captureMode()).getCaptureMode();
                    // Constant-first equals keeps a null model or capture mode from throwing; the
                    // check only blocks that one model while its capture mode is live streaming.
                    if ("RICOH THETA S".equals(info.getModel()) && "_liveStreaming".equals(captureMode)) {

                        ThetaBaseActivity.failCameraStartByLiveStreaming.show();

                        finish();
                        return;
                    }

                    // カメラの撮影モードを取得
                    currentShootMode = ShootModeValue.getFromExposureProgram(currentOptions.getExposureProgram());
                }
            } catch (RemoteException e) {
                // A RemoteException from any service call in the block above ends setup the same
                // way as a failed connection check.
                Log.d(TAG, "RemoteException:startThetaConnection:", e);
                failedToConnectToast.show();
                finish();
                return;
            }

            // カメラの設定を保持する View を取得
            final CaptureParameterView captureParameterView = (CaptureParameterView)findViewById(R.id.capture_parameter);

            // カメラの設定ボタン
            ImageView captureSetting =  (ImageView) findViewById(R.id.capture_setting);
            // 撮影モード切替ボタン
            final ImageButton btnChangeShootMode = (ImageButton)findViewById(R.id.btn_shoot_mode);

            // 静止画モードボタン
            ImageButton btnModeCamera = (ImageButton)findViewById(R.id.mode_camera);
            // 動画モードボタン
            ImageButton btnModeVideo = (ImageButton)findViewById(R.id.mode_video);

            // THETA撮影したファイル一覧画面に移動ボタン
            ImageButton btnMoveToAlbum = (ImageButton)findViewById(R.id.btn_move_to_album);

            // Opens the settings screen only when the camera can be reached: Wi-Fi connected, or
            // BLE connected with the camera power ON. Example: Wi-Fi UNCONNECTED, BLE CONNECTED,
            // power SLEEP closes the screen after dropping BLE; Wi-Fi connected skips the BLE and
            // power checks entirely.
            captureSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // WiFi未接続かつ電源ONのカメラとBLEで接続されていない場合はfailedToConnectToastを表示する
                    try {
                        if (thetaService.ConnectionStatusToThetaByWifi() == ConnectOscApiStatus.UNCONNECTED && (thetaService.ConnectionStatusToThetaByBle() != BleConnectStatus.CONNECTED || thetaService.getCameraPower() != StateTable.CameraPower.ON.getValue())) {
                            // The BLE link to a sleeping camera is closed before leaving, so it is
                            // not kept open for a camera this screen cannot use.
                            if (thetaService.ConnectionStatusToThetaByBle() == BleConnectStatus.CONNECTED && thetaService.getCameraPower() == StateTable.CameraPower.SLEEP.getValue()) {
                                BleConnector.disconnect();
                            }
                            failedToConnectToast.show();
                            finish();
                            return;
                        }else {
                            // SharedPreferenceの撮影モードに応じて設定画面を切り替える
                            Options prefOptions = PrefSettingOptionsUtil.loadShootingOptions(pref);

                            // The stored capture mode, not the camera's live mode, picks the
                            // settings screen: the image name opens ShootSettingActivity, any
                            // other value opens MovieSettingActivity.
                            if (prefOptions.getCaptureMode().equals(OptionsTable.CaptureMode.IMAGE.getName())) {
                                ShootSettingActivity.startView(ShootingBaseActivity.this);
                            } else {
                                MovieSettingActivity.startView(ShootingBaseActivity.this);
                            }
                        }
                    } catch (RemoteException e) {
                        Log.d(TAG, "RemoteException:getCameraPower:", e);
                        failedToConnectToast.show();
                        finish();
                    }
                }
            });

            // The button is disabled at the tap so a second tap cannot open another dialog;
            // ShootModeDialog.onDestroy is what enables it again.
            btnChangeShootMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v_) {
                    btnChangeShootMode.setEnabled(false);

                    final SimpleProgressDialogFragment progressDialog = new SimpleProgressDialogFragment();
                    // The progress dialog is dismissed either by the ShootModeDialog constructor
                    // or by onError.
                    progressDialog.show(getFragmentManager(), DIALOG_TAG_SIMPLE_PROGRESS);

                    // Requests the current exposure program together with the supported list.
                    GetOptionsAsyncTask task = new GetOptionsAsyncTask(getApplicationContext(), (new OptionNames()).exposureProgram().exposureProgramSupport(), new GetOptionsAsyncTask.CallBackTask(){

                        @Override
                        public void onComplete(Options result) {
                            // 現在の露出プログラムを選択状態にして撮影モード選択ダイアログを表示
                            int exposureProgram = result.getExposureProgram();
                            // indexOf returns -1 when the camera's program is not in the app's
                            // list; a single-choice list given -1 shows with no item checked.
                            List<Integer> exposureProgramList = AppExposureProgram.getexposureProgramList();
                            int selectIndex = exposureProgramList.indexOf(exposureProgram);

                            // The progress dialog and the button travel into the dialog so it can
                            // dismiss the first and re-enable the second.
                            ShootModeDialog shootModeDialog = new ShootModeDialog(AppExposureProgram.getNameStringList(getApplicationContext()), selectIndex, progressDialog, btnChangeShootMode);
                            shootModeDialog.showAllowingStateLoss(getFragmentManager());
                        }

                        @Override
                        public void onError(ThetaCommandResult result){
                            Log.w(TAG, "GetOptionsAsyncTask:onError:"+result);
                            progressDialog.dismiss();
                            failedToConnectToast.show();
                            finish();
                        }
                    });
                    // execute() runs on AsyncTask's serial executor, unlike the thread-pool tasks
                    // used elsewhere, so this request waits behind any other serial task.
                    task.execute();
                }
            });

            // 静止画モード
            btnModeCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v_) {

                    // Only the capture mode is set; once the camera accepts it, changeView picks
                    // the shooting screen for the new mode.
                    Options newOptions = new Options();
                    newOptions.setCaptureMode("image");

                    SetOptionsAsyncTask task = new SetOptionsAsyncTask(getApplicationContext(), newOptions, new SetOptionsAsyncTask.CallBackTask(){
                        @Override
                        public void onComplete(Options options_) {
                            changeView(ShootingBaseActivity.this);
                        }

                        @Override
                        public void onError(ThetaCommandResult result){
                            // A busy camera only shows a toast and keeps the screen open; any
                            // other error closes it.
                            if(result.equals(ThetaCommandResult.FAIL_DEVICE_BUSY)){
                                ThetaBaseActivity.deviceBusyToast.show();
                            }else{
                                failedToConnectToast.show();
                                finish();
                            }
                        }
                    });
                    task.execute();
                }
            });

            // 動画モード
            btnModeVideo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Options newOptions = new Options();

                    newOptions.setCaptureMode(ThetaLibUtil.CAPTURE_MODE_VIDEO);

                    SetOptionsAsyncTask task = new SetOptionsAsyncTask(getApplicationContext(), newOptions, new SetOptionsAsyncTask.CallBackTask(){
                        @Override
                        public void onComplete(Options options_) {
                            // As with the still button, the new screen is chosen only after the
                            // camera confirms the change.
                            changeView(ShootingBaseActivity.this);
                        }

                        @Override
                        public void onError(ThetaCommandResult result){
                            if(result.equals(ThetaCommandResult.FAIL_DEVICE_BUSY)){
                                ThetaBaseActivity.deviceBusyToast.show();
                            }else{
                                failedToConnectToast.show();
                                finish();
                            }
                        }
                    });
                    task.execute();
                }
            });


            // アルバム画面への移動ボタンのリスナーを登録
            btnMoveToAlbum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // State のプラグインの起動状態を確認
                    GetStateAsyncTask task = new GetStateAsyncTask(getApplicationContext(), new GetStateAsyncTask.CallBackTask(){

                        @Override
                        public void onComplete(State state) {
                            if(!state.isPluginRunning()) {
                                CameraAlbumActivity.startView(ShootingBaseActivity.this);
                            } else {
                                ThetaBaseActivity.isRunningPluginToast.show();
                            }
                        }

                        @Override
                        public void onError(ThetaCommandResult result){
                            // A failed state query is only logged: no toast, and the album does
                            // not open.
                            Log.d(TAG, "failedToGetState");
                        }
                    });
                    // Runs on the thread pool so the album check does not wait behind serial
                    // tasks.
                    task.executeOnExecutor(GetStateAsyncTask.THREAD_POOL_EXECUTOR);
                }
            });


            // 全画面プレビューとセルフィー用プレビューの設定
            initPreview();
            // プレビューボタンの設定
            initPreviewButton();

            // Screen-type changes for other standby, video standby, composite shooting and video
            // capture all re-pick the screen through changeView; the remaining callbacks do
            // nothing on this screen.
            changeScreenReceiver = ChangeCapturingScreenReceiver.getInstance(getApplicationContext(), new ChangeCapturingScreenReceiver.ScreenTypeCallback() {
                @Override
                public void toOtherStandby() {
                    changeView(ShootingBaseActivity.this);
                }

                @Override
                public void toVideoStandby() {
                    changeView(ShootingBaseActivity.this);
                }

                @Override
                public void toCompositeShooting() {
                    changeView(ShootingBaseActivity.this);
                }

                // カメラとの接続が失われた場合に画面を終了する
                @Override
                public void toCameraDisconnect() {

                    // The connection is closed before the toast; if closing throws, the exception
                    // is logged, the toast is skipped and finish still runs.
                    try {
                        // 接続を閉じる
                        thetaService.closeThetaConnection();
                        failedToConnectToast.show();
                    } catch (RemoteException e) {
                        Log.d(TAG, "RemoteException:closeThetaConnection:", e);
                    }

                    finish();
                }

                @Override
                public void toCameraBusy(){

                    try {
                        // A busy camera rolls the parameter view back to the camera's state: the
                        // open selector closes, the shoot mode is re-read, the selectors are
                        // rebuilt without a toast and the mode icon is refreshed.
                        captureParameterView.closeSelectorArea();

                        currentShootMode = ShootModeValue.getFromExposureProgram(thetaService.getShootingOptions().getExposureProgram());

                        changeParameterViewFromShootMode(thetaService.getShootingOptions(),false);

                        ImageButton btnChangeShootMode = (ImageButton)findViewById(R.id.btn_shoot_mode);
                        // currentShootMode is null when the camera's program matches no
                        // ShootModeValue; the icon is then left unchanged.
                        if (currentShootMode != null) {
                            btnChangeShootMode.setImageResource(currentShootMode.getResourceId());
                        }
                    } catch (RemoteException e) {
                        Log.d(TAG, "RemoteException:toCameraBusy:", e);
                    }
                }

                @Override
                public void toSelfTimerStandby () {}
                @Override
                public void toSingleShooting () {}
                @Override
                public void toIntervalShooting () {}
                @Override
                public void toSelfTimerCountDowning () {}
                @Override
                public void toPictureTransferring () {}
                @Override
                public void toAutoBracketShooting () {}
                @Override
                public void toFileUriChange (String folder) {}
                @Override
                public void toVideoCapturing () {
                    // Video capture starting on the camera also triggers a screen re-pick.
                    changeView(ShootingBaseActivity.this);
                }
                @Override
                public void toLiveStreaming () {}
            }); // screenReceiver
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Paired with activityStop in onPause.
        EasyTracker.getInstance(this).activityStart(this);

        // Runs the screen change that changeView deferred while the app was in the background,
        // then clears it so it fires only once.
        if(ThetaBaseActivity.onActivityStartListener != null) {
            ThetaBaseActivity.onActivityStartListener.onStartActivity();
            ThetaBaseActivity.onActivityStartListener = null;
        }

        try {
            // Update checks run only between onResume and onPause, where they are stopped again.
            thetaService.startCheckForUpdate(null);
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException:startCheckForUpdate:", e);
        }


        // The GPS flag defaults to true, so a missing key counts as enabled and triggers the
        // permission check.
        boolean gps = pref.getBoolean("SHARED_PREFERENCE_KEY_GPS",true);
        if (gps){
            // With permission held the location service starts at once; a SecurityException is
            // only logged.
            if (ContextCompat.checkSelfPermission(this,
                    ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                try {
                    LocationService.startService(this);
                } catch (SecurityException se) {
                    Log.d(TAG,"Permission is not granted.");
                }
            } else {
                // Request code 1 is the value onRequestPermissionsResult checks; it is a separate
                // channel from the activity result codes above.
                ActivityCompat.requestPermissions(this,
                        new String[]{ACCESS_FINE_LOCATION},
                        1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode_,
            String[] permissions_,
            int[] grantResults_) {

        // 要求が中断された場合は結果の配列が空になる
        if(requestCode_ == 1 && permissions_.length > 0 && grantResults_.length > 0 && ACCESS_FINE_LOCATION.equals(permissions_[0])){
            // Granted: the location service starts now.
            if (grantResults_[0] == PackageManager.PERMISSION_GRANTED){
                LocationService.startService(this);
            }else{
                SharedPreferences spref = getSharedPreferences("RICOH_THETA",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = spref.edit();
                // Denied: storing false stops later onResume calls from asking again, and the
                // camera is told GPS is disabled.
                editor.putBoolean("SHARED_PREFERENCE_KEY_GPS",false);
                editor.commit();
                Options setGPSOptions = new Options();
                setGPSOptions.setGpsInfo(GpsInfo.DISABLED_GPS);
                // Passed with no callback, so nothing on this screen reacts to the camera's reply.
                SetOptionsAsyncTask setOptionsAsyncTask = new SetOptionsAsyncTask(getApplicationContext(),setGPSOptions, null);
                setOptionsAsyncTask.executeOnExecutor(SetOptionsAsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        // The superclass is called after the handling above.
        super.onRequestPermissionsResult(requestCode_, permissions_, grantResults_);
    }


    /**
     * カメラボタンの状態を変化する
     */
    protected void setIconEnabled(boolean isEnable_) {
        // 静止画モードボタン
        View btnModeCamera = findViewById(R.id.mode_camera);
        // Enables or disables the mode, settings, preview, album and shoot-mode buttons and the
        // parameter area together; the album button is the single exception and stays disabled
        // while only BLE is connected.
        btnModeCamera.setEnabled(isEnable_);

        // 動画モードボタン
            View btnModeVideo = findViewById(R.id.mode_video);
            btnModeVideo.setEnabled(isEnable_);

        // 撮影パラメータ指定パネル部のiconを取得して、押下可否設定
        View capture_setting = findViewById(R.id.capture_setting);
        capture_setting.setEnabled(isEnable_);

        View preview_swich = findViewById(R.id.preview_switch);
        preview_swich.setEnabled(isEnable_);

        try {
            View btnMoveToAlbum = findViewById(R.id.btn_move_to_album);

            // BLEのみ接続されている場合は入力制御を行う
            if(thetaService.ConnectionStatusToThetaByWifi() == ConnectOscApiStatus.UNCONNECTED && thetaService.ConnectionStatusToThetaByBle() == BleConnectStatus.CONNECTED) {
                // Example: isEnable_ true with Wi-Fi UNCONNECTED and BLE CONNECTED still leaves
                // the album button disabled.
                btnMoveToAlbum.setEnabled(false);
            }else{
                btnMoveToAlbum.setEnabled(isEnable_);
            }
        } catch (RemoteException e) {
            // On a RemoteException the album button keeps its previous state while the remaining
            // controls are still updated.
            Log.d(TAG, "RemoteException:ConnectionStatusToTheta", e);
        }

        // 撮影モード選択ボタン
        View btnChangeShootMode  = findViewById(R.id.btn_shoot_mode);
        btnChangeShootMode.setEnabled(isEnable_);

        // 撮影パラメータエリア
        CaptureParameterView captureParameter = (CaptureParameterView) findViewById(R.id.capture_parameter);
        // The parameter area gets its own changeEnabled call instead of setEnabled.
        captureParameter.changeEnabled(isEnable_);
    }

    /**
     * シャッターボタンの見た目
     */
    protected void setShutterButton(final @DrawableRes @NonNull int iconResourceId_, final @NonNull View.OnClickListener onClickListener_) {
        // The shutter is enabled on every call and its listener replaced, so each call fully
        // defines the button's look and action.
        ImageButton btnShutter = (ImageButton)findViewById(R.id.btn_shutter);
        btnShutter.setEnabled(true);
        btnShutter.setImageResource(iconResourceId_);
        btnShutter.setOnClickListener(onClickListener_);
    }

    @Override
    protected void onPause() {
        // onPause reverses onResume in this order: analytics stop, update checks stop, location
        // service stop, then preview stop.
        super.onPause();
        EasyTracker.getInstance(this).activityStop(this);

        try {
            thetaService.stopCheckForUpdate();
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException:stopCheckForUpdate:", e);
        }

        // Called unconditionally, whether or not onResume started the service.
        LocationService.stopService(this);

        // stopPreview halts both views and the service preview; switchPreview is what starts them
        // again.
        stopPreview();
    }

    /**
     * Hooks each shooting screen implements; of these, this class itself only calls
     * callbackBatteryState, from thetaServiceCallback.onReceiveBatteryStatus with the raw state
     * and level passed through unchanged.
     */
    abstract void changeToWaitingScreen(boolean afterShooting_);
    abstract void changeToShootingScreen();
    abstract void setCaptureMethodView(State state_);
    abstract void callbackBatteryState (final String rawBatteryState_, final float batteryLevel_);

    /**
     * Activityごとのカメラ撮影モードごとのOptionsを出力します.
     */
    abstract Options getShootingMethodParameter();
    abstract void changeViewByCaptureProgress();

    /**
     * 撮影画面で利用するToastを生成します.
     */
    @SuppressLint("ShowToast")
    private void makeToast() {
        // Built on the application context, so the static fields hold no reference to this
        // activity; every onCreate replaces all five.
        failedToConnectToast = Toast.makeText(getApplicationContext(), getString(R.string.text_failed_to_connect), Toast.LENGTH_LONG);

        toastAutoMode = Toast.makeText(getApplicationContext(), R.string.shooting_mode_auto, Toast.LENGTH_SHORT);
        // The four shoot-mode toasts are centred on screen, unlike the connection-failure toast,
        // which keeps the default position.
        toastAutoMode.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0,0);

        toastShutterMode = Toast.makeText(getApplicationContext(), R.string.shooting_mode_shutter, Toast.LENGTH_SHORT);
        toastShutterMode.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0,0);

        toastIsoMode = Toast.makeText(getApplicationContext(), R.string.shooting_mode_ISO, Toast.LENGTH_SHORT);
        toastIsoMode.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0,0);

        toastManualMode = Toast.makeText(getApplicationContext(), R.string.shooting_mode_full_manual, Toast.LENGTH_SHORT);
        toastManualMode.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0,0);
    }

    /**
     * TouchEventを検知します.<br>
     * キャプチャ設定やカメラモードの選択ボタンが表示されていたら非表示にします.<br>
     * 球体にTouchEventを伝達します.<br>
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Layouts without the parameter view skip the gestures as well; both detectors share the
        // SightPosition made in initPreview, so drags and pinches move the full-screen sphere.
        CaptureParameterView captureParameterView = (CaptureParameterView) findViewById(R.id.capture_parameter);
        if (captureParameterView != null) {
            captureParameterView.closeSelectorArea();
            simpleGesDetector.onTouchEvent(event);
            scaleGesDetector.onTouchEvent(event);

        }

        // Returning false tells the framework the event was not consumed.
        return false;
    }

    /**
     * 別のActivityからこのActivityに処理が戻ってきました.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are not read; returning from either settings screen re-picks the
        // shooting screen from the camera's state.
        if(requestCode==REQUEST_CODE_OPEN_OTHERCAPTURESETTING || requestCode==REQUEST_CODE_OPEN_MOVIESETTING){
            // 別のActivityから戻ってきたときは、そのActivityで指定された撮影モードに応じたActivityを起動する。
            changeView(this);
        }
    }

    /**
     * 現在の撮影モードから自動的に決定した画面に遷移します.<br>
     * 撮影モード切替時のActivity起動処理も含みます.<br>
     */
    public static void changeView(final Activity activity) {

        // アプリがForegroundにいる場合はここで中の処理を実行
        // 異なる場合は、Listener登録
        if(ThetaBaseActivity.isApplicationForeground(activity)) {
            // Foreground: switch now. Background: store a listener that the next onResume runs
            // once. The field is static and holds one listener, so two background calls leave only
            // the second one pending.
            changeShootingView(activity);
        }else {
            ThetaBaseActivity.onActivityStartListener = new OnActivityStartListener(){
                @Override
                public void onStartActivity() {
                    changeShootingView(activity);
                }
            };
        }
    }

    private static void changeShootingView(final Activity activity) {
        // Single delegation point used by both the immediate and the deferred path of changeView.
        ShootingActivityHandler.changeShootingActivity(activity);
    }

    /**
     * 指定の撮影設定をカメラに反映し、撮影パラメータの表示を更新します.<br>
     * 撮影モード切替時のActivity起動処理は含みません.<br>
     */
    protected void changeViewFromShootMode(final Options currentOptions_, final boolean isShowToast_){

        // Sends the given options, then passes the camera's reply through
        // SettingOptionsUtil.adjustSetOptions for this model; the adjusted options rebuild the
        // selectors first and are then stored, so view and preferences receive the same values.
        SetOptionsAsyncTask task = new SetOptionsAsyncTask(getApplicationContext(), currentOptions_, new SetOptionsAsyncTask.CallBackTask() {
            @Override
            public void onComplete(Options options_) {
                Options adjustOptions = SettingOptionsUtil.adjustSetOptions(options_, info.getModel());

                // カメラの各設定部の状態を変更する(指定可能な情報もモードによって変わってきます)
                changeParameterViewFromShootMode(adjustOptions, isShowToast_);

                // プリファレンスの値を更新
                PrefSettingOptionsUtil.updateShootingOptions(pref, adjustOptions, info.getModel());
            }

            @Override
            public void onError(ThetaCommandResult result){
                Log.w(TAG,"changeViewFromShootMode:onError:"+result);
                // Busy keeps the screen with a toast; any other error closes it.
                if(result == ThetaCommandResult.FAIL_DEVICE_BUSY){
                    ThetaBaseActivity.deviceBusyToast.show();
                }else{
                    failedToConnectToast.show();
                    finish();
                }
            }
        });
        // Runs on the thread pool, like the other changes that rebuild the view.
        task.executeOnExecutor(SetOptionsAsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 現在の撮影モードに応じて撮影パラメータの表示を生成、変更します.<br>
     * 撮影モード切替時のActivity起動処理は含みません.<br>
     */
    protected void changeParameterViewFromShootMode(final Options currentOptions_, final boolean isShowToast_){
        // Selector sets per program, in list order: AUTO gets EV and filter; shutter priority gets
        // shutter speed, white balance and EV; ISO priority gets ISO, white balance and EV; full
        // manual gets shutter speed, ISO and white balance. Each case also sends one analytics
        // event labelled with those values.
        CaptureParameterView captureParameterView = (CaptureParameterView) findViewById(R.id.capture_parameter);

        List<CaptureSettingViewContainer> containerList = new ArrayList<>();
        final int exposureProgram = currentOptions_.getExposureProgram();
        // The field is updated before the switch, so it tracks the last options passed in even
        // when the default case leaves the selectors unchanged.
        currentExposureProgram = AppExposureProgram.getFromValue(exposureProgram);
        switch (currentExposureProgram){
            case AUTO:
                CaptureSettingViewContainer evSettingContainer = makeEvSettingContainer(currentOptions_);
                CaptureSettingViewContainer filterSettingContainer = makeFilterOptionSettingContainer(currentOptions_);

                containerList.add(evSettingContainer);
                containerList.add(filterSettingContainer);

                captureParameterView.setUseCaptureSettingContainer(containerList);

                GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "change_shoot_setting",
                        "auto:"+GoogleAnalyticsTracking.makeAutoModeLabel(AppExposureCompensation.get(currentOptions_.getExposureCompensation()), AppFilterOption.getFromValue(currentOptions_.getFilter()))
                );

                break;

            case PRIORITY_SHUTTER:
                CaptureSettingViewContainer shutterSpeedSettingContainer = makeShutterSpeedSettingContainer(currentOptions_);
                CaptureSettingViewContainer whiteBalanceSettingContainer = makeWhiteBalanceSettingContainer(currentOptions_);
                evSettingContainer = makeEvSettingContainer(currentOptions_);

                containerList.add(shutterSpeedSettingContainer);
                containerList.add(whiteBalanceSettingContainer);
                containerList.add(evSettingContainer);

                captureParameterView.setUseCaptureSettingContainer(containerList);

                GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "change_shoot_setting",
                        "shutterspeed:"+ GoogleAnalyticsTracking.makeShutterSpeedModeLabel(getApplicationContext(), AppExposureCompensation.get(currentOptions_.getExposureCompensation()), currentOptions_.getWhiteBalance(), AppShutterSpeed.get(currentOptions_.getShutterSpeed()))
                );

                break;

            case PRIORITY_ISO:
                CaptureSettingViewContainer isoSettingContainer = makeIsoSettingContainer(currentOptions_);
                whiteBalanceSettingContainer = makeWhiteBalanceSettingContainer(currentOptions_);
                evSettingContainer = makeEvSettingContainer(currentOptions_);

                containerList.add(isoSettingContainer);
                containerList.add(whiteBalanceSettingContainer);
                containerList.add(evSettingContainer);

                captureParameterView.setUseCaptureSettingContainer(containerList);

                GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "change_shoot_setting",
                        "isospeed:"+GoogleAnalyticsTracking.makeIsoSpeedModeLabel(AppExposureCompensation.get(currentOptions_.getExposureCompensation()), currentOptions_.getWhiteBalance(), AppIsoSpeed.getFromValue(currentOptions_.getIso()))
                );

                break;

            case FULL_MANUAL:
                shutterSpeedSettingContainer = makeShutterSpeedSettingContainer(currentOptions_);
                isoSettingContainer = makeIsoSettingContainer(currentOptions_);
                whiteBalanceSettingContainer = makeWhiteBalanceSettingContainer(currentOptions_);

                containerList.add(shutterSpeedSettingContainer);
                containerList.add(isoSettingContainer);
                containerList.add(whiteBalanceSettingContainer);

                captureParameterView.setUseCaptureSettingContainer(containerList);

                GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "change_shoot_setting",
                        "manual:"+GoogleAnalyticsTracking.makeManualModeLabel(getApplicationContext(), AppShutterSpeed.get(currentOptions_.getShutterSpeed()), AppIsoSpeed.getFromValue(currentOptions_.getIso()), currentOptions_.getWhiteBalance())
                );

                break;

            // Any other program leaves the previous selectors in place; only the mode icon below
            // is refreshed.
            default:
                break;
        }

        ImageButton btnChangeShootMode = (ImageButton) findViewById(R.id.btn_shoot_mode);
        // The mode icon comes from the exposure program just derived, so it matches the selectors
        // built above.
        btnChangeShootMode.setImageResource(currentExposureProgram.getResourceId());
    }

    // スクロール方式選択ウィンドウでISO感度を選択します.
    protected CaptureSettingViewContainer makeIsoSettingContainer(final Options currentOptions_) {
        // An ISO the model does not support falls back to the default, so the initial position is
        // looked up with a value that is in the enabled list.
        Integer isoValue = currentOptions_.getIso();
        if(isoValue == null || !AppIsoSpeed.isEnabledValue(info.getModel(), isoValue)){
            isoValue = AppIsoSpeed.DEFAULT_ISO_SPEED.getIsoSpeed();
        }

        final List<AppIsoSpeed> appIsoSpeedList = AppIsoSpeed.getEnabledList(info.getModel());
        AppIsoSpeed appIsoSpeed = AppIsoSpeed.getFromValue(isoValue);
        // The selector's reported position is mapped back through appIsoSpeedList, so the name
        // list for this model and getEnabledList must be in the same order.
        final int position = appIsoSpeedList.indexOf(appIsoSpeed);

        return new ScrollTextView(R.string.capture_iso_title, AppIsoSpeed.getNameStringResourceIdList(info.getModel()), position, new OnStoppedListPositionListener() {
            @Override
            public void onStopped(int position_) {
                AppIsoSpeed value = appIsoSpeedList.get(position_);
                // Each change starts from options built from preferences for the current exposure
                // program and overrides only the ISO.
                Options newOptions = PrefSettingOptionsUtil.createSetOptions(pref,currentOptions_.getExposureProgram(),info.getModel());
                newOptions.setIso(value.getIsoSpeed());

                SetOptionsAsyncTask task = new SetOptionsAsyncTask(getApplicationContext(), newOptions, new SetOptionsAsyncTask.CallBackTask(){
                    @Override
                    public void onComplete(Options options_) {
                        // The camera's reply is stored, but the selectors are not rebuilt.
                        PrefSettingOptionsUtil.updateShootingOptions(pref, options_, info.getModel());
                    }

                    @Override
                    public void onError(ThetaCommandResult result){
                        // Same error rule as the other selectors: busy shows a toast, anything
                        // else closes the screen.
                        if(result.equals(ThetaCommandResult.FAIL_DEVICE_BUSY)){
                            ThetaBaseActivity.deviceBusyToast.show();
                        }else{
                            failedToConnectToast.show();
                            finish();
                        }
                    }
                });
                // Runs on the serial executor, so quick successive changes are sent one after
                // another.
                task.execute();
            }
        });
    }


    // ホワイトバランス(色温度指定時は色温度)の選択欄を生成します.
    protected CaptureSettingViewContainer makeWhiteBalanceSettingContainer(final Options currentOptions_) {
        // A missing white balance falls back to the default; the color-temperature mode swaps the
        // icon list for a text list of temperatures.
        String wbValue = currentOptions_.getWhiteBalance();
        if(wbValue == null){
            wbValue = AppWhiteBalance.DEFAULT_WHITE_BALANCE.getValue();
        }

        CaptureSettingViewContainer whiteBalanceSettingContainer;

        if (wbValue.equals(AppWhiteBalance.COLOR_TEMPERATURE.getValue())) {

            Integer colorTemperatureValue = currentOptions_.getColorTemperature();
            if (colorTemperatureValue == null) {
                // A missing temperature falls back to the default entry before its ordinal becomes
                // the initial position.
                colorTemperatureValue = AppColorTemperature.DEFAULT_COLOR_TEMPERATURE.getValue();
            }

            AppColorTemperature appColorTemperature = AppColorTemperature.getFromValue(colorTemperatureValue);

            whiteBalanceSettingContainer = new ScrollTextView(R.string.capture_white_balance_title, AppColorTemperature.getNameStringResourceIdList(), appColorTemperature.ordinal(), new OnStoppedListPositionListener() {
                @Override
                public void onStopped(int position_) {

                    // values()[position] is the inverse of the ordinal used for the initial
                    // position, so the name list must follow the enum's declaration order.
                    AppColorTemperature value = AppColorTemperature.values()[position_];

                    Options newOptions = PrefSettingOptionsUtil.createSetOptions(pref, currentOptions_.getExposureProgram(), info.getModel());
                    // Only the temperature is overridden; the white-balance mode stays as built
                    // from preferences.
                    newOptions.setColorTemperature(value.getValue());

                    SetOptionsAsyncTask task = new SetOptionsAsyncTask(getApplicationContext(), newOptions, new SetOptionsAsyncTask.CallBackTask(){
                        @Override
                        public void onComplete(Options options_) {
                            PrefSettingOptionsUtil.updateShootingOptions(pref, options_, info.getModel());
                        }

                        @Override
                        public void onError(ThetaCommandResult result){
                            if(result.equals(ThetaCommandResult.FAIL_DEVICE_BUSY)){
                                ThetaBaseActivity.deviceBusyToast.show();
                            }else{
                                failedToConnectToast.show();
                                finish();
                            }
                        }
                    });
                    task.execute();
                }
            });
        } else {
            AppWhiteBalance appWhiteBalance = AppWhiteBalance.getFromValue(wbValue);

            // The initial position is the enum ordinal while the callback reads getList(), so
            // getList and the icon list must both follow the declaration order.
            whiteBalanceSettingContainer = new ScrollImageView(R.string.capture_white_balance_title,AppWhiteBalance.getIconSelectorResourceIdList(), appWhiteBalance.ordinal(), new OnStoppedListPositionListener() {
                @Override
                public void onStopped(int position_) {

                    AppWhiteBalance value = AppWhiteBalance.getList().get(position_);

                    Options newOptions = PrefSettingOptionsUtil.createSetOptions(pref, currentOptions_.getExposureProgram(), info.getModel());
                    newOptions.setWhiteBalance(value.getValue());

                    SetOptionsAsyncTask task = new SetOptionsAsyncTask(getApplicationContext(), newOptions, new SetOptionsAsyncTask.CallBackTask(){
                        @Override
                        public void onComplete(Options options_) {
                            // The reply is stored without rebuilding; picking the temperature
                            // entry here does not swap this selector for the temperature list
                            // until the view is built again.
                            PrefSettingOptionsUtil.updateShootingOptions(pref, options_, info.getModel());
                        }

                        @Override
                        public void onError(ThetaCommandResult result){
                            if(result.equals(ThetaCommandResult.FAIL_DEVICE_BUSY)){
                                ThetaBaseActivity.deviceBusyToast.show();
                            }else{
                                failedToConnectToast.show();
                                finish();
                            }
                        }
                    });
                    task.execute();
                }
            });
        }

        return whiteBalanceSettingContainer;
    }

    // シャッタースピードの選択欄を生成します.
    protected CaptureSettingViewContainer makeShutterSpeedSettingContainer(final Options currentOptions_) {
        // A missing shutter speed falls back to the default before its position is looked up.
        Double shutterSpeedValue = currentOptions_.getShutterSpeed();
        if(shutterSpeedValue == null){
            shutterSpeedValue = AppShutterSpeed.DEFAULT_SHUTTER_SPEED.getValue();
        }

        // Which speeds are offered depends on both the exposure program and the model.
        final List<AppShutterSpeed> shutterSpeedList = AppShutterSpeed.getEnabledList(AppExposureProgram.get(currentOptions_.getExposureProgram()),info.getModel());

        // Names are taken from the same list the callback reads, so the selector position and list
        // index line up by construction.
        List<Integer> stringIdList = new ArrayList<>();
        for(AppShutterSpeed value : shutterSpeedList){
            stringIdList.add(value.getNameStringResourceId());
        }

        AppShutterSpeed appShutterSpeed = AppShutterSpeed.get(shutterSpeedValue);
        // indexOf gives -1 when the current speed is not offered for this program and model.
        int initPosition = shutterSpeedList.indexOf(appShutterSpeed);

        return new ScrollTextView(R.string.capture_shutter_speed_title, stringIdList, initPosition, new OnStoppedListPositionListener() {
            @Override
            public void onStopped(final int position_) {
                AppShutterSpeed value = shutterSpeedList.get(position_);
                Options newOptions = PrefSettingOptionsUtil.createSetOptions(pref, currentOptions_.getExposureProgram(), info.getModel());
                // Only the shutter speed is overridden on top of the preference-based options.
                newOptions.setShutterSpeed(value.getValue());

                SetOptionsAsyncTask task = new SetOptionsAsyncTask(getApplicationContext(), newOptions, new SetOptionsAsyncTask.CallBackTask(){
                    @Override
                    public void onComplete(Options options_) {
                        PrefSettingOptionsUtil.updateShootingOptions(pref, options_, info.getModel());
                    }

                    @Override
                    public void onError(ThetaCommandResult result){
                        if(result.equals(ThetaCommandResult.FAIL_DEVICE_BUSY)){
                            ThetaBaseActivity.deviceBusyToast.show();
                        }else{
                            failedToConnectToast.show();
                            finish();
                        }
                    }
                });
                task.execute();
            }
        });
    }

    // 露出補正のプリセット
    protected CaptureSettingViewContainer makeEvSettingContainer(final Options currentOptions_) {
        // A missing compensation falls back to the default before its ordinal becomes the seek bar
        // position.
        Double evValue = currentOptions_.getExposureCompensation();
        if (evValue == null) {
            evValue = AppExposureCompensation.DEFAULT_EXPOSURE.getValue();
        }
        AppExposureCompensation appExposureCompensation = AppExposureCompensation.get(evValue);
        return new SeekBarView(R.string.capture_exposure_compensation_title, AppExposureCompensation.getNameStringResourceIdList(), appExposureCompensation.ordinal(), new OnStoppedListPositionListener() {
            @Override
            public void onStopped(int position_) {
                // values()[position] inverts the ordinal, so the seek bar labels must follow the
                // enum's declaration order.
                AppExposureCompensation value = AppExposureCompensation.values()[position_];

                Options newOptions = PrefSettingOptionsUtil.createSetOptions(pref, currentOptions_.getExposureProgram(), info.getModel());
                newOptions.setExposureCompensation(value.getValue());

                SetOptionsAsyncTask task = new SetOptionsAsyncTask(getApplicationContext(), newOptions, new SetOptionsAsyncTask.CallBackTask(){
                    @Override
                    public void onComplete(Options options_) {
                        PrefSettingOptionsUtil.updateShootingOptions(pref, options_, info.getModel());
                    }

                    @Override
                    public void onError(ThetaCommandResult result){
                        if(result.equals(ThetaCommandResult.FAIL_DEVICE_BUSY)){
                            ThetaBaseActivity.deviceBusyToast.show();
                        }else{
                            failedToConnectToast.show();
                            finish();
                        }
                    }
                });
                task.execute();
            }
        });
    }

    // FilterOptionのプリセット.
    protected CaptureSettingViewContainer makeFilterOptionSettingContainer(final Options currentOptions_) {
        // Same pattern as ISO: a filter the model cannot use falls back to the default before its
        // position is found.
        String filterValue = currentOptions_.getFilter();
        if(filterValue == null || !AppFilterOption.isEnabledValue(info.getModel(), filterValue)){
            filterValue = AppFilterOption.DEFAULT_FILTER_OPTION.getValue();
        }

        final List<AppFilterOption> enableFilterList = AppFilterOption.getEnabledList(info.getModel());
        AppFilterOption appFilterOption = AppFilterOption.getFromValue(filterValue);
        // The name list for the model and getEnabledList must share their order, since the
        // callback maps the position through enableFilterList.
        final int position = enableFilterList.indexOf(appFilterOption);

        return new ScrollTextView(R.string.capture_filter_option_setting_title, AppFilterOption.getNameStringResourceIdList(info.getModel()), position,  new OnStoppedListPositionListener() {
            @Override
            public void onStopped(final int position_) {
                AppFilterOption value = enableFilterList.get(position_);
                Options newOptions = PrefSettingOptionsUtil.createSetOptions(pref, currentOptions_.getExposureProgram(), info.getModel());
                // Only the filter is overridden on top of the preference-based options.
                newOptions.setFilter(value.getValue());

                SetOptionsAsyncTask task = new SetOptionsAsyncTask(getApplicationContext(), newOptions, new SetOptionsAsyncTask.CallBackTask(){
                    @Override
                    public void onComplete(Options options_) {
                        PrefSettingOptionsUtil.updateShootingOptions(pref, options_, info.getModel());
                    }

                    @Override
                    public void onError(ThetaCommandResult result){
                        if(result.equals(ThetaCommandResult.FAIL_DEVICE_BUSY)){
                            ThetaBaseActivity.deviceBusyToast.show();
                        }else{
                            failedToConnectToast.show();
                            finish();
                        }
                    }
                });
                task.execute();
            }
        });
    }

    /**
     * A fixed one-entry selector showing filter off at position 0; with no listener, nothing is
     * sent when it stops.
     */
    protected CaptureSettingViewContainer makeNoFilterOptionSettingContainer() {
        List<Integer> stringIdList = new ArrayList<>();
        stringIdList.add(AppFilterOption.FILTER_OFF.getNameStringResourceId());
        return new ScrollTextView(R.string.capture_filter_option_setting_title, stringIdList, 0,  null);
    }

    protected void switchPreview(){
        final GLSurfaceView fullScreenPreviewGLSurfaceView = (GLSurfaceView)findViewById(R.id.full_screen_preview_glsurfaceview);
        final EquiPreviewSurfaceView equiPreviewSurfaceView = (EquiPreviewSurfaceView) findViewById(R.id.equi_preview_surfaceview);
        final FrameLayout offPreviewContainer = (FrameLayout)findViewById(R.id.off_preview_container);

        // BLEのみで接続されている場合はプレビューなしにする
        try {
            // BLE only: the preview is forced off at once and no state query is made.
            if (thetaService.ConnectionStatusToThetaByWifi() == ConnectOscApiStatus.UNCONNECTED && thetaService.ConnectionStatusToThetaByBle() == BleConnectStatus.CONNECTED) {
                fullScreenPreviewGLSurfaceView.onPause();
                equiPreviewSurfaceView.stop();
                equiPreviewSurfaceView.setVisibility(View.GONE);
                fullScreenPreviewGLSurfaceView.setVisibility(View.GONE);
                offPreviewContainer.setVisibility(View.VISIBLE);
                return;
            }
        } catch (RemoteException e) {
            // A RemoteException here falls through to the state query below.
            Log.d(TAG, "RemoteException:ConnectionStatusToThetaByWifi or ConnectionStatusToThetaByBle:", e);
        }

        // State API実行してshootingだったらnonePreviewにする
        GetStateAsyncTask task = new GetStateAsyncTask(getApplicationContext(), new GetStateAsyncTask.CallBackTask(){
            @Override
            public void onComplete(State result) {
                // Each level is null-checked; when the camera reports shooting, all preview views
                // are hidden first and the switch on currentPreviewMode follows.
                if(result != null && result.getCaptureStatus() != null && result.getCaptureStatus().equals("shooting")){
                    fullScreenPreviewGLSurfaceView.onPause();
                    equiPreviewSurfaceView.stop();
                    equiPreviewSurfaceView.setVisibility(View.GONE);
                    fullScreenPreviewGLSurfaceView.setVisibility(View.GONE);
                    offPreviewContainer.setVisibility(View.VISIBLE);
                }

                // プレビューモードに応じて表示を切り替える
                switch (currentPreviewMode) {
                    // Panorama runs the service preview into the equirectangular view and pauses
                    // the GL view.
                    case PANORAMA:
                        // プレビュー開始
                        try {
                            thetaService.startPreview();
                        } catch (RemoteException e) {
                            Log.d(TAG, "RemoteException:startPreview:", e);
                        }
                        fullScreenPreviewGLSurfaceView.onPause();
                        equiPreviewSurfaceView.start();
                        equiPreviewSurfaceView.setVisibility(View.VISIBLE);
                        fullScreenPreviewGLSurfaceView.setVisibility(View.GONE);
                        offPreviewContainer.setVisibility(View.GONE);
                        break;

                    // Full runs the service preview into the GL view and stops the equirectangular
                    // view.
                    case FULL:
                        try {
                            thetaService.startPreview();
                        } catch (RemoteException e) {
                            Log.d(TAG, "RemoteException:startPreview:", e);
                        }

                        fullScreenPreviewGLSurfaceView.onResume();
                        equiPreviewSurfaceView.stop();
                        equiPreviewSurfaceView.setVisibility(View.GONE);
                        fullScreenPreviewGLSurfaceView.setVisibility(View.VISIBLE);
                        offPreviewContainer.setVisibility(View.GONE);
                        break;

                    // Off pauses and hides only the local views.
                    case OFF:
                        fullScreenPreviewGLSurfaceView.onPause();
                        equiPreviewSurfaceView.stop();
                        equiPreviewSurfaceView.setVisibility(View.GONE);
                        fullScreenPreviewGLSurfaceView.setVisibility(View.GONE);
                        offPreviewContainer.setVisibility(View.VISIBLE);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onError(ThetaCommandResult result){
                Log.w(TAG, "GetStateAsyncTask:onError:"+result);
                // Store full and busy get their own toasts, any other error the connection toast;
                // every error closes the screen.
                if (result == ThetaCommandResult.FAIL_STORE_FULL) {
                    ThetaBaseActivity.failCameraStoreFull.show();
                } else if(result == ThetaCommandResult.FAIL_DEVICE_BUSY){
                    ThetaBaseActivity.deviceBusyToast.show();
                } else {
                    failedToConnectToast.show();
                }
                finish();
            }
        });
        task.executeOnExecutor(GetStateAsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stops both local views and the service's preview stream, so no more frames arrive through
     * thetaServiceCallback.
     */
    protected void stopPreview(){
        GLSurfaceView fullScreenPreviewGLSurfaceView = (GLSurfaceView)findViewById(R.id.full_screen_preview_glsurfaceview);
        EquiPreviewSurfaceView equiPreviewSurfaceView = (EquiPreviewSurfaceView) findViewById(R.id.equi_preview_surfaceview);

        // プレビューを停止
        equiPreviewSurfaceView.stop();
        fullScreenPreviewGLSurfaceView.onPause();
        try {
            thetaService.stopPreview();
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException:stopPreview:", e);
        }
    }

    /**
     * Shows the no-preview state and its icon without changing currentPreviewMode or the stored
     * preview mode.
     */
    protected void showNoPreview(){
        GLSurfaceView fullScreenPreviewGLSurfaceView = (GLSurfaceView)findViewById(R.id.full_screen_preview_glsurfaceview);
        EquiPreviewSurfaceView equiPreviewSurfaceView = (EquiPreviewSurfaceView) findViewById(R.id.equi_preview_surfaceview);
        FrameLayout offPreviewContainer = (FrameLayout)findViewById(R.id.off_preview_container);

        fullScreenPreviewGLSurfaceView.onPause();
        equiPreviewSurfaceView.stop();

        final ImageView preview_swich_button = (ImageView) findViewById(R.id.preview_switch);
        // Only the icon changes here; the next tap on the switch still advances from the stored
        // mode.
        preview_swich_button.setImageResource(R.drawable.selector_btn_preview_none);

        equiPreviewSurfaceView.setVisibility(View.GONE);
        fullScreenPreviewGLSurfaceView.setVisibility(View.GONE);
        offPreviewContainer.setVisibility(View.VISIBLE);
    }

    /**
     * プレビュー用のViewをセットアップします.<br>
     * プレビューは開始しません.<br>
     */
    private void initPreview() {
        // Builds the preview views but starts nothing; switchPreview starts the stream later.
        GLSurfaceView fullScreenPreviewGLSurfaceView = (GLSurfaceView)findViewById(R.id.full_screen_preview_glsurfaceview);
        final FrameLayout equiPreviewContainer = (FrameLayout)findViewById(R.id.equi_preview_container);
        final FrameLayout offPreviewContainer = (FrameLayout)findViewById(R.id.off_preview_container);

        // 視点位置
        SightPosition sight = new SightPosition();

        // 端末のディスプレイサイズからGestureModifierの値を決定する.
        DisplayMetrics display = getResources().getDisplayMetrics();
        int width = display.widthPixels;
        int height = display.heightPixels;

        SphereGestureListener simpleGestureListener = new SphereGestureListener(sight);
        // The gesture modifier is the screen diagonal in pixels: 1080 by 1920 gives the square
        // root of 1166400 + 3686400, about 2202.9.
        simpleGestureListener.setGestureModifier((float) Math.sqrt(height*height+width*width));
        simpleGesDetector = new GestureDetector(getApplicationContext(), simpleGestureListener);
        scaleGesDetector = new ScaleGestureDetector(getApplicationContext(), new SphereScaleGestureListener(sight));

        // The renderer shares the SightPosition with both gesture listeners, so touch input
        // changes what it draws.
        fullScreenPreviewRenderer = new FullScreenPreviewRenderer(sight);

        // 全画面プレビューの設定
        fullScreenPreviewGLSurfaceView.setEGLContextClientVersion(2);
        fullScreenPreviewGLSurfaceView.setRenderer(fullScreenPreviewRenderer);

        final LinearLayout shutterButtonLayout = (LinearLayout)findViewById(R.id.shutter_button_layout);
        ViewTreeObserver observer = shutterButtonLayout.getViewTreeObserver();
        // One-shot listener: it removes itself first so the margin change runs once; below API 16
        // only the older method name exists.
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // リスナー登録解除
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    shutterButtonLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    shutterButtonLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // レイアウトサイズ取得
                int buttonLayoutHeight = shutterButtonLayout.getHeight();

                // 全画面プレビュー用のViewの下余白を撮影ボタン用のLayoutの高さ分変更
                ViewGroup.MarginLayoutParams fullPreviewLayoutParams = (ViewGroup.MarginLayoutParams) fullScreenPreviewGLSurfaceView.getLayoutParams();
                // The bottom margin drops by the shutter layout's height: a 0 margin and a 200 px
                // layout give -200.
                fullPreviewLayoutParams.setMargins(fullPreviewLayoutParams.leftMargin, fullPreviewLayoutParams.topMargin, fullPreviewLayoutParams.rightMargin, fullPreviewLayoutParams.bottomMargin-buttonLayoutHeight);
            }
        };
        observer.addOnGlobalLayoutListener(listener);

        final CaptureParameterView captureParameter = (CaptureParameterView) findViewById(R.id.capture_parameter);
        ViewTreeObserver parametersObserver = captureParameter.getViewTreeObserver();
        // One-shot listener, removed first like the one above; it reads the parameter area's
        // height after layout.
        ViewTreeObserver.OnGlobalLayoutListener parametersListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // リスナー登録解除
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    captureParameter.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    captureParameter.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // レイアウトサイズ取得
                int captureParametersHeight = captureParameter.getHeight();

                // 全画面プレビュー用のViewの下余白を撮影設定表示領域の高さ分変更
                ViewGroup.MarginLayoutParams fullPreviewLayoutParams = (ViewGroup.MarginLayoutParams) fullScreenPreviewGLSurfaceView.getLayoutParams();
                // The full preview's bottom margin drops by the parameter area's height, in the
                // same way as for the shutter layout.
                fullPreviewLayoutParams.setMargins(fullPreviewLayoutParams.leftMargin, fullPreviewLayoutParams.topMargin, fullPreviewLayoutParams.rightMargin, fullPreviewLayoutParams.bottomMargin - captureParametersHeight);

                // 半天球プレビューの余白の設定
                ViewGroup.MarginLayoutParams equiPreviewParams = (ViewGroup.MarginLayoutParams) equiPreviewContainer.getLayoutParams();
                // The panorama and off containers gain that height instead: with a 150 px
                // parameter area, a 0 margin becomes 150.
                equiPreviewParams.setMargins(equiPreviewParams.leftMargin, equiPreviewParams.topMargin, equiPreviewParams.rightMargin, equiPreviewParams.bottomMargin + captureParametersHeight);

                // OFF時の余白の設定
                ViewGroup.MarginLayoutParams offPreviewParams = (ViewGroup.MarginLayoutParams) offPreviewContainer.getLayoutParams();
                offPreviewParams.setMargins(offPreviewParams.leftMargin, offPreviewParams.topMargin, offPreviewParams.rightMargin, offPreviewParams.bottomMargin + captureParametersHeight);

            }
        };
        // Both listeners wait for the next layout pass, since heights are zero before the views
        // are measured.
        parametersObserver.addOnGlobalLayoutListener(parametersListener);
    }

    /**
     * プレビュー表示ボタンの処理のセットアップをします.<br>
     */
    private void initPreviewButton() {
        // Without a stored value, id 1 for PANORAMA is used.
        currentPreviewMode = PreviewModeValue.getFromId(pref.getInt(SHARED_PREFERENCE_PREVIEW_MODE, PreviewModeValue.DEFAULT_MODE.getId()));

        final ImageButton previewSwitch = (ImageButton) findViewById(R.id.preview_switch);
        // The icon is set before the listener so it matches the mode read from preferences.
        previewSwitch.setImageResource(currentPreviewMode.getResourceId());

        // Each tap closes any open selector, advances PANORAMA to FULL to OFF and back to
        // PANORAMA, stores the new id and applies it through switchPreview.
        previewSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //モード切替時にcaptureParameterViewの選択ボタン非表示にする。
                CaptureParameterView captureParameterView = (CaptureParameterView)findViewById(R.id.capture_parameter);
                captureParameterView.closeSelectorArea();

                currentPreviewMode = currentPreviewMode.getNextMode();
                previewSwitch.setImageResource(currentPreviewMode.getResourceId());

                // プレビューモードを次のモードに変更
                pref.edit().putInt(SHARED_PREFERENCE_PREVIEW_MODE, currentPreviewMode.getId()).commit();

                // プレビューのON/OFF切替
                switchPreview();
            }
        });

        // THETAとBLEもしくはWiFiで接続されているかを確認する
        // WiFi接続時は正常
        // BLEのみ接続時: プレビューは終了しOffを表示する
        try {
            View btnMoveToAlbum = findViewById(R.id.btn_move_to_album);
            // BLE only: album off, switch hidden and preview shown as off; otherwise both are
            // restored. This reruns on every Wi-Fi change from eventReceiver.
            if (thetaService.ConnectionStatusToThetaByWifi() == ConnectOscApiStatus.UNCONNECTED && thetaService.ConnectionStatusToThetaByBle() == BleConnectStatus.CONNECTED) {
                btnMoveToAlbum.setEnabled(false);
                previewSwitch.setVisibility(View.GONE);
                showNoPreview();
            }else{
                btnMoveToAlbum.setEnabled(true);
                previewSwitch.setVisibility(View.VISIBLE);
            }
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException:ConnectionStatusToTheta", e);
        }
    }

    /**
     * Only the stored options change; the camera receives the new filter when options are next
     * built from preferences.
     */
    public void makeFilterOff() {
        InfoResponseBody info = ThetaController.info;
        SharedPreferences pref = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);

        String captureModel = null;
        if(info != null){
            // With no camera info the model stays null and is passed to the update as is.
            captureModel = info.getModel();
        }

        // フィルターをOffに変更する
        Options prefOptions = PrefSettingOptionsUtil.loadShootingOptions(pref);
        prefOptions.setFilter(AppFilterOption.FILTER_OFF.getValue());
        PrefSettingOptionsUtil.updateShootingOptions(pref, prefOptions, captureModel);
    }

    // Receiverとコールバックの登録解除
    @Override
    public void finish() {
        // Every failure path in this class calls finish(), so receivers and the service callback
        // are released however the screen ends.
        if (eventReceiver != null) {
            eventReceiver.destroy();
        }

        if (changeScreenReceiver != null) {
            changeScreenReceiver.destroy();
        }

        // Guarded because onCreate may finish before the service handle is set.
        if (thetaService != null) {
            try {
                thetaService.unregisterThetaServiceCallback(thetaServiceCallback);
            } catch (RemoteException e) {
                Log.d(TAG, "RemoteException:unregisterReceivePreviewCallback:", e);
            }
        }

        // Cleanup runs before the superclass so nothing is delivered to this screen while it is
        // finishing.
        super.finish();
    }

    /**
     * Splits seconds into hour, minute and second parts and skips zero parts: 3725 becomes 1 hour,
     * 2 minutes and 5 seconds, each number followed by its unit string; 3600 gives only the hour
     * part and 0 gives an empty string.
     */
    public String convertTimeFromSecondToString(int time_) {
        String recordingTime = "";

        // TimeUnit conversions truncate, so 3725 seconds gives 1 hour and leaves 125 seconds for
        // the minute step.
        int hour = (int) TimeUnit.SECONDS.toHours(time_);
        if (hour != 0) {
            recordingTime += String.valueOf(hour) + getString(R.string.recording_time_remaining_capacity_hour);
        }
        // The hours already counted are subtracted before minutes are derived, and the minutes
        // likewise before the seconds.
        time_ -= TimeUnit.HOURS.toSeconds(hour);
        int minute = (int) TimeUnit.SECONDS.toMinutes(time_);
        if (minute != 0) {
            recordingTime += String.valueOf(minute) + getString(R.string.recording_time_remaining_capacity_minute);
        }
        time_ -= TimeUnit.MINUTES.toSeconds(minute);
        int second = time_;
        if (second != 0) {
            recordingTime += String.valueOf(second) + getString(R.string.recording_time_remaining_capacity_second);
        }

        return recordingTime;
    }

    /**
     * 撮影状態を表現したものです.
     */
    protected enum CaptureStatusValue {

        /**
         * The two states held by currentCaptureStatus.
         */
        WAITING(),

        CAPTURING();
    }


    /**
     * 現在のプレビューのモードを表現したものです.<br>
     */
    protected enum PreviewModeValue {

        // パノラマモード
        PANORAMA,

        // 全天球モード
        FULL,

        // プレビューなし
        OFF,

        /**
         * The semicolon ends the constant list so the fields and static block below can follow.
         */
        ;
        // デフォルトのモード
        public static final PreviewModeValue DEFAULT_MODE = PANORAMA;

        static {
            // Set in a static block because a constant cannot name a later constant in its own
            // arguments; the next links form the cycle PANORAMA, FULL, OFF, PANORAMA with ids 1, 2
            // and 3.
            PANORAMA.init(1, R.drawable.selector_btn_preview_pano, FULL);
            FULL.init(2, R.drawable.selector_btn_preview_360, OFF);
            OFF.init(3, R.drawable.selector_btn_preview_none, PANORAMA);
        }

        private int id;
        private int resourceId;
        private PreviewModeValue nextMode;

        private void init(int id, int resourceId, PreviewModeValue nextMode) {
            this.id = id;
            this.resourceId = resourceId;
            this.nextMode = nextMode;
        }

        /**
         * Linear search; returns null for an id outside 1 to 3, such as 4.
         */
        public static PreviewModeValue getFromId(int id) {
            PreviewModeValue result = null;
            for (PreviewModeValue value : values()) {
                if (value.getId() == id) {
                    result = value;
                    break;
                }
            }

            return result;
        }

        public int getId() {
            return id;
        }

        public int getResourceId() {
            return resourceId;
        }

        /**
         * Used by the preview switch to advance one step around the cycle.
         */
        public PreviewModeValue getNextMode() {
            return nextMode;
        }
    }

    /**
     * 現在のカメラの撮影モードを表現したものです.
     */
    public enum ShootModeValue {

        // 自動：AE
        AUTO,

        // シャッター優先：SS
        SHUTTER,

        // ISO感度優先：ISO
        ISO,

        // マニュアル：M
        MANUAL;

        static {
            // Each mode is tied to its exposure program number and mode icon, set in a static
            // block like the preview modes.
            AUTO.init(AppExposureProgram.AUTO.getExposureProgram(), R.drawable.selector_mode_auto_btn);
            SHUTTER.init(AppExposureProgram.PRIORITY_SHUTTER.getExposureProgram(), R.drawable.selector_mode_shutter_btn);
            ISO.init(AppExposureProgram.PRIORITY_ISO.getExposureProgram(), R.drawable.selector_mode_iso_btn);
            MANUAL.init(AppExposureProgram.FULL_MANUAL.getExposureProgram(), R.drawable.selector_mode_manual_btn);
        }

        private int exposureProgram;
        private int resourceId;

        private void init(int exposureProgram_, int resourceId_) {
            this.exposureProgram = exposureProgram_;
            this.resourceId = resourceId_;
        }

        /**
         * Returns null when no mode has the given program number; callers that read the icon check
         * for that.
         */
        public static ShootModeValue getFromExposureProgram(int exposureProgram_) {

            ShootModeValue result = null;
            for (ShootModeValue value : values()) {
                if (value.getExposureProgram() == exposureProgram_) {
                    result = value;
                    break;
                }
            }

            return result;
        }

        public int getExposureProgram() {
            return exposureProgram;
        }

        public int getResourceId() {
            return resourceId;
        }
    }

    /**
     * An inner class so it can call changeViewFromShootMode and read the activity's pref and info;
     * the lint check is suppressed because the fragment takes constructor arguments.
     */
    @SuppressLint("ValidFragment")
    public class ShootModeDialog extends ThetaDialogFragment {

        private final String[] nameStringList;
        private final int selectIndex;
        private final ImageButton btnChangeShootMode;

        /**
         * The progress dialog is dismissed here, as soon as the option fetch has produced this
         * dialog.
         */
        public ShootModeDialog(String[] nameStringList_, int selectIndex_, SimpleProgressDialogFragment dialog_, ImageButton btnChangeShootMode_) {
            nameStringList = nameStringList_;
            selectIndex = selectIndex_;
            btnChangeShootMode = btnChangeShootMode_;
            dialog_.dismiss();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState_) {
            // The themed wrapper gives the dialog the app's dialog style.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));

            builder.setSingleChoiceItems(nameStringList, selectIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog_, int which_) {
                    // The tapped index maps through AppExposureProgram.getFromIndex, so the name
                    // list must follow the same order.
                    AppExposureProgram appExposureProgram = AppExposureProgram.getFromIndex(which_);
                    // Options for the chosen program are built from preferences and sent without
                    // the mode toast; the reply rebuilds the selectors.
                    changeViewFromShootMode(PrefSettingOptionsUtil.createSetOptions(ShootingBaseActivity.this.pref, appExposureProgram.getExposureProgram(), ShootingBaseActivity.this.info.getModel()), false);
                    dismissAllowingStateLoss();
                }
            });

            return builder.create();
        }

        @Override
        public void onDestroy() {
            // Runs whether the user picked a mode or dismissed the dialog, so the shoot-mode
            // button is enabled again in both cases.
            btnChangeShootMode.setEnabled(true);
            super.onDestroy();

        }
    }

    // バッテリーの変化の通知やエラーの通知を受けるコールバック
    private ThetaServiceCallback thetaServiceCallback = new ThetaServiceCallback.Stub() {

        /**
         * バッテリーの状態が変化した場合のコールバック
         * @throws RemoteException サービスが切断された場合
         */
        @Override
        public void onReceiveBatteryStatus(
                final String rawBatteryState,
                final float batteryLevel
        ) throws RemoteException {
            // Passed through unchanged to the subclass hook.
            callbackBatteryState(rawBatteryState, batteryLevel);
        }

        /**
         * プレビューのフレームデータが送られてきた場合のコールバック
         * どのプレビューが動作中かチェックし、それぞれのプレビュー用のレンダラーにフレームデータをセットします。
         * フレームデータを受け取る動作の終了はstopPreview()を呼びます。
         * @param frameData フレームデータ
         * @throws RemoteException サービスが切断された場合
         */
        @Override
        public void onReceivePreviewData(byte[] frameData) throws RemoteException {
            // Frames go only to the view of the current mode; in OFF, including the initial state
            // before initPreviewButton, they are dropped.
            EquiPreviewSurfaceView surfaceView = (EquiPreviewSurfaceView) findViewById(R.id.equi_preview_surfaceview);
            switch (currentPreviewMode) {
                case PANORAMA:
                    surfaceView.setFrameData(frameData);
                    break;

                case FULL:
                    fullScreenPreviewRenderer.setFrameData(frameData);
                    break;

                default:
                    break;
            }
        }

        /**
         * 撮影したファイルのURIが送られてきた場合のコールバック
         * @param fileUri URI
         * @throws RemoteException サービスが切断された場合
         */
        @Override
        public void onReceiveFileUri(String fileUri) throws RemoteException {
            // do nothing
        }

        /**
         * 撮影した画像のサムネイルのプログレスが送られてきた場合のコールバック
         * @param size プログレス
         * @throws RemoteException サービスが切断された場合
         */
        @Override
        public void onReceivePostviewProgress(int size) throws RemoteException {
            // do nothing
        }

        /**
         * カメラの状態が変化した際のコールバック
         * @param state 現在の状態
         * @throws RemoteException サービスが切断された場合
         */
        @Override
        public void onChangeState(CameraState state) throws RemoteException {
            // do nothing
        }

        /**
         * 最新のファイルURIが変化した際のコールバック
         * @param latestFileUri 更新時点の最新ファイルURI
         * @throws RemoteException サービスが切断された場合
         */
        @Override
        public void onLatestFileUriChange(String latestFileUri) throws RemoteException {
            // do nothing
        }

        /**
         * エラーが通知された場合のコールバック
         * @param errorCode エラーの種類
         * @throws RemoteException サービスが切断された場合
         */
        @Override
        public void onReceiveError(String errorCode) throws RemoteException {
            // Any non-null error code closes the screen; a null code is ignored.
            if(errorCode != null){
                finish();
            }
        }

        /**
         * 通信時間が通知された場合のコールバック
         * @param time 通信時間
         * @throws RemoteException サービスが切断された場合
         */
        @Override
        public void onReceiveCommunicationTime(long time) throws RemoteException {
            // do nothing
        }

        // Captured-picture counts cause no action on this screen.
        @Override
        public void onReceiveCapturedPictureNum(int capturedPictureNum) throws RemoteException {

        }
    };
}
