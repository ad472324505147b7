/*
 * Offers a single-choice list of shutter volume levels under a caller-supplied title and pushes
 * the chosen volume to the camera through a background task. Two newInstance overloads store the
 * same arguments: one takes the enum, the other a raw volume integer. The dialog maps that integer
 * back to an AppShutterVolume to preselect a row. On success the task refreshes whichever of three
 * settings activities launched it, reports the change for analytics, and merges the new option
 * into private shared preferences under the model name. Failures show a busy or connection toast,
 * and the connection toast also closes the activity.
 */
package com.galvitro.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.galvitro.MovieSettingActivity;
import com.galvitro.R;
import com.galvitro.ShootSettingActivity;
import com.galvitro.ThetaBaseActivity;
import com.galvitro.ThetaSettingActivity;
import com.galvitro.camera.settingvalue.AppShutterVolume;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.PrefSettingOptionsUtil;

/**
 * カメラパラメータの表示シャッター音量で使用されているダイアログ
 */
public class SetShutterVolumeDialogFragment extends ThetaDialogFragment {

    /**
     * Bundle keys for the title resource id, the current volume integer and the camera model name.
     */
    private static final String TITLE = "TITLE";
    private static final String VOLUME  = "VOLUME";
    private static final String MODEL = "MODEL";

    /**
     * A static label array sized to the number of AppShutterVolume constants and shared by every
     * instance; onCreateDialog refills it from the current activity before each use.
     */
    private static final String [] text = new String[AppShutterVolume.values().length];

