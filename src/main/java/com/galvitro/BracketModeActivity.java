/*
 * Lets the user build, edit and persist a list of bracket exposure steps (shutter speed, ISO,
 * colour temperature), then runs, tracks and stops a bracket capture on the connected camera. The
 * screen swaps between two layouts: the step list built by initializeBracketModeView and the
 * capturing screen built by setCapturingView. currentBracketCapturingState decides how the service
 * callbacks and the volume keys behave. startBracketCapture moves it to TEST_CAPTURING, camera
 * state callbacks promote it to BRACKET_CAPTURING, and file and idle events count captureNumber
 * down until resetCapturing restores the list screen. autoBracketList is the shared step list;
 * every add, edit, delete or swipe is written back to shared preferences with its current size.
 */
package com.galvitro;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.galvitro.camera.settingvalue.AppBatteryStatus;
import com.galvitro.camera.settingvalue.AppColorTemperature;
import com.galvitro.camera.settingvalue.AppExposureProgram;
import com.galvitro.camera.settingvalue.AppIsoSpeed;
import com.galvitro.camera.settingvalue.AppShutterSpeed;
import com.galvitro.connectiontask.GetStateAsyncTask;
import com.galvitro.connectiontask.SetOptionsAsyncTask;
import com.galvitro.connectiontask.StartAutoBracketCaptureTask;
import com.galvitro.connectiontask.StartCaptureTask;
import com.galvitro.connectiontask.StopCaptureTask;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ble.BleConnector;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.ble.entity.StateTable;
import com.galvitro.lib.event.ShootingStateListener;
import com.galvitro.lib.http.entity.AutoBracket;
import com.galvitro.lib.http.entity.BracketParameters;
import com.galvitro.lib.http.entity.CameraState;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.GpsInfo;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.State;
import com.galvitro.receiver.ChangeCapturingScreenReceiver;
import com.galvitro.receiver.ThetaEventReceiver;
import com.galvitro.service.LocationService;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.PrefSettingOptionsUtil;
import com.galvitro.view.BracketRecycleViewAdapter;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.shooting.CaptureMethodView;
import com.galvitro.view.shooting.CaptureParameterView;
import com.galvitro.view.shooting.CaptureProgressView;
import com.galvitro.view.shooting.ShootingModeStatus;
import com.galvitro.view.shooting.container.ParameterContainer;
import com.galvitro.view.shooting.parts.CaptureSettingViewContainer;
import com.galvitro.view.shooting.parts.ScrollTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity owns one in-memory step list and one capture state, and rebuilds its whole layout
 * whenever it moves between listing and capturing.
 */
public class BracketModeActivity extends ThetaBaseActivity {

    /*
    Constant
     */
    private static final String TAG = "BracketModeActivity";

    /**
     * Number of camera state callbacks allowed while in TEST_CAPTURING. The counter is compared
     * before it is incremented, so it reads 0 through 10 without effect and the twelfth callback
     * (value 11) abandons the test and resets the screen.
     */
    private static final int TEST_CAPTURE_TIMEOUT = 10;

    /*
    Parameter
     */
    private final List<BracketParameters> autoBracketList = new ArrayList<>();

    /**
     * Option names the service is told to poll via startCheckForUpdate; they are the three values
     * shown on the capturing screen.
     */
    private OptionNames checkOptionNames = new OptionNames()
            .shutterSpeed()
            .iso()
            .colorTemperature();

    /**
     * Taken from ThetaController.info in onCreate, then passed to the setting activities and to
     * every preference update, and compared against one model string in onChangeState.
     */
    private String cameraModelName = null;

    /**
     * Starts IDLE; it is only IDLE that lets the volume keys start a capture instead of stopping
     * one.
     */
    private BracketCapturingState currentBracketCapturingState = BracketCapturingState.IDLE;

    /**
     * Shots still expected, set to the bracket count by setCapturingView and lowered by one for
     * each new file URI.
     */
    private int captureNumber = 0;

    /**
     * Reset to 0 by initializeBracketModeView, so each return to the list screen gives the next
     * test capture a fresh allowance.
     */
    private int testCaptureTimeoutCount = 0;

    private ChangeCapturingScreenReceiver changeScreenReceiver = null;

    private BracketRecycleViewAdapter bracketRecycleViewAdapter;

    private SharedPreferences pref;

    private ThetaServiceInterface thetaService;

