/*
 * Shows and edits a connected camera's still-shooting settings: capture method, image size,
 * shutter volume, color-temperature white balance, battery level and remaining picture count.
 * Settings persist in one static SharedPreferences store that both the activity and its two static
 * dialog classes read and write. onCreate pushes the saved options to the camera and fills the
 * rows from the camera's reply. onStart reads the battery and current options each time the screen
 * becomes visible and picks the capture-method fragment. Each change sends an options request
 * through an async task and saves the camera's reply to preferences.
 */
package com.galvitro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import com.galvitro.camera.settingvalue.AppExposureDelay;
import com.galvitro.camera.settingvalue.AppJPEGFileFormat;
import com.galvitro.camera.settingvalue.AppShutterVolume;
import com.galvitro.camera.settingvalue.AppWhiteBalance;
import com.galvitro.connectiontask.GetOptionsAsyncTask;
import com.galvitro.connectiontask.SetOptionsAsyncTask;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.entity.CameraFirmVersion;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.http.entity.FileFormat;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.State;
import com.galvitro.receiver.ThetaEventReceiver;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.PrefSettingOptionsUtil;
import com.galvitro.util.SettingOptionsUtil;
import com.galvitro.util.ThetaLibUtil;
import com.galvitro.view.BracketSettingFragment;
import com.galvitro.view.CompositeCaptureSettingFragment;
import com.galvitro.view.FormattedTimeTextView;
import com.galvitro.view.IntervalCaptureSettingFragment;
import com.galvitro.view.PostViewSettingFragment;
import com.galvitro.view.SelfTimerSettingFragment;
import com.galvitro.view.SetShutterVolumeDialogFragment;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.ThetaDialogFragment;
import com.galvitro.view.settingrow.SettingRow;

import java.util.ArrayList;
import java.util.List;

/**
 * ShootingSettings Activity.
 */
public class ShootSettingActivity extends ThetaBaseActivity {
  private static final String TAG = ShootSettingActivity.class.getSimpleName();

  /**
   * Exposure delay sent to the camera when leaving the self-timer capture method. A delay of zero
   * turns the timer off.
   */
  private static final int SELFTIMER_OFF_SEC = 0;

  private SimpleProgressDialogFragment simpleProgressDialog = null;

  private String modelName;
  /**
   * Static so the static nested dialog classes can read the same store. It is assigned in
   * onCreate, so those dialogs rely on the activity having been created first.
   */
  private static SharedPreferences sharedPreferences;