    /**
     * カスタムコンストラクタ
     */
    public static SetShutterVolumeDialogFragment newInstance(int stringID, AppShutterVolume currentVolume, String modelName) {
        SetShutterVolumeDialogFragment frag = new SetShutterVolumeDialogFragment();
        Bundle args = new Bundle();
        args.putInt(TITLE, stringID);
        args.putInt(VOLUME, currentVolume.getShutterVolume());
        args.putString(MODEL, modelName);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Takes the volume as a raw integer and stores it as-is, whereas the other overload converts
     * the enum with getShutterVolume.
     */
    public static SetShutterVolumeDialogFragment newInstance(int stringID, int currentVolume, String modelName) {
        SetShutterVolumeDialogFragment frag = new SetShutterVolumeDialogFragment();
        Bundle args = new Bundle();
        args.putInt(TITLE, stringID);
        args.putInt(VOLUME, currentVolume);
        args.putString(MODEL, modelName);
        frag.setArguments(args);
        return frag;
    }

    /**
     * ダイアログの生成
     * @param savedInstanceState Bundle
     * @return Dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        for (AppShutterVolume value : AppShutterVolume.values()) {
            // Each label goes in its constant's ordinal slot, so row i matches
            // AppShutterVolume.values()[i] in the click handler.
            text[value.ordinal()] = value.toString(getActivity());
        }

        int title = getArguments().getInt(TITLE);
        final int currentShutterVolume = getArguments().getInt(VOLUME);
        // The preselected row is the ordinal of the constant whose value equals the stored volume.
        int cursor = AppShutterVolume.getFromValue(currentShutterVolume).ordinal();

        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),R.style.ThetaDialog));
        dialog_builder.setIcon(R.drawable.ic_launcher);
        dialog_builder.setTitle(title);
        dialog_builder.setSingleChoiceItems(text, cursor, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                final AppShutterVolume[] selectVolume = AppShutterVolume.values();

                // The model name comes from the arguments so the task can store the new option
                // under that model after a success.
                SetShutterVolumeTask task = new SetShutterVolumeTask(
                        selectVolume[which].getShutterVolume(),
                        getActivity(), getArguments().getString(MODEL));
                // execute invokes onPreExecute synchronously here, while the fragment is still
                // attached, so the task's getFragmentManager() call happens before the dismiss
                // below.
                task.execute();

                SetShutterVolumeDialogFragment.this.dismissAllowingStateLoss();
            }
        });

        AlertDialog alert_dialog = dialog_builder.create();
        return alert_dialog;
    }

    /**
     * シャッター音 設定起動スレッド
     */
    public class SetShutterVolumeTask extends AsyncTask<Void, Void, ThetaCommandResult> {

        /**
         * The activity captured at click time; it is refreshed, used for preferences and tracking,
         * or finished, depending on the result.
         */
        private Activity activity;
        private SimpleProgressDialogFragment dialog;

        /**
         * Volume integer sent to the camera, then reused for the activity refresh, the tracking
         * label and the stored option.
         */
        private int shutterVolume;
        private String modelName;


        /**
         * コンストラクタ
         */
        public SetShutterVolumeTask(int shutterVolume, Activity activity, String modelName) {
            this.shutterVolume = shutterVolume;
            this.activity = activity;
            this.modelName = modelName;
        }

        /**
         * 前処理
         */
        @Override
        protected void onPreExecute() {
            dialog = new SimpleProgressDialogFragment();
            dialog.show(getFragmentManager(), "SimpleProgressDialog");
        }

        /**
         * 非同期処理
         * @param params Void
         * @return ThetaCommandResult
         */
        @Override
        protected ThetaCommandResult doInBackground(Void... params) {
            ThetaCommandResult result = ThetaCommandResult.SUCCESS;
            try {
                ThetaController theta = ThetaController.getInstance(activity.getApplicationContext());

                // Only the shutter volume option is sent; either exception below replaces the
                // SUCCESS default with a failure code.
                theta.setOptions(new Options().setShutterVolume(shutterVolume));

            } catch (ThetaException e) {
                Log.e("SetShutterVolumeTask", "error occurred when get shutterVolume", e);
                // Status 1002 or 1007 is reported as busy; any other ThetaException status counts
                // as a lost connection.
                if (e.getStatus() == 1002 || 1007 == e.getStatus()) {
                    result = ThetaCommandResult.FAIL_DEVICE_BUSY;
                } else {
                    result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                }
            } catch (ThetaIOException e) {
                Log.e("SetShutterVolumeTask", "error occurred when get shutterVolume", e);
                result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
            return result;
        }

        /**
         * 実行後処理
         * @param result ThetaCommandResult
         */
        @Override
        protected void onPostExecute(ThetaCommandResult result) {

            // Dismisses the progress fragment only while it still holds a dialog.
            if (dialog != null && dialog.getDialog() != null) {
                dialog.dismissAllowingStateLoss();
            }
            switch (result) {
                case SUCCESS:
              {
                  // Each known activity gets setShutterVolume followed by its refresh, and
                  // MovieSettingActivity's refresh also takes the volume; any other activity skips
                  // the refresh but still reaches the tracking and storing steps.
                  if (activity instanceof ThetaSettingActivity) {
                      ThetaSettingActivity currentActivity = (ThetaSettingActivity) activity;
                      currentActivity.setShutterVolume(shutterVolume);
                      currentActivity.updateShutterVolume();
                  } else if (activity instanceof ShootSettingActivity) {
                      ShootSettingActivity currentActivity = (ShootSettingActivity) activity;
                      currentActivity.setShutterVolume(shutterVolume);
                      currentActivity.updateShutterVolume();
                  } else if (activity instanceof MovieSettingActivity) {
                      MovieSettingActivity currentActivity = (MovieSettingActivity) activity;
                      currentActivity.setShutterVolume(shutterVolume);
                      currentActivity.updateShutterVolume(shutterVolume);
                  }

                // Google Analytics に送信
                Options newOption = new Options().setShutterVolume(shutterVolume);
                // The tracking label is the raw volume integer as decimal text.
                GoogleAnalyticsTracking.track(
                        activity.getApplicationContext(),
                        "uiAction",
                        "change_shutter_volume",
                        Integer.toString(shutterVolume));

                //  カメラ設定をアプリ内で保持しておく
                SharedPreferences sharedPref = activity.getSharedPreferences(
                        "RICOH_THETA", Context.MODE_PRIVATE);
                // Merges the volume-only option into the stored camera options for modelName; this
                // runs only on SUCCESS.
                PrefSettingOptionsUtil.updateCameraOptions(sharedPref, newOption, modelName);
            }
                break;
                case FAIL_DEVICE_BUSY:
                    ThetaBaseActivity.deviceBusyToast.show();
                  break;
                  // Reached for FAIL_CAMERA_DISCONNECTED and any other result: the toast is shown
                  // and the captured activity is finished.
                  default:
                    ThetaBaseActivity.failedToConnectToast.show();
                    activity.finish();
                  break;
            }
        }
    }
}
