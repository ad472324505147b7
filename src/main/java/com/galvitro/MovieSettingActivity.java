/*
 * Builds the movie-capture settings screen for a connected camera and keeps each setting in step
 * between the camera, shared preferences and the rows on screen. onCreate shows a progress dialog
 * and reads device info from ThetaController.info. It then wires the row listeners, adding the
 * OSC2 rows only for model "RICOH THETA V", and starts background reads of battery state and
 * remaining-video and recordable-time options. Each onResume pushes the option set stored in
 * preferences to the camera and redraws the rows from it. Static fields hold the current values so
 * that the two static nested dialog fragments can read and replace them after SetOptionsAsyncTask
 * reports the camera's echoed options, and most connection failures show a toast and finish the
 * activity.
 */
package com.galvitro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galvitro.camera.settingvalue.AppBatteryStatus;
import com.galvitro.camera.settingvalue.AppMaxRecordableTime;
import com.galvitro.camera.settingvalue.AppMicGain;
import com.galvitro.camera.settingvalue.AppShutterVolume;
import com.galvitro.camera.settingvalue.AppVideoCodec;
import com.galvitro.camera.settingvalue.AppVideoFileFormat;
import com.galvitro.camera.settingvalue.AppVideoSize;
import com.galvitro.camera.settingvalue.AppVideoStitching;
import com.galvitro.camera.settingvalue.AppWhiteBalance;
import com.galvitro.connectiontask.GetOptionsAsyncTask;
import com.galvitro.connectiontask.GetStateAsyncTask;
import com.galvitro.connectiontask.SetOptionsAsyncTask;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.entity.CameraFirmVersion;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.http.entity.FileFormat;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.State;
import com.galvitro.receiver.ThetaEventReceiver;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.PrefSettingOptionsUtil;
import com.galvitro.view.SetMaxRecordableTimeDialogFragment;
import com.galvitro.view.SetShutterVolumeDialogFragment;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.ThetaDialogFragment;
import com.galvitro.view.settingrow.SettingRow;

import java.util.concurrent.TimeUnit;

/**
 * Settings screen for Theta movie capture.
 */
public class MovieSettingActivity extends ThetaBaseActivity {

  /**
   * Log tag; only the stitching error callback writes with it.
   */
  private String TAG = MovieSettingActivity.class.getSimpleName();

  /**
   * Static so the nested dialog fragments and the anonymous callbacks share one copy.
   * initSettingOptions fills these from preferences, and camera responses replace them. Mic gain,
   * max recordable time and stitching are set to null for models other than THETA V.
   */
  private static AppMicGain currentMicGain = null;
  private static AppMaxRecordableTime currentMaxRecordableTime = null;
  private static FileFormat currentFileFormat =null;
  private static AppShutterVolume currentShutterVolume = null;
  private static AppWhiteBalance currentWB = null;
  private static AppVideoStitching currentVideoStitching = null;
  /**
   * Handle on the "RICOH_THETA" preferences file, assigned in onCreate; every
   * PrefSettingOptionsUtil call here reads or writes it.
   */
  private static SharedPreferences sharedPreferences;

  /**
   * Copied from ThetaController.info in onCreate. Later code calls info.getModel() without a null
   * check, so onCreate closes the screen before wiring anything when this is null.
   */
  private static InfoResponseBody info = null;

  // progress Dialog
  private SimpleProgressDialogFragment simpleProgressDialog = null;
  /**
   * Built from info; answers the firmware capability checks for the stitching and color
   * temperature rows.
   */
  private CameraFirmVersion firm = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Shown before the layout is set. It is dismissed when the option read completes or when a
    // stitching change fails.
    simpleProgressDialog = new SimpleProgressDialogFragment();
    simpleProgressDialog.show(getFragmentManager(), "SimpleProgressDialog");
    setContentView(R.layout.activity_movie_setting);

    setSupportActionBar((Toolbar) findViewById(R.id.toolbar_capture_setting));

    //Setting NameSpace
    sharedPreferences = this.getSharedPreferences("RICOH_THETA", Activity.MODE_PRIVATE);