  /**
   * Static shutter-volume state. setShutterVolume writes it and updateShutterVolume reads it to
   * redraw the row.
   */
  static private AppShutterVolume currentShutterVolume;
  /**
   * Raw value handed to the shutter-volume dialog when it opens, so the dialog starts at the value
   * last known to the camera or last set through setShutterVolume.
   */
  static private Integer currentShutterVolumeValue;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_other_capture_setting);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_capture_setting);
    setSupportActionBar(toolbar);

    // The activity needs camera info from an earlier connection. Without it there is no model name
    // to adjust options for, so the screen closes immediately.
    InfoResponseBody info = ThetaController.info;
    if (info == null) {
      failedToConnectToast.show();
      finish();
      return;
    }
    modelName = info.getModel();

    sharedPreferences = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);

    Options cameraSettingOptions = PrefSettingOptionsUtil.loadCameraOptions(sharedPreferences, modelName);
    // Shooting options come from preferences and are adjusted for the model. The shutter volume is
    // taken from the separately stored camera options instead.
    Options settingOptions = SettingOptionsUtil.adjustOtherSettingOptions(
        PrefSettingOptionsUtil.loadShootingOptions(sharedPreferences), modelName);

    settingOptions.setShutterVolume(cameraSettingOptions.getShutterVolume());
    currentShutterVolume = AppShutterVolume.getFromValue(cameraSettingOptions.getShutterVolume());

    initializeColorTemperatureSwitch();

    (new SetOptionsAsyncTask(getApplicationContext(), settingOptions,
            new SetOptionsAsyncTask.CallBackTask() {
              @Override
              public void onComplete(Options options) {

                // Saves the camera's reply first so later reads of the preferences, such as the
                // dialogs' initial selections, match the camera.
                PrefSettingOptionsUtil.updateShootingOptions(
                        sharedPreferences, options, modelName);

                // Shutter Volume
                final SettingRow shutterVolumeRow = (SettingRow) findViewById(R.id.row_shutter_vol);
                AppShutterVolume volume = AppShutterVolume.getFromValue(options.getShutterVolume());
                currentShutterVolumeValue = options.getShutterVolume();
                shutterVolumeRow.setStatus(volume.toString(getApplicationContext()));
                shutterVolumeRow.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    SetShutterVolumeDialogFragment shutterDialog =
                            SetShutterVolumeDialogFragment.newInstance(R.string.text_shutter_vol,
                                  currentShutterVolumeValue, modelName);
                    shutterDialog.showAllowingStateLoss(getFragmentManager());
                  }
                });

                // Image Size
                SettingRow row = (SettingRow) findViewById(R.id.setting_row_image_size);
                AppJPEGFileFormat jpegFileFormat = AppJPEGFileFormat.get(options.getFileFormat());
                row.setStatus(jpegFileFormat.toString(getApplicationContext()));

                // The free-space query starts only after the option set succeeds, because a
                // changed image format can change the remaining picture count.
                new LoadFreeSpaceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
              }

              @Override
              public void onError(ThetaCommandResult result) {
                // Any failure to apply the startup options closes the screen, since none of its
                // rows could be trusted.
                failedToConnectToast.show();
                finish();
              }
            })).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    // キャプチャ方法選択ダイアログ起動のクリックリスナ．
    SettingRow captureMethodRow = (SettingRow) findViewById(R.id.setting_row_capture_method);
    captureMethodRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        StillCaptureModeDialog stillCaptureModeDialog = new StillCaptureModeDialog();
        stillCaptureModeDialog.showAllowingStateLoss(getFragmentManager());
      }
    });

    // 撮影サイズのクリックリスナー
    SettingRow stillImageSizeRow = (SettingRow) findViewById(R.id.setting_row_image_size);
    CameraFirmVersion firm = new CameraFirmVersion();

    // Image size can only be changed on firmware that supports it. Otherwise the row is shown
    // disabled and has no click listener.
    if (firm.canChangeStillImageSize()) {
      stillImageSizeRow.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          JPEGFormatDialog jPEGFormatDialog = new JPEGFormatDialog();
          jPEGFormatDialog.showAllowingStateLoss(getFragmentManager());
        }
      });
    } else {
      stillImageSizeRow.setSettingEnabled(false);
    }

    // Wi-Fi events and BLE connect are ignored. Losing the BLE link or the camera connection
    // closes this screen with a connection-failure toast.
    eventReceiver = ThetaEventReceiver.getInstance(getApplicationContext(), new ThetaEventReceiver.ThetaEventCallback(){
      @Override
      public void onWifiConnect() {
        return;
      }
      @Override
      public void onWifiDisconnect() {
        return;
      }
      @Override
      public void onBleConnect() {
        return;
      }
      @Override
      public void onBleDisconnect() {
        failedToConnectToast.show();
        finish();
      }
      @Override
      public void onDisconnect() {
        failedToConnectToast.show();
        finish();
      }
    });

  }

  /**
   * Shows the color-temperature switch only when the firmware supports it. If the capability check
   * throws, the switch is hidden as if unsupported. The initial checked state comes from whether
   * the stored white balance equals the color-temperature value.
   */
  private void initializeColorTemperatureSwitch() {
    SettingRow colorTemperatureSwitchRow = (SettingRow) findViewById(R.id.setting_row_color_temperature_switch);
    CameraFirmVersion firm = new CameraFirmVersion();

    try {
      if (firm.canSetColorTemperatureImage()) {

        colorTemperatureSwitchRow.setVisibility(View.VISIBLE);
        colorTemperatureSwitchRow.setSettingEnabled(true);

        if (PrefSettingOptionsUtil.loadShootingOptions(sharedPreferences).getWhiteBalance().equals(AppWhiteBalance.COLOR_TEMPERATURE.getValue()))
        {
          colorTemperatureSwitchRow.setChecked(true);
        } else {
          colorTemperatureSwitchRow.setChecked(false);
        }
        // The listener is attached after setChecked, so setting the initial state is not reported
        // through it and sends nothing to the camera.
        colorTemperatureSwitchRow.setOnCheckedChangeListener(createColorTemperatureSwitchListener());

      } else {
        colorTemperatureSwitchRow.setVisibility(View.GONE);
      }
    } catch (ThetaApplicationException thetaApplicationException) {
      colorTemperatureSwitchRow.setVisibility(View.GONE);
    }
  }

  /**
   * Builds the listener that sends a one-field white-balance change. Checking the switch selects
   * color temperature. Unchecking restores the white balance stored under a separate preference
   * key, or the default white balance when that key is absent.
   */
  private CompoundButton.OnCheckedChangeListener createColorTemperatureSwitchListener() {
    return new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        Options newOptions = new Options();

        if (isChecked) {
          newOptions.setWhiteBalance( AppWhiteBalance.COLOR_TEMPERATURE.getValue() );
          GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "change_shoot_setting", "color_temperature_on");
        } else {
          newOptions.setWhiteBalance(sharedPreferences.getString("SHARED_PREFERENCE_KEY_WHITE_BALANCE_VALUE", AppWhiteBalance.DEFAULT_WHITE_BALANCE.getValue()));
          GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "change_shoot_setting", "color_temperature_off");
        }

        new SetOptionsAsyncTask(getApplicationContext(), newOptions, new SetOptionsAsyncTask.CallBackTask() {
          @Override
          public void onComplete(Options options) {
            // Only the camera's reply is saved, so the preferences follow what the camera applied.
            PrefSettingOptionsUtil.updateShootingOptions(sharedPreferences, options, modelName);
          }

          @Override
          public void onError(ThetaCommandResult result) {
            failedToConnectToast.show();
            finish();
          }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    };
  }


  /**
   * Runs on every start, not only on creation. It reloads battery, remaining pictures and exposure
   * delay behind a progress dialog that either callback dismisses.
   */
  @Override
  protected void onStart() {
    super.onStart();

    simpleProgressDialog = new SimpleProgressDialogFragment();
    simpleProgressDialog.show(getFragmentManager(), "SimpleProgressDialog");

    SettingRow batteryRow = (SettingRow) findViewById(
        R.id.setting_row_camera_battery_remaining_capacity);
    new LoadBatteryStateOrLevelTask(batteryRow).execute();

    new GetOptionsAsyncTask(getApplicationContext(),
        new OptionNames().exposureDelay().remainingPictures(),
        new GetOptionsAsyncTask.CallBackTask() {
      @Override
      public void onComplete(Options result) {
        if (result.getRemainingPictures() != null) {
          SettingRow storageRemainingRow =
              (SettingRow) findViewById(R.id.setting_row_camera_storage_remaining_capacity);
          storageRemainingRow
              .setStatus(result.getRemainingPictures() + getString(R.string.timelapse_number_unit));
        }

        // A nonzero exposure delay from the camera means the self-timer is active, so it takes
        // priority over the stored capture mode. For example, a delay of 5 switches the screen to
        // mode 3 and stores 5 as the delay, while a delay of 0 keeps the stored mode.
        CameraFirmVersion firmVersion = new CameraFirmVersion();
        int exposureDelay = 0;
        try {
          // The delay is read only when the firmware supports the self-timer. A capability check
          // that throws is only logged, and the delay stays 0.
          if (result != null && firmVersion.canDoSelfTimer()) {
            exposureDelay = result.getExposureDelay();
          }
        } catch (ThetaApplicationException thetaApplicationException) {
          Log.d(TAG, "canDoSelfTimer", thetaApplicationException);
        }
        int currentCaptureMode = sharedPreferences.getInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE", 0x00);
        if ( exposureDelay == 0) {
          changeCaptureMethod(currentCaptureMode);
        } else {
          changeCaptureMethod(3);
          SharedPreferences.Editor edit = sharedPreferences.edit();
          edit.putInt("SHARED_PREFERENCE_KEY_EXPOSURE_DELAY", exposureDelay);
          edit.putInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE", 3);
          edit.commit();
        }

        // Runs after the mode above has been chosen. If the stored mode needs a feature this
        // firmware lacks, the screen falls back to mode 0 and stores it.
        if (!checkSupportsCurrentCaptureMode()) {
          SharedPreferences.Editor edit = sharedPreferences.edit();
          edit.putInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE", 0);
          edit.commit();
          changeCaptureMethod(0);
        }

        if (simpleProgressDialog != null) {
          simpleProgressDialog.dismissAllowingStateLoss();
        }
      }

      @Override
      public void onError(ThetaCommandResult result) {
        Log.w(TAG, "GetOptionsAsyncTask:onError:" + result);
        if (simpleProgressDialog != null
            && simpleProgressDialog.getDialog() != null) {
          simpleProgressDialog.dismissAllowingStateLoss();
        }

        // A camera disconnect gets its own toast; every other failure gets the generic message.
        // Both cases close the screen.
        if (result == ThetaCommandResult.FAIL_CAMERA_DISCONNECTED) {
          failedToConnectToast.show();
        } else {
          failMessageToast.show();
        }
        finish();
      }
    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * If the app is in the foreground, the screen opens now. Otherwise the launch is kept in the
   * shared start listener, to run when the app next starts an activity.
   */
  public static void startView(final Activity activity) {

    if (isApplicationForeground(activity)) {
      startOtherCaptureSetting(activity);
    } else {
      onActivityStartListener = new OnActivityStartListener() {
        @Override
        public void onStartActivity() {
          startOtherCaptureSetting(activity);
        }
      };
    }
  }

  private static void startOtherCaptureSetting(final Activity activity) {
    Intent intent = new Intent(activity, ShootSettingActivity.class);
    // SINGLE_TOP together with CLEAR_TOP reuses an existing instance of this activity and removes
    // activities above it, rather than stacking a second copy. Request code 1 lets the caller
    // recognise the result.
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivityForResult(intent, 1);
  }

  /**
   * Update shutter volume by current settings
   */
  public void updateShutterVolume() {
    SettingRow shutterVolumeRow = (SettingRow) findViewById(R.id.row_shutter_vol);
    // Uses the static currentShutterVolume, so setShutterVolume must be called first for the row
    // to show a new value.
    shutterVolumeRow.setStatus(currentShutterVolume.toString(getApplicationContext()));
  }

  /**
   * Store the changed value of shutter volume.
   *
   * @param shutterVolume value of after shutter volume change
   */
  public void setShutterVolume(int shutterVolume) {
    currentShutterVolume = AppShutterVolume.getFromValue(shutterVolume);
    currentShutterVolumeValue = shutterVolume;
  }

  /**
   * Modes 0 and 1 are always accepted. Modes 2, 3 and 4 each need their firmware capability, and
   * any other number is rejected. If a capability check throws, the result is false and the caller
   * falls back to mode 0.
   */
  private boolean checkSupportsCurrentCaptureMode() {
    final int stillCaptureMode = sharedPreferences.getInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE", 0x00);
    boolean isOK = false;

    CameraFirmVersion firm = new CameraFirmVersion();

    if (stillCaptureMode == 0 || stillCaptureMode == 1) {
      isOK = true;
    } else {
      try {
        if (stillCaptureMode == 2 && firm.canDoComposite()) {
          isOK = true;
        }

        if (stillCaptureMode == 3 && firm.canDoSelfTimer()) {
          isOK = true;
        }

        if (stillCaptureMode == 4 && firm.canDoBracket()) {
          isOK = true;
        }
      } catch (ThetaApplicationException e) {
        isOK = false;
      }
    }


    return isOK;
  }

  /**
   * Stores the mode only when it differs from the stored one. It then swaps the settings fragment
   * in the container and sets the row label. A mode outside 0 to 4 replaces nothing but still
   * commits the empty transaction.
   */
  private void changeCaptureMethod(final int stillCaptureMode) {
    int currentCaptureMode = sharedPreferences.getInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE",
        0x00);

    if (currentCaptureMode != stillCaptureMode) {
      SharedPreferences.Editor edit = sharedPreferences.edit();
      edit.putInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE", stillCaptureMode);
      edit.commit();
    }
    SettingRow captureMethodRow = (SettingRow) findViewById(R.id.setting_row_capture_method);

    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    PostViewSettingFragment normalSettingFragment = PostViewSettingFragment.getInstance();
    IntervalCaptureSettingFragment intervalCaptureSettingFragment =
        IntervalCaptureSettingFragment.getInstance();
    CompositeCaptureSettingFragment compositeCaptureSettingFragment =
        CompositeCaptureSettingFragment.getInstance();
    BracketSettingFragment bracketSettingFragment = BracketSettingFragment.getInstance();
    SelfTimerSettingFragment selfTimerSettingFragment = SelfTimerSettingFragment.getInstance();

    if (stillCaptureMode == 0) {
      fragmentTransaction.replace(R.id.capture_setting_container, normalSettingFragment);
      captureMethodRow.setStatus(getString(R.string.capture_method_normal));
    }
    if (stillCaptureMode == 1) {
      fragmentTransaction.replace(R.id.capture_setting_container, intervalCaptureSettingFragment);
      captureMethodRow.setStatus(getString(R.string.timelapse_switch_name));
    }
    if (stillCaptureMode == 2) {
      fragmentTransaction.replace(R.id.capture_setting_container, compositeCaptureSettingFragment);
      captureMethodRow.setStatus(getString(R.string.capture_method_composite));
    }
    if (stillCaptureMode == 3) {
      fragmentTransaction.replace(R.id.capture_setting_container, selfTimerSettingFragment);
      captureMethodRow.setStatus(getString(R.string.self_timer_title));
    }
    if (stillCaptureMode == 4) {
      fragmentTransaction.replace(R.id.capture_setting_container, bracketSettingFragment);
      captureMethodRow.setStatus(getString(R.string.capture_method_bracket));
    }
    fragmentTransaction.commit();


    SettingRow colorTemperatureSwitchRow = (SettingRow) findViewById(R.id.setting_row_color_temperature_switch);

    // In bracket mode (4) the switch is forced on and disabled. The listener is removed before
    // setChecked(true), so forcing it on sends no white-balance change to the camera.
    if (stillCaptureMode == 4) {
      colorTemperatureSwitchRow.setOnCheckedChangeListener(null);
      colorTemperatureSwitchRow.setChecked(true);
      colorTemperatureSwitchRow.setSettingEnabled(false);
    } else {
      // For the other modes, the switch state is rebuilt from the stored white balance and a fresh
      // listener is attached.
      Options options = PrefSettingOptionsUtil.loadShootingOptions(sharedPreferences);

      colorTemperatureSwitchRow.setSettingEnabled(true);
      if (options.getWhiteBalance().equals(AppWhiteBalance.COLOR_TEMPERATURE.getValue())) {
        colorTemperatureSwitchRow.setChecked(true);
      } else {
        colorTemperatureSwitchRow.setChecked(false);
      }
      colorTemperatureSwitchRow.setOnCheckedChangeListener(createColorTemperatureSwitchListener());
    }

  }

  /**
   * Reads battery state and level on a background thread and shows one of four icons on the row.
   * If the camera cannot be read, the screen closes.
   */
  protected class LoadBatteryStateOrLevelTask extends AsyncTask<Void, Void, Boolean> {

    private SettingRow batteryRow;
    private String batteryState;
    private float batteryLevel;

    public LoadBatteryStateOrLevelTask(SettingRow batteryRow) {
      super();
      this.batteryRow = batteryRow;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
      Boolean success = false;
      try {
        ThetaController thetaController = ThetaController
            .getInstance(getApplicationContext());

        State state = thetaController.getState().getState();
        batteryState = state.getBatteryState();
        batteryLevel = state.getBatteryLevel();
        success = true;
      } catch (ThetaException e) {
        Log.e("ThetaBaseActivity", "failed to get battery level", e);
      } catch (ThetaIOException e) {
        Log.e("LoadFreeSpaceTask", "failed to connect to camera", e);
      }
      return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (result) {
        setBatteryStateOrLevel(batteryRow, batteryState, batteryLevel);
      } else {
        failedToConnectToast.show();
        finish();
      }
    }

    private void setBatteryStateOrLevel(final SettingRow batteryRow, String batteryState,
        float batteryLevel) {
      if (batteryRow != null) {
        // "charging" takes priority over the level. Otherwise the level picks the icon: for
        // example 0.2 gives battery1, 0.5 gives battery2 and 0.9 gives battery3, because the 0.33
        // and 0.67 bounds are inclusive.
        if (batteryState.equals("charging")) {
          batteryRow.setStatus(R.drawable.battery_charging);
        } else if (batteryLevel <= 0.33F) {
          batteryRow.setStatus(R.drawable.battery1);
        } else if (batteryLevel <= 0.67F) {
          batteryRow.setStatus(R.drawable.battery2);
        } else {
          batteryRow.setStatus(R.drawable.battery3);
        }
      }
    }
  }

  /**
   * Fetches the remaining picture count and sets the untouchable flag while it runs. When the
   * count is missing, it also reads the capture mode so that a camera in video mode closes the
   * screen without an error toast.
   */
  private class LoadFreeSpaceTask extends AsyncTask<Void, Void, Integer> {
    ThetaController thetaController = null;
    String captureMode = null;
    boolean captureModeRead = false;

    protected void onPreExecute() {
      untouchable = true;
    }

    @Override
    protected Integer doInBackground(Void... param) {
      Integer remainingPictures = null;
      try {
        thetaController = ThetaController.getInstance(getApplicationContext());

        Options options = thetaController.getOptions(
                new OptionNames()
                .remainingPictures());
        remainingPictures = options.getRemainingPictures();
      } catch (ThetaException e) {
        Log.e(TAG, "failed to get free space", e);
      } catch (ThetaIOException e) {
        Log.e(TAG, "failed to connect to camera", e);
      }

      // Runs only when a controller was obtained. If getInstance threw, thetaController stays
      // null, and onPostExecute then neither shows a toast nor closes the screen.
      if (remainingPictures == null && thetaController != null) {
        try {
          captureMode = thetaController.getOptions(new OptionNames().captureMode()).getCaptureMode();
          captureModeRead = true;
        } catch (ThetaException | ThetaIOException e) {
          Log.e(TAG, "failed to get capture mode", e);
        }
      }

      return remainingPictures;
    }

    @Override
    protected void onPostExecute(Integer freeSpace) {
      untouchable = false;
      if (freeSpace != null) {
        SettingRow row = (SettingRow) findViewById(R.id.setting_row_camera_storage_remaining_capacity);
        row.setStatus(freeSpace + getString(R.string.timelapse_number_unit));

      } else {
        if (thetaController != null) {
          // captureModeRead tells apart a capture mode that was read but isn't video from a mode
          // read that failed. Both of those cases close with the connection-failure toast.
          if (captureModeRead && ThetaLibUtil.CAPTURE_MODE_VIDEO.contains(captureMode)) {
            finish();
            return;
          }
          failedToConnectToast.show();
          finish();
        }
      }
    }
  }

  /**
   * Set capture image format.
   *
   * @param fileFormat set image format
   */
  private void setFileFormatForImageSize(FileFormat fileFormat) {
    // The untouchable flag stays set until either callback clears it.
    untouchable = true;
    new SetOptionsAsyncTask(getApplicationContext(),
        new Options().setFileFormat(fileFormat),
        new SetOptionsAsyncTask.CallBackTask() {
          @Override
          public void onComplete(Options options) {
            untouchable = false;
            AppJPEGFileFormat jpegFileFormat = AppJPEGFileFormat.get(options.getFileFormat());
            final SettingRow row = (SettingRow) findViewById(R.id.setting_row_image_size);
            row.setStatus(jpegFileFormat.toString(getApplicationContext()));

            // ---- Postprocessing ----
            if (jpegFileFormat == AppJPEGFileFormat.JPEGFORMAT_5376_2688) {
              Integer currentTimelapseInterval = PrefSettingOptionsUtil
                  .loadShootingOptions(sharedPreferences).getCaptureInterval();
              if (currentTimelapseInterval == null) {
                currentTimelapseInterval = 8;
              }

              if (modelName != null) {
                // One specific model name is exempt from the minimum interval, so its short
                // intervals are kept.
                if (!modelName.equals("RICOH THETA V")) {
                  if (currentTimelapseInterval < 8) {
                    FormattedTimeTextView intervalStatusTextView =
                        (FormattedTimeTextView) findViewById(R.id.timelapse_interval_status);
                    intervalStatusTextView.setValue(8);
                    options.setCaptureInterval(8);
                  }
                }
              }
            }
            // The options are saved after the interval adjustment, so the preferences hold the
            // raised interval. The free-space reload then follows the new format.
            PrefSettingOptionsUtil.updateShootingOptions(sharedPreferences, options, modelName);
            new LoadFreeSpaceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          }

          @Override
          public void onError(ThetaCommandResult error) {
            untouchable = false;

            // A busy camera only shows a toast and keeps the screen open so the user can retry. A
            // mode mismatch closes the screen silently. Any other error closes it with the
            // connection-failure toast.
            switch (error) {
              case FAIL_DEVICE_BUSY:
                deviceBusyToast.show();
                break;
              case FAIL_MODE_MISMATCH:
                finish();
                break;
              default:
                failedToConnectToast.show();
                finish();
                break;
            }
          }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Offers exactly two image sizes. The preselected row is 0 only when the stored format is the
   * larger size; any other format, including the default used when none is stored, preselects row
   * 1.
   */
  @SuppressLint("ValidFragment")
  public static class JPEGFormatDialog extends ThetaDialogFragment {

    /**
     * Filled with the ids of every format value but never read inside this class.
     */
    private List<Integer> currentfileFormatSupport = new ArrayList<>();

    public JPEGFormatDialog() {

      for (AppJPEGFileFormat appJPEGFileFormat : AppJPEGFileFormat.values()) {
        currentfileFormatSupport.add(appJPEGFileFormat.getId());
      }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      final ShootSettingActivity activity = (ShootSettingActivity) getActivity();

       // Reads the static preferences store, so the activity's onCreate must have run before this
       // dialog is built.
       final Options currentOptions = PrefSettingOptionsUtil.loadShootingOptions(sharedPreferences);
        int initSettingIndex = 0;
        FileFormat fileFormat = currentOptions.getFileFormat();
        if (fileFormat == null) {
          fileFormat = AppJPEGFileFormat.getFileFormatById(AppJPEGFileFormat.DEFAULT.getId());
        }
        if (AppJPEGFileFormat.get(fileFormat)
                == AppJPEGFileFormat.JPEGFORMAT_5376_2688) {
          initSettingIndex = 0;
        } else {
         initSettingIndex = 1;
        }

      AlertDialog.Builder builder = new AlertDialog.Builder(
              new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));

      final String[] selectArray = new String[]{
              AppJPEGFileFormat.JPEGFORMAT_5376_2688.toString(
                      activity.getApplicationContext()),
              AppJPEGFileFormat.JPEGFORMAT_2048_1024.toString(
                      activity.getApplicationContext())
      };

      int targetStringResource = R.string.image_size_dialog_title;
      int selectedIndex = initSettingIndex;

      builder.setTitle(targetStringResource)
              .setSingleChoiceItems(selectArray, selectedIndex,
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                          // Choice 0 maps to the larger format id and choice 1 to the smaller. For
                          // any other index, the initial value 1 is passed to getFileFormatById as
                          // an id.
                          int targetCaptureMode = 1;
                          switch (id) {
                            case 0:
                              targetCaptureMode = AppJPEGFileFormat.JPEGFORMAT_5376_2688.getId();
                              GoogleAnalyticsTracking.track(activity.getApplicationContext(), "uiAction", "change_shoot_setting", "ImageSize:5376×2688");
                              break;
                            case 1:
                              targetCaptureMode = AppJPEGFileFormat.JPEGFORMAT_2048_1024.getId();
                              GoogleAnalyticsTracking.track(activity.getApplicationContext(), "uiAction", "change_shoot_setting", "ImageSize:2048×1024");
                              break;
                            default:
                              break;
                          }

                          // Delegates to the activity, which sends the format to the camera, saves
                          // the reply and refreshes the free-space count.
                          activity.setFileFormatForImageSize(AppJPEGFileFormat.getFileFormatById(targetCaptureMode));
                          closeDialog();
                        }
                      });

      return builder.create();
    }

    private void closeDialog() {
      dismissAllowingStateLoss();
    }
  }


  /**
   * {@code StillCaptureModeDialog} ダイアログクラス.
   */
  @SuppressLint("ValidFragment")
  public static class StillCaptureModeDialog extends ThetaDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      final ShootSettingActivity activity = (ShootSettingActivity) getActivity();

      final List<String> supportedCaptureModeName = new ArrayList<>();
      final List<Integer> supportedCaptureMode = new ArrayList<>();


      supportedCaptureModeName.add(getString(R.string.capture_method_normal));
      supportedCaptureMode.add(0);

      supportedCaptureModeName.add(getString(R.string.timelapse_switch_name));
      supportedCaptureMode.add(1);
      CameraFirmVersion firm = new CameraFirmVersion();

      // A capability check that throws leaves that method out of the list, just as an unsupported
      // one.
      try {
        if (firm.canDoComposite()) {
          supportedCaptureModeName.add(getString(R.string.capture_method_composite));
          supportedCaptureMode.add(2);
        }
      } catch( ThetaApplicationException e ) {

      }

      try {
        if (firm.canDoSelfTimer()) {
          supportedCaptureModeName.add(getString(R.string.self_timer_title));
          supportedCaptureMode.add(3);
        }
      } catch( ThetaApplicationException e ) {

      }

      try {
        if (firm.canDoBracket()) {
          supportedCaptureModeName.add(getString(R.string.capture_method_bracket));
          supportedCaptureMode.add(4);
        }
      } catch( ThetaApplicationException e ) {

      }

      final int stillCaptureMode = sharedPreferences.getInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE", 0x00);

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      int targetStringResource = R.string.capture_method_dialog_title;
      // If the stored mode is not in the list, indexOf returns -1 and no row is preselected.
      int selectedIndex = supportedCaptureMode.indexOf(stillCaptureMode);

      builder
          .setTitle(targetStringResource)
          .setSingleChoiceItems(
              supportedCaptureModeName.toArray(new String[0]),
              selectedIndex,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  closeDialog();
                  final Integer newMode = supportedCaptureMode.get(which);

                  // Picking the current mode does nothing. Any other pick sends an exposure delay
                  // first and switches the fragment only after the camera accepts it.
                  if ( stillCaptureMode != newMode.intValue()) {
                    int selfTimerSecond = 0;
                    // Leaving self-timer mode sends 0 to turn the timer off. Entering it sends the
                    // stored delay, or the default delay when none is stored. For example, moving
                    // from mode 3 to mode 1 sends 0.
                    if (stillCaptureMode == 3
                            && newMode.intValue() != 3) {
                      selfTimerSecond = SELFTIMER_OFF_SEC;
                    }
                    if (newMode.intValue() == 3) {
                      selfTimerSecond = sharedPreferences.getInt("SHARED_PREFERENCE_KEY_EXPOSURE_DELAY", AppExposureDelay.DEFAULT.getExposureDelay());
                    }
                    (new SetOptionsAsyncTask(activity.getApplicationContext(),
                            new Options().setExposureDelay(selfTimerSecond),
                            new SetOptionsAsyncTask.CallBackTask() {
                              @Override
                              public void onComplete(Options options) {
                                // Camera info is checked again because the dialog can outlive the
                                // connection. The model from that info is needed to save the
                                // options.
                                InfoResponseBody info = ThetaController.info;
                                if (info != null) {
                                  PrefSettingOptionsUtil.updateShootingOptions(sharedPreferences, options, info.getModel());
                                  activity.changeCaptureMethod(newMode);
                                } else {
                                  failedToConnectToast.show();
                                  activity.finish();
                                }
                              }

                              @Override
                              public void onError(ThetaCommandResult result) {
                                Log.w(TAG, "SetOptionsAsyncTask:onError:" + result);

                                // Each error shows its own toast, and every error closes the
                                // activity, unlike the image-size dialog, which stays open when
                                // the device is busy.
                                if (result == ThetaCommandResult.FAIL_DEVICE_BUSY) {
                                  deviceBusyToast.show();
                                } else if (result == ThetaCommandResult.FAIL_BLE_CAMERA_ERROR) {
                                  failMessageToast.show();
                                } else {
                                  failedToConnectToast.show();
                                }
                                activity.finish();
                                return;
                              }
                            })).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                  }
                }
              });

      return builder.create();
    }

    private void closeDialog() {
      dismissAllowingStateLoss();
    }
  }
}