    /**
     * Registered with the service in onCreate and unregistered in finish; its UI work is posted
     * with runOnUiThread and it reads the view fields built by setCapturingView.
     */
    private ThetaServiceCallback thetaServiceCallback = new ThetaServiceCallback.Stub() {
        @Override
        public void onReceiveFileUri(String _fileUrl) throws RemoteException {

        }

        @Override
        public void onLatestFileUriChange(String _fileUrl) throws RemoteException {
            // Each new file URI counts as one finished shot. With 3 steps captureNumber goes 3 to
            // 2 to 1 and stays BRACKET_CAPTURING, then reaching 0 sets IDLE and rebuilds the list
            // screen.
            captureNumber--;
            if (captureNumber > 0) {
                currentBracketCapturingState = BracketCapturingState.BRACKET_CAPTURING;
            } else {
                currentBracketCapturingState = BracketCapturingState.IDLE;

                resetCapturing();
            }
        }

        @Override
        public void onReceiveError(String _errorCode) throws RemoteException {
            // Any non-null error code closes the activity through the overridden finish, which
            // also unregisters this callback.
            if (_errorCode!=null) {
                finish();
            }
        }

        @Override
        public void onChangeState(CameraState state) throws RemoteException {
            // The camera's capture status string drives both the promotion out of TEST_CAPTURING
            // and the end-of-capture check below.
            String captureMode = state.getState().getCaptureStatus();
            // TEST_CAPTURING means the start command succeeded but the camera has not yet reported
            // bracket shooting.
            if (currentBracketCapturingState.equals(BracketCapturingState.TEST_CAPTURING)) {
                // Once the allowance runs out the state returns to IDLE and the list layout is
                // rebuilt; the return skips the display and idle checks for this callback.
                if (testCaptureTimeoutCount++ > TEST_CAPTURE_TIMEOUT) {
                    currentBracketCapturingState = BracketCapturingState.IDLE;
                    resetCapturing();
                    return;
                }

                // Promotion happens within this same call, so the BRACKET_CAPTURING block below
                // already runs for the first bracket state report.
                if ("bracket shooting".equals(captureMode)) {
                    currentBracketCapturingState = BracketCapturingState.BRACKET_CAPTURING;
                }
            }

            if (currentBracketCapturingState.equals(BracketCapturingState.BRACKET_CAPTURING)) {
                Options options = state.getOptions();
                final Integer newColorTemperature = options.getColorTemperature();
                final Integer newIso = options.getIso();
                final Double newShutterSpeed = options.getShutterSpeed();

                // The three lookups turn raw camera values into display entries; the labels are
                // only updated when all three of them return an entry.
                final AppColorTemperature colorTemperature = AppColorTemperature.getFromValue(newColorTemperature);
                final AppIsoSpeed isoSpeed = AppIsoSpeed.getFromValue(newIso);
                final AppShutterSpeed shutterSpeed = AppShutterSpeed.get(newShutterSpeed);
                int length = autoBracketList.size();
                int remainingNumber = 0;
                // A null captured count leaves remainingNumber at 0 instead of subtracting.
                if(state.getState().getCapturedPictures() != null) {
                    // With 5 steps and 2 pictures captured this gives 3.
                    remainingNumber = length - state.getState().getCapturedPictures();
                }

                // The Runnable needs an effectively final copy because remainingNumber is
                // reassigned above.
                final int finalRemainingNumber = remainingNumber;
                if (colorTemperature != null && isoSpeed != null && shutterSpeed != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Left, centre and right labels show shutter speed, ISO and colour
                            // temperature, in the same order as the pickers built in
                            // changeViewFromShootMode.
                            captureParameterView.setLeftTextValue(shutterSpeed.getNameStringResourceId());
                            captureParameterView.setCenterTextValue(isoSpeed.getNameStringResourceId());
                            captureParameterView.setRightTextValue(colorTemperature.getNameStringResourceId());
                            // The remaining-count text is set here only for one model name; for
                            // other models only onReceiveCapturedPictureNum sets it.
                            if(cameraModelName.equals("RICOH THETA V")) {
                                String progressMessage = getResources().getString(R.string.remaining_number_is, finalRemainingNumber);
                                captureProgressView.setDetail(
                                    String.valueOf(progressMessage));
                            }
                        }
                    });
                }
            }
            // The camera reporting idle ends the capture here only while captureNumber is above 1.
            // At 1 or less the state is left as is and the reset is left to onLatestFileUriChange
            // reaching 0.
            if ("idle".equals(captureMode)
                    && currentBracketCapturingState.equals(BracketCapturingState.BRACKET_CAPTURING)) {
                if (captureNumber > 1) {
                    currentBracketCapturingState = BracketCapturingState.IDLE;

                    resetCapturing();
                }
            }
        }

        @Override
        public void onReceiveBatteryStatus(final String _batteryState, final float _batteryLevel) throws RemoteException {
            // The battery row is added by setCapturingView, so before that
            // batteryCapacityContainer is null and the update is dropped.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (batteryCapacityContainer != null) {
                        // Battery state string and level are combined into one status whose white
                        // icon suits the capturing screen.
                        AppBatteryStatus appBatteryStatus = AppBatteryStatus.get(_batteryState, _batteryLevel);
                        batteryCapacityContainer.setImageValue(appBatteryStatus.getImageWhiteResourceId());
                    }
                }
            });
        }

        @Override
        public void onReceivePreviewData(byte[] data) throws RemoteException {
        }

        @Override
        public void onReceiveCapturedPictureNum(int photoNum) throws RemoteException {
            final int length = autoBracketList.size();
            // The display is the list size minus the count, e.g. 5 entries with 2 taken shows 3,
            // and a count of 0 shows the full list size.
            final int remainingNumber = length - photoNum;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String progressMessage = getResources().getString(R.string.remaining_number_is, remainingNumber);

                    // The progress view is forced visible on every count report, in addition to
                    // setCapturingView showing it.
                    captureProgressView.setVisibility(View.VISIBLE);
                    captureProgressView.setDetail(String.valueOf(progressMessage));
                }
            });
        }

        @Override
        public void onReceivePostviewProgress(int _downloaded) throws RemoteException {

        }

        @Override
        public void onReceiveCommunicationTime(long _milliseconds) throws RemoteException {

        }
    };

    /**
     * Returns to the list screen after a capture. The layout is inflated again before
     * initializeBracketModeView, which looks up its views. Because initializeBracketModeView only
     * loads preferences into an empty list, the list is cleared and refilled from the saved
     * options here, and the fresh adapter is given it.
     */
    private void resetCapturing () {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setContentView(R.layout.activity_bracket_mode);
                initializeBracketModeView();
                Options currentOptions = PrefSettingOptionsUtil.loadShootingOptions(pref);
                autoBracketList.clear();
                autoBracketList.addAll(currentOptions.getAutoBracket().getBracketParameters());
                bracketRecycleViewAdapter.setItemList(autoBracketList);
                bracketRecycleViewAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);
        setContentView(R.layout.activity_bracket_mode);

        // The service handle is used unguarded throughout, so it must be available before any of
        // the calls below.
        thetaService = ThetaApplication.getThetaService();
        // The same preference file is reopened in onRequestPermissionsResult to switch GPS off.
        pref = getSharedPreferences("RICOH_THETA", Activity.MODE_PRIVATE);

        // Puts the camera into still capture mode before the current state is checked.
        ShootingBaseActivity.changeStillCaptureMode(BracketModeActivity.this);

        try {
            InfoResponseBody info = ThetaController.info;
            // Without camera info the activity closes at once, before any receiver or service
            // callback is registered.
            if (info == null) {
                super.failedToConnectToast.show();
                finish();
                return;
            } else {
                cameraModelName = info.getModel();
                initializeBracketModeView();
            }

            // Reacts to shooting-mode screen broadcasts; only other standby, video standby and
            // camera disconnect do anything, and the other cases are empty.
            changeScreenReceiver = ChangeCapturingScreenReceiver.getInstance(getApplicationContext(), new ChangeCapturingScreenReceiver.ScreenTypeCallback() {
                @Override
                public void toOtherStandby() {
                    // Another standby mode abandons whatever capture state this screen had and
                    // shows the list again.
                    currentBracketCapturingState = BracketCapturingState.IDLE;
                    resetCapturing();
                }

                @Override
                public void toSelfTimerStandby() {

                }

                @Override
                public void toVideoStandby() {
                    // In the background the switch is saved in the shared onActivityStartListener
                    // field and run when the activity next starts.
                    if(isApplicationForeground(BracketModeActivity.this)){
                        ShootingActivityHandler.changeShootingActivity(BracketModeActivity.this);
                    } else {
                        onActivityStartListener = new OnActivityStartListener() {
                            @Override
                            public void onStartActivity() {
                                ShootingActivityHandler.changeShootingActivity(BracketModeActivity.this);
                            }
                        };
                    }
                }

                @Override
                public void toSingleShooting() {

                }

                @Override
                public void toIntervalShooting() {

                }

                @Override
                public void toCompositeShooting() {

                }

                @Override
                public void toSelfTimerCountDowning() {

                }

                @Override
                public void toAutoBracketShooting() {

                }

                @Override
                public void toVideoCapturing() {

                }

                @Override
                public void toPictureTransferring() {

                }

                @Override
                public void toLiveStreaming() {

                }

                @Override
                public void toFileUriChange(String fileUrl) {

                }

                @Override
                public void toCameraDisconnect() {
                    // A disconnect broadcast closes the screen with the connection-failed toast.
                    failedToConnectToast.show();
                    finish();
                }

                @Override
                public void toCameraBusy() {

                }
            });
            // After a Wi-Fi change the option polling is stopped and restarted so it runs over the
            // current link; the album button follows Wi-Fi, enabled on connect and disabled on
            // disconnect.
            eventReceiver = ThetaEventReceiver.getInstance(getApplicationContext(), new ThetaEventReceiver.ThetaEventCallback() {
                @Override
                public void onWifiConnect() {
                    try {
                        thetaService.stopCheckForUpdate();
                        thetaService.startCheckForUpdate(checkOptionNames);
                    } catch (RemoteException e) {
                        failedToConnectToast.show();
                        finish();
                    }
                    ((ImageButton) findViewById(R.id.btn_move_to_album)).setEnabled(true);
                }

                @Override
                public void onWifiDisconnect() {
                    try {
                        thetaService.stopCheckForUpdate();
                        thetaService.startCheckForUpdate(checkOptionNames);
                    } catch (RemoteException e) {
                        failedToConnectToast.show();
                        finish();
                    }
                    ((ImageButton) findViewById(R.id.btn_move_to_album)).setEnabled(false);
                }

                @Override
                public void onBleConnect() {

                }

                @Override
                public void onBleDisconnect() {

                }

                // A full disconnect closes the screen regardless of which link was lost.
                @Override
                public void onDisconnect() {
                    failedToConnectToast.show();
                    finish();
                }
            });

            // Registered only after both receivers exist, so every path that reaches finish from a
            // callback can tear all of them down.
            thetaService.registerThetaServiceCallback(thetaServiceCallback);

            // On entry, checks whether the camera is already running a bracket; if so the
            // capturing screen is shown at once using the camera's own bracket count, not the
            // local list.
            GetStateAsyncTask getStateAsyncTask = new GetStateAsyncTask(getApplicationContext(), new GetStateAsyncTask.CallBackTask() {
                @Override
                public void onComplete(State state) {
                    try {
                        if ("bracket shooting".equals(state.getCaptureStatus())) {
                            // The progress dialog covers the remote fetch of bracket options and
                            // is dismissed allowing state loss, since this callback may arrive
                            // after the activity state is saved.
                            SimpleProgressDialogFragment dialog = new SimpleProgressDialogFragment();
                            dialog.show(getFragmentManager(), "SimpleProgressDialog");
                            AutoBracket autoBracketOptions  = thetaService.getAutoBracketOptions();
                            currentBracketCapturingState = BracketCapturingState.BRACKET_CAPTURING;
                            setCapturingView(autoBracketOptions.getBracketNumber());
                            dialog.dismissAllowingStateLoss();
                        }
                        // The listener is installed whether or not a bracket is running; when the
                        // BLE layer asks for captured pictures it forwards the request to the
                        // service.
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

                    } catch (RemoteException e) {
                        Log.d(TAG, "RemoteException:getAutoBracketOptions:", e);
                    }
                }

                @Override
                public void onError(ThetaCommandResult result) {
                    Log.w(TAG, "GetStateAsyncTask:onError:" + result);
                    // Store full and device busy get their own toasts; any other failure shows the
                    // connection toast, and every error closes the screen.
                    if (result == ThetaCommandResult.FAIL_STORE_FULL) {
                        failCameraStoreFull.show();
                    } else if (result == ThetaCommandResult.FAIL_DEVICE_BUSY) {
                        deviceBusyToast.show();
                    } else {
                        failedToConnectToast.show();
                    }
                    finish();
                }
            });
            // Runs on AsyncTask's default executor, unlike the album check which uses the thread
            // pool.
            getStateAsyncTask.execute();

        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException:getCaptureStatus", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Polling runs only while the screen is resumed; onPause and finish stop it.
            thetaService.startCheckForUpdate(checkOptionNames);
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException:startCheckForUpdate", e);
        }

        // GPS is on unless the preference was turned off; request code 1 is the one
        // onRequestPermissionsResult handles.
        if (pref.getBoolean("SHARED_PREFERENCE_KEY_GPS", true)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationService.startService(this);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            thetaService.stopCheckForUpdate();
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException:stopCheckForUpdate:", e);
        }

        LocationService.stopService(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a result for request 1 whose first permission is fine location is handled; other
        // results just go to the superclass.
        if (requestCode == 1 && permissions.length > 0 && grantResults.length > 0
                && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LocationService.startService(this);
            } else {
                // Denial turns the GPS preference off so later resumes stop asking, and the camera
                // is sent options with GPS disabled.
                SharedPreferences.Editor editor = getSharedPreferences("RICOH_THETA", Activity.MODE_PRIVATE).edit();
                editor.putBoolean("SHARED_PREFERENCE_KEY_GPS", false);
                editor.commit();

                SetOptionsAsyncTask setOptionsAsyncTask = new SetOptionsAsyncTask(getApplicationContext(), new Options().setGpsInfo(GpsInfo.DISABLED_GPS), null);
                setOptionsAsyncTask.execute();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both add and edit return new Options under PARAM_ADDED_OPTIONS, which is turned into one
        // step of ISO, shutter speed and colour temperature.
        if ((requestCode == REQUEST_CODE_PREVIEW_FOR_ADD || REQUEST_CODE_PREVIEW_FOR_EDIT == requestCode) && RESULT_OK == resultCode) {
            Options options = data.getParcelableExtra(PARAM_ADDED_OPTIONS);
            BracketParameters bracketParameters = new BracketParameters(options.getIso(), options.getShutterSpeed(), options.getColorTemperature());

            if (requestCode == REQUEST_CODE_PREVIEW_FOR_ADD) {
                autoBracketList.add(bracketParameters);
                // The new step is the last one, so the list scrolls to size - 1; adding to a list
                // of 4 scrolls to index 4.
                setItemList(autoBracketList, autoBracketList.size() - 1);
            } else if (REQUEST_CODE_PREVIEW_FOR_EDIT == requestCode) {
                // -1 is the default when no position came back; the edit is then dropped but the
                // list is still saved below.
                int position = data.getIntExtra(PARAM_CLICKED_POSITION, -1);
                if (position != -1) {
                    autoBracketList.set(position, bracketParameters);
                    setItemList(autoBracketList, position);
                }
            }

            // The saved bracket count is always the current list size, so the stored count and
            // step list stay in step.
            AutoBracket autoBracket = new AutoBracket();
            autoBracket.setBracketNumber(autoBracketList.size());
            autoBracket.setBracketParameters(autoBracketList);
            PrefSettingOptionsUtil.updateShootingOptions(pref, new Options().setAutoBracket(autoBracket), cameraModelName);
        } else if ( REQUEST_CODE_PREVIEW_FOR_EDIT == requestCode){
            changeView(BracketModeActivity.this);
        }
        // The button limits are rechecked after every result, including a cancelled add.
        setBracketModeView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result;

        // Both volume keys work as one shutter toggle: IDLE starts a bracket, and the test and
        // bracket states stop it; the key is consumed so the volume does not change.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (currentBracketCapturingState==BracketCapturingState.IDLE) {
                    startBracketCapture();
                } else {
                    stopCapture();
                }
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * Static so it can be called with any activity; it relies on the shared listener field in the
     * same way toVideoStandby does.
     */
    public static void changeView(final Activity activity){
        if (isApplicationForeground(activity)) {
            changeShootingView(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    changeShootingView(activity);
                }
            };
        }
    }

    private static void changeShootingView(Activity activity){
        ShootingActivityHandler.changeShootingActivity(activity);
    }

    /**
     * Many error paths call finish, so it also releases both receivers, the service callback and
     * the polling. A RemoteException while unregistering skips stopCheckForUpdate, but
     * super.finish still runs.
     */
    @Override
    public void finish() {
        try {
            if (eventReceiver!=null) {
                eventReceiver.destroy();
            }
            if (changeScreenReceiver!=null) {
                changeScreenReceiver.destroy();
            }
            thetaService.unregisterThetaServiceCallback(thetaServiceCallback);
            thetaService.stopCheckForUpdate();
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException:unregisterReceivePreviewCallback:", e);
        }
        super.finish();
    }

    /**
     * The position goes to the adapter as well as to the scroll, so the list shows the item just
     * added or edited.
     */
    private void setItemList(List<BracketParameters> bracketParameters, int position){
        bracketRecycleViewAdapter.setItemList(bracketParameters, position);
        bracketRecycleViewAdapter.notifyDataSetChanged();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.bracket_recycle_view);
        recyclerView.scrollToPosition(position);
    }

    /**
     * Must run after the list layout is set, because every view is looked up in it; it builds a
     * new adapter and listeners each time it is called.
     */
    private void initializeBracketModeView(){

        testCaptureTimeoutCount = 0;

        Options lastOptions = PrefSettingOptionsUtil.loadShootingOptions(pref);
        AutoBracket LastAutoBracket = lastOptions.getAutoBracket();

        // Preferences fill the list only when it is empty, so after the first load the in-memory
        // list wins, for example when stopCapture returns to this screen.
        if (autoBracketList.isEmpty() && LastAutoBracket!=null) {
            autoBracketList.addAll(LastAutoBracket.getBracketParameters());
        }

        RecyclerView recyclerView = findViewById(R.id.bracket_recycle_view);

        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        bracketRecycleViewAdapter = new BracketRecycleViewAdapter(getApplicationContext(), autoBracketList);
        bracketRecycleViewAdapter.setOnItemClickListener(new BracketRecycleViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Editing opens the preview activity in full manual exposure with the tapped
                // step's values and its position, which comes back through onActivityResult.
                Intent intent = new Intent(BracketModeActivity.this, BracketPreviewSettingActivity.class);
                intent.putExtra(PARAM_CLICKED_POSITION, position);

                Options selectedOptions = new Options();
                selectedOptions.setExposureProgram(AppExposureProgram.FULL_MANUAL.getExposureProgram());
                selectedOptions.setShutterSpeed(autoBracketList.get(position).getShutterSpeed());
                selectedOptions.setIso(autoBracketList.get(position).getIso());
                selectedOptions.setColorTemperature(autoBracketList.get(position).getColorTemperature());

                intent.putExtra(PARAM_OPTIONS_FOR_EDIT, selectedOptions);
                intent.putExtra(CAMERA_MODEL_NAME, cameraModelName);
                startActivityForResult(intent, REQUEST_CODE_PREVIEW_FOR_EDIT);
            }
        });
        bracketRecycleViewAdapter.setOnItemDeleteClickListener(new BracketRecycleViewAdapter.OnItemDeleteClickListener() {
            @Override
            public void onItemDeleteClick(int position) {
                // The adapter does the removal; the list is then saved with its new size and the
                // buttons are rechecked, as in the swipe handler below.
                bracketRecycleViewAdapter.remove(position);

                AutoBracket autoBracket = new AutoBracket();
                autoBracket.setBracketNumber(autoBracketList.size());
                autoBracket.setBracketParameters(autoBracketList);
                PrefSettingOptionsUtil.updateShootingOptions(pref, new Options().setAutoBracket(autoBracket), cameraModelName);

                setBracketModeView();
            }
        });

        recyclerView.setAdapter(bracketRecycleViewAdapter);

        // Drag directions are 0 and onMove returns false, so items cannot be reordered; a swipe
        // left or right deletes the item.
        ItemTouchHelper.SimpleCallback simpleCallback =
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        return false;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        // The holder's current adapter position is used so the removed item
                        // matches what was swiped.
                        int swipedPosition = viewHolder.getAdapterPosition();
                        bracketRecycleViewAdapter.remove(swipedPosition);

                        AutoBracket autoBracket = new AutoBracket();
                        autoBracket.setBracketNumber(autoBracketList.size());
                        autoBracket.setBracketParameters(autoBracketList);
                        PrefSettingOptionsUtil.updateShootingOptions(pref, new Options().setAutoBracket(autoBracket), cameraModelName);

                        setBracketModeView();
                    }
                };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        ImageView bracketShutterButton = (ImageView) findViewById(R.id.btn_bracket_shutter);

        // The shutter button starts a capture directly; setBracketModeView keeps it disabled below
        // the minimum step count.
        bracketShutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBracketCapture();
            }
        });

        ImageView otherCaptureSettingButton = (ImageView) findViewById(R.id.other_capture_setting_button);
        otherCaptureSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Settings open with any Wi-Fi status other than UNCONNECTED, or with BLE
                    // connected and the camera powered on. BLE with the camera asleep disconnects
                    // BLE, and every other case closes the screen.
                    if ((thetaService.ConnectionStatusToThetaByWifi() != ConnectOscApiStatus.UNCONNECTED)
                            || (thetaService.ConnectionStatusToThetaByBle() == BleConnectStatus.CONNECTED
                            && thetaService.getCameraPower() == StateTable.CameraPower.ON.getValue())) {
                        ShootSettingActivity.startView(BracketModeActivity.this);
                    } else {
                        if (thetaService.ConnectionStatusToThetaByBle() == BleConnectStatus.CONNECTED
                                && thetaService.getCameraPower() == StateTable.CameraPower.SLEEP.getValue()) {
                            BleConnector.disconnect();
                        }
                        failedToConnectToast.show();
                        finish();
                    }
                } catch (RemoteException e) {
                    Log.d(TAG, "RemoteException:getCameraPower", e);
                }
            }
        });

        ImageView btnAddBracketSetting = findViewById(R.id.btn_add_bracket_setting);
        btnAddBracketSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BracketModeActivity.this, BracketPreviewSettingActivity.class);
                intent.putExtra(CAMERA_MODEL_NAME, cameraModelName);

                // An add starts from the last step's values when any exist; with an empty list no
                // options are sent and the preview activity chooses its own.
                if (!autoBracketList.isEmpty()) {
                    Options lastOptions = new Options();
                    int lastPosition = autoBracketList.size() - 1;

                    lastOptions.setExposureProgram(AppExposureProgram.FULL_MANUAL.getExposureProgram());
                    lastOptions.setShutterSpeed(autoBracketList.get(lastPosition).getShutterSpeed());
                    lastOptions.setIso(autoBracketList.get(lastPosition).getIso());
                    lastOptions.setColorTemperature(autoBracketList.get(lastPosition).getColorTemperature());

                    intent.putExtra(PARAM_OPTIONS_FOR_EDIT, lastOptions);
                }

                startActivityForResult(intent, REQUEST_CODE_PREVIEW_FOR_ADD);
            }
        });

        ImageButton btnMoveToAlbum = findViewById(R.id.btn_move_to_album);
        btnMoveToAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The album opens only while no plugin is running; a failed state check is just
                // logged.
                GetStateAsyncTask getStateAsyncTask = new GetStateAsyncTask(getApplicationContext(), new GetStateAsyncTask.CallBackTask() {
                    @Override
                    public void onComplete(State state) {
                        if (!state.isPluginRunning()) {
                            CameraAlbumActivity.startView(BracketModeActivity.this);
                        } else {
                            isRunningPluginToast.show();
                        }
                    }

                    @Override
                    public void onError(ThetaCommandResult result) {
                        Log.d(TAG, "failedToGetState");
                    }
                });

                // Runs on the thread pool so it does not queue behind tasks on the default serial
                // executor.
                getStateAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        try {
            // A BLE-only connection starts with the album button disabled; the Wi-Fi receiver
            // toggles it later.
            if (thetaService.ConnectionStatusToThetaByWifi() == ConnectOscApiStatus.UNCONNECTED
                    && thetaService.ConnectionStatusToThetaByBle() == BleConnectStatus.CONNECTED) {
                btnMoveToAlbum.setEnabled(false);
            }
        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException:ConnectionStatusToTheta", e);

        }

        // Button states are set once the list and adapter are ready.
        setBracketModeView();
    }

    /**
     * The shutter needs at least BRACKET_MIN_NUMBER steps and adding stops at BRACKET_MAX_NUMBER:
     * with 1 step the shutter is off, and with 13 steps adding is off.
     */
    private void setBracketModeView(){
        ImageView bracketShutterButton = findViewById(R.id.btn_bracket_shutter);
        ImageView addBracketSettingButton = findViewById(R.id.btn_add_bracket_setting);

        if(autoBracketList.size() < BRACKET_MIN_NUMBER){
            bracketShutterButton.setEnabled(false);
        }else{
            bracketShutterButton.setEnabled(true);
        }

        if(BRACKET_MAX_NUMBER <= autoBracketList.size()){
            addBracketSettingButton.setEnabled(false);
        }else{
            addBracketSettingButton.setEnabled(true);
        }
    }

    /**
     * Sends the whole current list as one auto-bracket request. On success the state becomes
     * TEST_CAPTURING and the capturing screen is built for the list size; the camera's
     * confirmation then arrives through onChangeState.
     */
    private void startBracketCapture(){
        Options options = new Options();
        final AutoBracket autoBracket = new AutoBracket();
        autoBracket.setBracketNumber(autoBracketList.size());
        autoBracket.setBracketParameters(autoBracketList);
        options.setAutoBracket(autoBracket);

        StartAutoBracketCaptureTask startAutoBracketCaptureTask
                = new StartAutoBracketCaptureTask(getApplicationContext(), new StartCaptureTask.ResultCallback() {
            @Override
            public void onComplete() {
                currentBracketCapturingState = BracketCapturingState.TEST_CAPTURING;
                setCapturingView(autoBracketList.size());

                // The analytics event carries the bracket count and each step's values, built by
                // getAutoBracketLabel.
                GoogleAnalyticsTracking.track(
                        getApplicationContext()
                        , "uiAction"
                        , "take_photo_bracket"
                        , getAutoBracketLabel(autoBracket)
                );
            }

            @Override
            public void onError(ThetaCommandResult result) {
                Log.w(TAG, "StartAutoBracketCaptureTask:onError:" + result);
                // Only a disconnect closes the screen; a mode mismatch sends a VIDEO_STANDBY
                // screen broadcast, and other listed failures only show a toast.
                if (result == ThetaCommandResult.FAIL_CAMERA_DISCONNECTED) {
                    failedToConnectToast.show();
                    finish();
                } else if (result == ThetaCommandResult.FAIL_MODE_MISMATCH) {
                    captureStatusMismatchToast.show();
                    ChangeCapturingScreenReceiver.sendBroadcast(getApplicationContext(), ShootingModeStatus.VIDEO_STANDBY);
                } else if (result == ThetaCommandResult.FAIL_STORE_FULL) {
                    failStoreFullCameraToast.show();
                } else if (result == ThetaCommandResult.FAIL_DEVICE_BUSY) {
                    deviceBusyToast.show();
                }
            }
        }, options);
        startAutoBracketCaptureTask.execute();
    }

    /**
     * The view fields below belong to the capturing layout and are only set once setCapturingView
     * has run.
     */
    private ScrollTextView shutterSpeedSettingContainer;
    private ScrollTextView isoSettingContainer;
    private ScrollTextView colorSettingContainer;
    private CaptureMethodView captureMethodView;
    private ParameterContainer totalCaptureNumber;
    private ParameterContainer batteryCapacityContainer;
    private CaptureParameterView captureParameterView;
    private CaptureProgressView captureProgressView;
    /**
     * Minimum step count needed before the shutter is enabled.
     */
    protected static final int BRACKET_MIN_NUMBER = 2;
    /**
     * Maximum step count; the add button is disabled from this size on.
     */
    protected static final int BRACKET_MAX_NUMBER = 13;
    /**
     * Request codes that tell onActivityResult whether a returned step is appended or replaces the
     * clicked one.
     */
    protected static final int REQUEST_CODE_PREVIEW_FOR_ADD = 0;
    protected static final int REQUEST_CODE_PREVIEW_FOR_EDIT = 1;

    /**
     * Intent extra keys shared with the preview setting activity.
     */
    protected static final String CAMERA_MODEL_NAME = "cameraModelName";
    protected static final String PARAM_CLICKED_POSITION = "clickedPosition";
    protected static final String PARAM_ADDED_OPTIONS = "addedOptions";
    protected static final String PARAM_OPTIONS_FOR_EDIT = "optionsForEdit";
    /**
     * IDLE: list screen. TEST_CAPTURING: start accepted, camera not yet reporting bracket
     * shooting. BRACKET_CAPTURING: shots in progress.
     */
    private enum BracketCapturingState {
        IDLE,
        TEST_CAPTURING,
        BRACKET_CAPTURING
    }

    /**
     * On success the list layout is rebuilt from the in-memory list; unlike resetCapturing it does
     * not reload the saved options.
     */
    private void stopCapture(){
        StopCaptureTask stopCaptureTask = new StopCaptureTask(getApplicationContext(), new StopCaptureTask.CallBackTask() {
            @Override
            public void onComplete() {
                currentBracketCapturingState = BracketCapturingState.IDLE;
                setContentView(R.layout.activity_bracket_mode);
                initializeBracketModeView();
            }

            @Override
            public void onError(ThetaCommandResult result) {
                // Only service-unavailable and disconnect errors are handled; any other result
                // leaves the capturing screen as it is.
                if(result == ThetaCommandResult.FAIL_SERVICE_UNAVAILABLE){
                    deviceBusyToast.show();
                }else if( result == ThetaCommandResult.FAIL_CAMERA_DISCONNECTED){
                    failedToConnectToast.show();
                    finish();
                }
            }
        });
        stopCaptureTask.execute();
    }

    /**
     * Replaces the whole layout with the shooting screen, so every view field used by the service
     * callbacks is recreated here; captureNumber is set to the bracket count for the file-URI
     * countdown.
     */
    private void setCapturingView(final Integer bracketNumber) {
        setContentView(R.layout.activity_shooting);

        View topbar = findViewById(R.id.top_bar_normal);
        // The normal top bar and mode button are hidden in favour of the bracket toolbar.
        topbar.setVisibility(View.GONE);

        View toolbar = findViewById(R.id.top_bracket_toolbar);
        toolbar.setVisibility(View.VISIBLE);

        captureNumber = bracketNumber;

        ImageButton btnChangeShootMode = (ImageButton) findViewById(R.id.btn_shoot_mode);
        btnChangeShootMode.setVisibility(View.GONE);

        captureMethodView = (CaptureMethodView) findViewById(R.id.capture_method_view);
        totalCaptureNumber = captureMethodView.addTextParameterView(getApplicationContext(), R.string.capturing_bracket_view_number_label);
        // The total count row shows the bracket number passed in, which is the camera's count when
        // resuming a running bracket.
        totalCaptureNumber.setTextValue(String.format(getString(R.string.bracket_setting_parameter_number), bracketNumber));

        batteryCapacityContainer = captureMethodView.addImageParameterView(getApplicationContext(), R.string.camera_battery_remaining_capacity);

        captureProgressView = (CaptureProgressView) findViewById(R.id.capture_progress_view);
        captureProgressView.setOutline(R.string.capturing_timelapse_view_title);
        captureProgressView.setVisibility(View.VISIBLE);

        ImageButton previewSwitch = (ImageButton) findViewById(R.id.preview_switch);
        previewSwitch.setVisibility(View.GONE);

        ImageButton btnMoveToAlbum = (ImageButton) findViewById(R.id.btn_move_to_album);
        // Album and settings stay disabled while capturing; the Wi-Fi receiver can still re-enable
        // the album button.
        btnMoveToAlbum.setEnabled(false);

        ImageView captureSetting = (ImageView) findViewById(R.id.other_capture_setting_button);
        captureSetting.setEnabled(false);

        ImageButton btnShutter = (ImageButton) findViewById(R.id.btn_shutter);
        btnShutter.setEnabled(true);
        btnShutter.setImageResource(R.drawable.selector_recording_btn);
        btnShutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stop button disables itself so repeated taps send only one stop request;
                // success replaces the layout anyway.
                v.setEnabled(false);
                stopCapture();
            }
        });

        try {
            // Both calls go to the remote service; a RemoteException leaves the battery row and
            // parameter pickers as just built.
            thetaService.callbackBatteryState();
            changeViewFromShootMode(thetaService.getShootingOptions());

        } catch (RemoteException e) {
            Log.d(TAG, "RemoteException:onCreate:", e);
        }
    }

    /**
     * Builds read-only pickers from the camera's current options, using defaults for missing
     * values, then labels them with the first bracket step; autoBracketList must hold at least one
     * step for the get(0) calls.
     */
    private void changeViewFromShootMode(Options currentOptions) throws RemoteException{

        //ShutterSpeed
        Double currentShutterSpeedValue = currentOptions.getShutterSpeed();
        if (currentShutterSpeedValue == null) {
            currentShutterSpeedValue = AppShutterSpeed.DEFAULT_SHUTTER_SPEED.getValue();
        }
        AppShutterSpeed appShutterSpeed = AppShutterSpeed.get(currentShutterSpeedValue);
        shutterSpeedSettingContainer = new ScrollTextView(R.string.capture_shutter_speed_title, AppShutterSpeed.getNameStringResourceIdList(), appShutterSpeed.ordinal(), null);

        //ISO
        Integer currentIsoValue = currentOptions.getIso();
        if (currentIsoValue == null) {
            currentIsoValue = AppIsoSpeed.DEFAULT_ISO_SPEED.getIsoSpeed();
        }
        AppIsoSpeed appIso = AppIsoSpeed.getFromValue(currentIsoValue);
        InfoResponseBody info = ThetaController.info;
        // The ISO picker uses the model's enabled ISO list, and its position is the index within
        // that list; with no camera info it is not built here.
        if(info != null) {
            List<AppIsoSpeed> appIsoSpeedList = AppIsoSpeed.getEnabledList(info.getModel());
            int position = appIsoSpeedList.indexOf(appIso);
            isoSettingContainer = new ScrollTextView(R.string.capture_iso_title, AppIsoSpeed.getNameStringResourceIdList(info.getModel()), position, null);
        }

        //Color Temperature
        Integer currentColorTemperature = currentOptions.getColorTemperature();
        if (currentColorTemperature == null) {
            currentColorTemperature = AppColorTemperature.DEFAULT_COLOR_TEMPERATURE.getValue();
        }
        AppColorTemperature appColorTemperature = AppColorTemperature.getFromValue(currentColorTemperature);
        colorSettingContainer = new ScrollTextView(R.string.capture_white_balance_title, AppColorTemperature.getNameStringResourceIdList(), appColorTemperature.ordinal(), null);

        List<CaptureSettingViewContainer> containerList = new ArrayList<CaptureSettingViewContainer>();
        containerList.add(shutterSpeedSettingContainer);
        containerList.add(isoSettingContainer);
        containerList.add(colorSettingContainer);

        // The parameter view is disabled so the values are shown but cannot be changed during
        // capture.
        captureParameterView = (CaptureParameterView) findViewById(R.id.capture_parameter);
        captureParameterView.setUseCaptureSettingContainer(containerList);
        captureParameterView.setEnabled(false);

        // The labels start at step 0 and are then updated from camera state in onChangeState.
        captureParameterView.setLeftTextValue(AppShutterSpeed.get(autoBracketList.get(0).getShutterSpeed()).getNameStringResourceId());
        captureParameterView.setCenterTextValue(AppIsoSpeed.getFromValue(autoBracketList.get(0).getIso()).getNameStringResourceId());
        captureParameterView.setRightTextValue(AppColorTemperature.getFromValue(autoBracketList.get(0).getColorTemperature()).getNameStringResourceId());
    }

    /**
     * Produces one total-count label plus four labels per step, so 3 steps give 1 + 3 × 4 = 13
     * labels; the loop follows getBracketNumber, which startBracketCapture sets to the list size.
     */
    private static String getAutoBracketLabel(final AutoBracket autoBracket) {
        List<String> labelList = new ArrayList<>();

        labelList.add(GoogleAnalyticsTracking.makeLabel("bracket_total_count", autoBracket.getBracketNumber().intValue()));
        for (int i = 0; i < autoBracket.getBracketNumber().intValue(); i++) {
            labelList.add(GoogleAnalyticsTracking.makeLabel("bracket_count", i));
            labelList.add(GoogleAnalyticsTracking.makeLabel("shutterspeed:", autoBracket.getBracketParameters().get(i).getShutterSpeed().doubleValue()));
            labelList.add(GoogleAnalyticsTracking.makeLabel("isospeed:", autoBracket.getBracketParameters().get(i).getIso().intValue()));
            labelList.add(GoogleAnalyticsTracking.makeLabel("whitebalance", autoBracket.getBracketParameters().get(i).getColorTemperature().intValue()));
        }

        return GoogleAnalyticsTracking.makeTrackLabel(labelList);
    }

}