    // Get Device Info
    info = ThetaController.info;
    // Without device info there is no model to choose options by, so the screen closes at once.
    if (info == null) {
      failedToConnectToast.show();
      finish();
      return;
    }
    this.firm = new CameraFirmVersion(info);

    String modelName = info.getModel();

    final SettingRow shutterVolumeRow = (SettingRow) findViewById(R.id.row_shutter_vol);
    final SettingRow videoSizeRow = (SettingRow) findViewById(R.id.setting_row_capture_size);
    final SettingRow batteryLevelRow =
        (SettingRow) findViewById(R.id.setting_row_camera_battery_remaining_capacity);
    View osc2SettingArea = findViewById(R.id.layout_osc2_setting);
    final SettingRow codecRow = (SettingRow) findViewById(R.id.setting_row_movie_codec);
    final SettingRow maxRecordableTimeRow =
        (SettingRow) findViewById(R.id.setting_row_recordable_time);
    final SettingRow micGainRow = (SettingRow) findViewById(R.id.setting_row_mic_gain);
    final SettingRow videoStitchingRow =
        (SettingRow) findViewById(R.id.setting_row_projection_type);
    final SettingRow colorTemperatureSwitchRow =
        (SettingRow) findViewById(R.id.setting_row_color_temperature_switch);

    OptionNames optionNames;
    // Only this exact model string enables the OSC2 area and also asks the camera for
    // maxRecordableTime.
    if ("RICOH THETA V".equals(modelName)) {
      optionNames = new OptionNames().remainingVideos().maxRecordableTime();

      osc2SettingArea.setVisibility(View.VISIBLE);
      // The codec row only shows fixed H.264 text; no listener is attached to it.
      codecRow.setStatus(AppVideoCodec.CODEC_264.toString(getApplicationContext()));

      maxRecordableTimeRow.setOnClickListener(new android.view.View.OnClickListener() {
        public void onClick(View v) {
          // Receives the value initSettingOptions set during onResume, so a tap before the first
          // resume would pass null.
          SetMaxRecordableTimeDialogFragment shutterDialog =
              SetMaxRecordableTimeDialogFragment.newInstance(currentMaxRecordableTime);
          shutterDialog.showAllowingStateLoss(getFragmentManager());
        }
      });
      micGainRow.setOnClickListener(new android.view.View.OnClickListener() {
        public void onClick(View v) {
          ChangeMicGainDialog changeMicGainDialog = ChangeMicGainDialog.newInstance(currentMicGain);
          changeMicGainDialog.showAllowingStateLoss(getFragmentManager());
        }
      });

      // videoStitching is shown only when the firmware supports it
      try {
        // canSetVideoStitching may throw ThetaApplicationException. Both an unsupported firmware
        // and the exception hide the row.
        if (firm.canSetVideoStitching()) {
          videoStitchingRow.setVisibility(View.VISIBLE);
          videoStitchingRow.setSettingEnabled(true);
          videoStitchingRow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              // Each toggle sends a request to the camera right away. updatedVideoStitching then
              // sets the switch again from the camera's answer.
              if(isChecked) {
                updatedVideoStitching(AppVideoStitching.ON_DEVICE);
              } else {
                updatedVideoStitching(AppVideoStitching.NONE);
              }
            }
          });
        } else {
          videoStitchingRow.setVisibility(View.GONE);
        }
      } catch (ThetaApplicationException e){
        videoStitchingRow.setVisibility(View.GONE);
      }

      colorTemperatureSwitchRow
          .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
              // Switching on sends the color temperature mode. Switching off restores the movie
              // white balance saved in preferences, or DEFAULT_WHITE_BALANCE when none is stored.
              String whiteBalance = (isChecked) ?
                  AppWhiteBalance.COLOR_TEMPERATURE.getValue() :
                  sharedPreferences.getString("SHARED_PREFERENCE_KEY_MOVIE_WHITE_BALANCE_VALUE",
                      AppWhiteBalance.DEFAULT_WHITE_BALANCE.getValue());
              new SetOptionsAsyncTask(getApplicationContext(),
                  new Options().setWhiteBalance(whiteBalance),
                  new SetOptionsAsyncTask.CallBackTask() {
                    @Override
                    public void onComplete(Options options) {
                      // The camera's echoed options are kept as the current value and merged into
                      // the stored movie options.
                      currentWB = AppWhiteBalance.getFromValue(options.getWhiteBalance());
                      PrefSettingOptionsUtil.updateMovieOptions(sharedPreferences, options, info);
                    }

                    @Override
                    public void onError(ThetaCommandResult result) {
                      // Any failure to apply white balance closes the screen.
                      failedToConnectToast.show();
                      finish();
                    }
                  }).execute();
            }
          });
    } else {
      // Other models only ask for remaining videos. The OSC2 rows stay hidden and get no
      // listeners.
      optionNames = new OptionNames().remainingVideos();

      osc2SettingArea.setVisibility(View.GONE);
    }

    videoSizeRow.setOnClickListener(new android.view.View.OnClickListener() {
      public void onClick(View v) {
        // The constructor copies type, height, width and codec of the current format into the
        // fragment arguments.
        ChangeVideoSizeDialog changeVideoSizeDialog =
            new ChangeVideoSizeDialog(currentFileFormat, info.getModel());
        changeVideoSizeDialog.showAllowingStateLoss(getFragmentManager());
      }
    });

    shutterVolumeRow.setOnClickListener(new android.view.View.OnClickListener() {
      public void onClick(View v) {
        // Shutter volume is kept among the camera options, stored per model, not among the movie
        // options.
        SetShutterVolumeDialogFragment shutterDialog =
            SetShutterVolumeDialogFragment.newInstance(R.string.text_shutter_vol,currentShutterVolume,info.getModel());
        shutterDialog.showAllowingStateLoss(getFragmentManager());
      }
    });

    // Only a full disconnect reacts; the Wi-Fi and BLE events are ignored on this screen.
    eventReceiver =
        ThetaEventReceiver.getInstance(getApplicationContext(),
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
                failedToConnectToast.show();
                finish();
              }
            });

    // Run on the thread pool so it proceeds alongside the option read rather than queued behind
    // it. An error leaves the battery row unchanged.
    new GetStateAsyncTask(
        getApplicationContext(),
        new GetStateAsyncTask.CallBackTask() {
          @Override
          public void onComplete(State state) {
            // AppBatteryStatus picks an entry from the charging state and level; its grey icon is
            // shown.
            batteryLevelRow.setStatus(AppBatteryStatus
                .get(state.getBatteryState(), state.getBatteryLevel()).getImageGrayResourceId());
          }

          @Override
          public void onError(ThetaCommandResult result) {
          }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    new GetOptionsAsyncTask(getApplicationContext(), optionNames,
        new GetOptionsAsyncTask.CallBackTask() {
          @Override
          public void onComplete(Options options) {
            // Dismisses only when the dialog was actually created; this also guards against a
            // second dismissal.
            if (simpleProgressDialog != null && simpleProgressDialog.getDialog() != null) {
              simpleProgressDialog.dismissAllowingStateLoss();
            }
            // Either value may be missing from the response. remainingVideos is a time in seconds
            // that updateRecordingCapacity splits up, and maxRecordableTime is only requested for
            // THETA V.
            Integer remainingVideos = options.getRemainingVideos();
            if (remainingVideos != null) {
              updateRecordingCapacity(remainingVideos);
            }
            Integer maxRecordableTime = options.getMaxRecordableTime();
            if (maxRecordableTime != null) {
              updateMaxRecordableTime(maxRecordableTime);
            }
          }

          @Override
          public void onError(ThetaCommandResult result) {
            // The toast differs between a dropped connection and any other failure; both close the
            // screen.
            if (result == ThetaCommandResult.FAIL_CAMERA_DISCONNECTED) {
              failedToConnectToast.show();
            } else {
              failMessageToast.show();
            }
            finish();
          }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
  @Override
  protected void onResume() {
    super.onResume();
    // Runs after onCreate and again on every return to the screen, so the stored settings are
    // re-sent to the camera each time.
    initSettingOptions();
  }

  private void initSettingOptions() {
    // Stored movie options for this device. The shutter volume lives under the model's camera
    // options and is copied in, so one request carries both.
    Options localOptions = PrefSettingOptionsUtil.loadMovieOptions(sharedPreferences, info);
     // Load ShutterVolume options from preference(Camera Options)
    Options cameraOptions = PrefSettingOptionsUtil.loadCameraOptions(sharedPreferences, info.getModel());
    localOptions.setShutterVolume(cameraOptions.getShutterVolume());
    // Sent asynchronously. The rest of this method fills the rows from local values without
    // waiting, and only the shutter row changes when the camera answers.
    new SetOptionsAsyncTask(getApplicationContext(),
        localOptions,
        new SetOptionsAsyncTask.CallBackTask() {
          @Override
          public void onComplete(Options option) {
            // updateShutterVolume also writes the answered value back to the camera options in
            // preferences.
            currentShutterVolume = AppShutterVolume.getFromValue(option.getShutterVolume());
            updateShutterVolume(currentShutterVolume.getShutterVolume());
          }

          @Override
          public void onError(ThetaCommandResult result) {
            failedToConnectToast.show();
            finish();
          }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    // A stored value that getFromValue maps to null falls back to that setting's DEFAULT.
    if("RICOH THETA V".equals(info.getModel())) {
      // Load OSC2 options from preference
      currentMaxRecordableTime = AppMaxRecordableTime.getFromValue(localOptions.getMaxRecordableTime());
      if (currentMaxRecordableTime == null) {
        currentMaxRecordableTime = AppMaxRecordableTime.DEFAULT;
      }
      currentMicGain = AppMicGain.getFromValue(localOptions.getGain());
      if (currentMicGain == null) {
        currentMicGain = AppMicGain.DEFAULT;
      }
      currentVideoStitching = AppVideoStitching.getFromValue(localOptions.getVideoStitching());
      if (currentVideoStitching == null) {
        currentVideoStitching = AppVideoStitching.DEFAULT;
      }
      // These calls write the values back to preferences. updatedVideoStitching also sends its own
      // request to the camera and sets the switch from the answer.
      updateMaxRecordableTime(currentMaxRecordableTime.getSeconds());
      updatedGain(currentMicGain);
      updatedVideoStitching(currentVideoStitching);

    } else {
      // These static fields outlive the activity instance, so they are reset here for models
      // without these settings.
      currentMaxRecordableTime = null;
      currentMicGain = null;
      currentVideoStitching = null;
    }

    // Load MovieSize options from preference
    currentFileFormat = localOptions.getFileFormat();
    // No stored format: 3840x1920 H.264 for THETA V, 1920x960 H.264 for any other model.
    if(currentFileFormat == null) {
      if (info.getModel().equals("RICOH THETA V")) {
        currentFileFormat = AppVideoFileFormat.VIDEO_FORMAT_3840_1920_H264.getFileFormat();
      } else {
        currentFileFormat = AppVideoFileFormat.VIDEO_FORMAT_1920_960_H264.getFileFormat();
      }
    }
    // Load WB options from preference
    currentWB = AppWhiteBalance.getFromValue(localOptions.getWhiteBalance());
    // Same fallback for an unset or unmapped white balance.
    if (currentWB == null) {
      currentWB = AppWhiteBalance.DEFAULT_WHITE_BALANCE;
    }
    updateColorTemperatureSwitch();
    // Maps the format to the model's size entry. updatedVideoSize then stores the canonical format
    // for that size back in preferences.
    AppVideoSize appVideoSize = AppVideoSize.getByFileFormat(currentFileFormat, info.getModel());
    updatedVideoSize(appVideoSize);
  }

  /**
   * Runs on every resume. An analytics event with the current on or off state is sent each time,
   * not only on user changes.
   */
  private void updateColorTemperatureSwitch() {
    final SettingRow colorTemperatureSwitchRow =
        (SettingRow) findViewById(R.id.setting_row_color_temperature_switch);
    try {
      // Firmware without support, or a thrown check, hides the switch.
      if (firm.canSetColorTemperatureMovie()) {
        colorTemperatureSwitchRow.setVisibility(View.VISIBLE);
        colorTemperatureSwitchRow.setSettingEnabled(true);
        if (currentWB.equals(AppWhiteBalance.COLOR_TEMPERATURE)) {
          colorTemperatureSwitchRow.setChecked(true);
          GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "change_movie_setting", "color_temperature_on");
        } else {
          colorTemperatureSwitchRow.setChecked(false);
          GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "change_movie_setting", "color_temperature_off");
        }
      } else {
        colorTemperatureSwitchRow.setVisibility(View.GONE);
      }
    } catch (ThetaApplicationException e) {
      colorTemperatureSwitchRow.setVisibility(View.GONE);
    }
  }

  /**
   * When the app is in the foreground the screen starts now. Otherwise the start is kept in the
   * inherited onActivityStartListener, whose onStartActivity opens it later.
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

  private static void startOtherCaptureSetting(Activity activity) {
    Intent intent = new Intent(activity, MovieSettingActivity.class);
    // SINGLE_TOP with CLEAR_TOP: if an instance already sits in the task, the activities above it
    // are cleared and that instance receives the intent instead of a new one being made.
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivityForResult(intent, 2);
  }

  /**
   * Splits seconds into hours, minutes and seconds by subtracting the larger units. For example,
   * 3725 gives hours 1, minutes 62 - 60 = 2 and seconds 3725 - (3600 + 120) = 5, which are
   * formatted by parser_movie_remaining_time.
   */
  public void updateRecordingCapacity(int remainingVideoTime) {
    long hours = TimeUnit.SECONDS.toHours(remainingVideoTime);
    long minutes = TimeUnit.SECONDS.toMinutes(remainingVideoTime) - TimeUnit.HOURS.toMinutes(hours);
    long seconds = TimeUnit.SECONDS.toSeconds(remainingVideoTime) - (TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes));

    SettingRow storageRemainingRow =
        (SettingRow) findViewById(R.id.setting_row_camera_storage_remaining_capacity);
    final String format = String.format(getString(R.string.parser_movie_remaining_time), hours, minutes, seconds);

    storageRemainingRow.setStatus(format);
  }

  /**
   * Shows the label for the value and saves it as a camera option under the current model.
   */
  public void updateShutterVolume(int shutterVolume) {
    SettingRow shutterVolumeRow = (SettingRow) findViewById(R.id.row_shutter_vol);
    shutterVolumeRow
        .setStatus(AppShutterVolume.getFromValue(shutterVolume).toString(getApplicationContext()));
    PrefSettingOptionsUtil.updateCameraOptions(sharedPreferences,new Options().setShutterVolume(shutterVolume),info.getModel());
  }

  /**
   * Only replaces the field; the row and preferences are left as they are.
   */
  public void setShutterVolume(int shutterVolume){
    currentShutterVolume = AppShutterVolume.getFromValue(shutterVolume);
  }

  /**
   * Takes seconds. The row shows the AppMaxRecordableTime label followed by the minute text, and
   * preferences keep the raw seconds.
   */
  public void updateMaxRecordableTime(int maxRecordableTime) {
    currentMaxRecordableTime = AppMaxRecordableTime.getFromValue(maxRecordableTime);
    final SettingRow maxRecordableTimeRow =
        (SettingRow) findViewById(R.id.setting_row_recordable_time);
    // getFromValue's result is used without a null check, so callers pass values the enum knows.
    maxRecordableTimeRow
        .setStatus(currentMaxRecordableTime.toString(MovieSettingActivity.this) + getString(R.string.text_minute));
    PrefSettingOptionsUtil.updateMovieOptions(sharedPreferences, new Options().setMaxRecordableTime(maxRecordableTime), info);
  }

  /**
   * Shows the size label and stores the format that AppVideoFileFormat gives for this size and
   * model.
   */
  private void updatedVideoSize(AppVideoSize videoSize) {
    SettingRow videoSizeRow = (SettingRow) findViewById(R.id.setting_row_capture_size);
    videoSizeRow.setStatus(videoSize.getCaptureSizeString(getApplicationContext()));

    AppVideoFileFormat appVideoFileFormat = AppVideoFileFormat.get(videoSize, info.getModel());
    PrefSettingOptionsUtil.updateMovieOptions(sharedPreferences, new Options().setFileFormat(appVideoFileFormat.getFileFormat()), info);
  }

  private void updatedVideoCodec(AppVideoCodec codec) {
    SettingRow videoCodecRow = (SettingRow) findViewById(R.id.setting_row_movie_codec);
    videoCodecRow.setStatus(codec.toString(getApplicationContext()));
    // Changes the shared currentFileFormat object in place rather than replacing it.
    currentFileFormat.setCodec(codec.getCodec());
  }

  /**
   * Shows the gain label and stores its value in the movie options; nothing is sent to the camera
   * here.
   */
  private void updatedGain(AppMicGain gain) {
    SettingRow micGainRow = (SettingRow) findViewById(R.id.setting_row_mic_gain);
    micGainRow.setStatus(gain.toString(getApplicationContext()));
    PrefSettingOptionsUtil.updateMovieOptions(sharedPreferences, new Options().setGain(gain.getValue()), info);
  }

  /**
   * Sends the value to the camera first. The switch and preferences are only set from the camera's
   * answer, so on failure the switch is not reconciled and the screen closes.
   */
  private void updatedVideoStitching(AppVideoStitching videoStitching) {
    final SettingRow videoStitchingRow = (SettingRow) findViewById(R.id.setting_row_projection_type);
    new SetOptionsAsyncTask(getApplicationContext(), new Options().setVideoStitching(videoStitching.getValue()),
        new SetOptionsAsyncTask.CallBackTask() {
          @Override
          public void onComplete(Options options) {
            currentVideoStitching = AppVideoStitching.getFromValue(options.getVideoStitching());
            PrefSettingOptionsUtil.updateMovieOptions(sharedPreferences, options, info);

            // Any answered value other than NONE counts as on for the switch and analytics.
            if (AppVideoStitching.NONE.equals(currentVideoStitching)) {
              videoStitchingRow.setChecked(false);
              GoogleAnalyticsTracking.track(getApplicationContext(),
                  "uiAction", "change_movie_setting", "video_stitch_off");
            } else {
              videoStitchingRow.setChecked(true);
              GoogleAnalyticsTracking.track(getApplicationContext(),
                  "uiAction", "change_movie_setting", "video_stitch_on");
            }
          }

          @Override
          public void onError(ThetaCommandResult result) {
            Log.w(TAG, "SetOptionsAsyncTask:onError:" + result);

            // This can fail during the first resume, while the initial progress dialog is still
            // up.
            if (simpleProgressDialog != null && simpleProgressDialog.getDialog() != null) {
              simpleProgressDialog.dismissAllowingStateLoss();
            }
            // Busy and BLE camera errors get their own toasts; everything else is treated as lost
            // connection.
            if (result == ThetaCommandResult.FAIL_DEVICE_BUSY) {
              deviceBusyToast.show();
            } else if (result == ThetaCommandResult.FAIL_BLE_CAMERA_ERROR) {
              failMessageToast.show();
            } else {
              failedToConnectToast.show();
            }
            finish();
          }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * This is a static nested class so the system can recreate it. Its callbacks reach the host
   * activity's members, such as updateRecordingCapacity, through getActivity().
   */
  @SuppressLint("ValidFragment")
  public static class ChangeVideoSizeDialog extends ThetaDialogFragment {

    private static final String KEY_TYPE = "TYPE";
    private static final String KEY_HEIGHT = "HEIGHT";
    private static final String KEY_WIDTH = "WIDTH";
    private static final String KEY_CODEC = "CODEC";
    private static final String KEY_MODEL = "MODEL";

    /**
     * No-argument constructor so the framework can recreate the fragment; its saved arguments are
     * restored with it.
     */
    public ChangeVideoSizeDialog() {
    }

    /**
     * Copies the fields of format into the arguments rather than keeping the object, so later
     * changes to the shared format do not affect this dialog.
     */
    public ChangeVideoSizeDialog(FileFormat format, String model) {
      Bundle args = new Bundle();
      args.putString(KEY_TYPE, format.getType());
      args.putInt(KEY_HEIGHT, format.getHeight());
      args.putInt(KEY_WIDTH, format.getWidth());
      args.putString(KEY_CODEC, format.getCodec());
      args.putString(KEY_MODEL, model);
      setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Taken now: the user may dismiss the dialog before the camera answers.
      final MovieSettingActivity activity = (MovieSettingActivity) getActivity();
      // Rebuilds the current format from the arguments. AppVideoSize.indexOf gives the item to
      // preselect for this model.
      final String modelName = getArguments().getString(KEY_MODEL);
      final String[] selectArray = AppVideoSize.getEnabledSizeStringList(activity, modelName);
      FileFormat format = new FileFormat();
      format.setType(getArguments().getString(KEY_TYPE));
      format.setHeight(getArguments().getInt(KEY_HEIGHT));
      format.setWidth(getArguments().getInt(KEY_WIDTH));
      format.setCodec(getArguments().getString(KEY_CODEC));
      final FileFormat fileFormat = format;
      final int initSettingIndex = AppVideoSize.indexOf(format, modelName);

      final AlertDialog.Builder builder =
          new AlertDialog.Builder(
              new ContextThemeWrapper(activity, R.style.ThetaDialog));
      // Only THETA V gets the extra message view above the choice list.
      if (modelName.equals("RICOH THETA V")) {
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_addtional_text_content, null);
        TextView tv_additionalText = (TextView) view.findViewById(R.id.additional_text);
        tv_additionalText.setText(getString(R.string.text_capture_msg));
        builder.setView(view);
      }
      builder
          .setTitle(R.string.text_capture_size)
          .setSingleChoiceItems(
              selectArray,
              initSettingIndex,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // Only width and height are replaced; type and codec stay from the current
                  // format.
                  final AppVideoSize videoSize = AppVideoSize.getByIndex(which, modelName);
                  fileFormat.setHeight(videoSize.getHeight());
                  fileFormat.setWidth(videoSize.getWidth());
                  // The dialog stays open through this chain. On success it stores and shows the
                  // camera's echoed format, then reads remaining videos again because the size
                  // changes capacity, and only then closes.
                  new SetOptionsAsyncTask(
                      activity,
                      new Options().setFileFormat(fileFormat),
                      new SetOptionsAsyncTask.CallBackTask() {
                        @Override
                        public void onComplete(Options options) {
                          // Replaces the outer static format with the one the camera reports, not
                          // the one that was sent.
                          currentFileFormat = options.getFileFormat();
                          PrefSettingOptionsUtil.updateMovieOptions(sharedPreferences, options, info);
                          AppVideoSize videoSize = AppVideoSize.getByFileFormat(options.getFileFormat(), info.getModel());
                          SettingRow videoSizeRow = (SettingRow) activity.findViewById(R.id.setting_row_capture_size);
                          videoSizeRow.setStatus(videoSize.getCaptureSizeString(activity));
                          new GetOptionsAsyncTask(
                              activity,
                              new OptionNames()
                                  .remainingVideos(),
                              new GetOptionsAsyncTask.CallBackTask() {
                                @Override
                                public void onComplete(Options options) {
                                  activity.updateRecordingCapacity(options.getRemainingVideos());
                                  GoogleAnalyticsTracking.track(activity.getApplicationContext(),
                                      "uiAction", "change_movie_setting",
                                          GoogleAnalyticsTracking.makePixelLabel(Integer.toString(videoSize.getWidth()),
                                                  Integer.toString(videoSize.getHeight())));
                                  closeDialog(activity);
                                }

                                @Override
                                public void onError(ThetaCommandResult result) {
                                  closeDialog(activity);
                                }
                              }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        @Override
                        public void onError(ThetaCommandResult result) {
                          closeDialog(activity);
                          // Busy keeps the screen open after closing the dialog. Mode mismatch
                          // closes the screen without a toast, and any other error shows the
                          // connection toast and closes it.
                          switch (result) {
                            case FAIL_DEVICE_BUSY:
                              deviceBusyToast.show();
                              break;
                            case FAIL_MODE_MISMATCH:
                              activity.finish();
                              break;
                            default:
                              failedToConnectToast.show();
                              activity.finish();
                          }
                        }
                      }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
              });
      return builder.create();
    }

    /**
     * Shared close path for success and failure: dismiss without state checks, then call the
     * host's drawList.
     */
    private void closeDialog(MovieSettingActivity activity) {
      dismissAllowingStateLoss();
      activity.drawList();
    }
  }

  @SuppressLint("ValidFragment")
  public static class ChangeMicGainDialog extends ThetaDialogFragment {

    private static final String KEY_GAIN = "GAIN";

    /**
     * Stores the gain's string value; onCreateDialog maps it back through getFromValue.
     */
    public static ChangeMicGainDialog newInstance(AppMicGain gain) {
      ChangeMicGainDialog dialog = new ChangeMicGainDialog();
      Bundle args = new Bundle();
      args.putString(KEY_GAIN, gain.getValue());
      dialog.setArguments(args);
      return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      final Context context = getActivity().getApplicationContext();
      final MovieSettingActivity activity = (MovieSettingActivity) getActivity();
      final String[] selectArray = AppMicGain.getNameStringList(context);
      AppMicGain gain = AppMicGain.getFromValue(getArguments().getString(KEY_GAIN));
      // The list position is treated as the enum ordinal in both directions: ordinal() to
      // preselect, values()[which] to pick.
      final int initSettingIndex = gain.ordinal();
      AlertDialog.Builder builder =
          new AlertDialog.Builder(
              new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
      builder
          .setTitle(R.string.text_mic_gain)
          .setSingleChoiceItems(selectArray, initSettingIndex,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // Uses the application context taken when the dialog was built, so the request
                  // does not hold the fragment's view.
                  new SetOptionsAsyncTask(
                      context,
                      new Options().setGain(AppMicGain.values()[which].getValue()),
                      new SetOptionsAsyncTask.CallBackTask() {
                        @Override
                        public void onComplete(Options options) {
                          // Updates the shared static gain, the stored movie options and the row
                          // label from the camera's answer.
                          currentMicGain = AppMicGain.getFromValue(options.getGain());
                          PrefSettingOptionsUtil.updateMovieOptions(sharedPreferences, options, info);
                          SettingRow micGainRow =
                              (SettingRow) activity.findViewById(R.id.setting_row_mic_gain);
                          micGainRow.setStatus(
                              AppMicGain.getFromValue(options.getGain()).toString(context));

                          GoogleAnalyticsTracking.track(activity.getApplicationContext(),
                              "uiAction", "change_movie_setting", AppMicGain.getFromValue(options.getGain()).toString(context));

                          closeDialog(activity);
                        }

                        @Override
                        public void onError(ThetaCommandResult result) {
                          // Dismisses only while the fragment is showing as a dialog, then reports
                          // the error and closes the screen.
                          if (getShowsDialog()) {
                            dismissAllowingStateLoss();
                          }
                          if (result == ThetaCommandResult.FAIL_DEVICE_BUSY) {
                            deviceBusyToast.show();
                          } else if (result == ThetaCommandResult.FAIL_BLE_CAMERA_ERROR) {
                            failMessageToast.show();
                          } else {
                            failedToConnectToast.show();
                          }
                          activity.finish();
                        }
                      }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
              });
      return builder.create();
    }

    /**
     * Same close path as the size dialog: dismiss, then call the host's drawList.
     */
    private void closeDialog(MovieSettingActivity activity) {
      dismissAllowingStateLoss();
      activity.drawList();
    }
  }
}
