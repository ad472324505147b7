/*
 * Shows a single-choice dialog of maximum recordable movie times. When a row is picked, the chosen
 * seconds value is sent to the camera on a background task. The current limit reaches the fragment
 * through its arguments bundle as seconds. It is mapped back to an AppMaxRecordableTime constant
 * to preselect a row, and the tapped row index is mapped to a constant through the same ordering.
 * The nested task shows a progress dialog and calls the controller's setOptions off the UI thread,
 * turning exceptions into a ThetaCommandResult. Back on the UI thread it either refreshes a
 * MovieSettingActivity, shows a busy toast, or shows a connection-failure toast and finishes the
 * activity.
 */
package com.galvitro.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galvitro.MovieSettingActivity;
import com.galvitro.R;
import com.galvitro.ThetaBaseActivity;
import com.galvitro.camera.settingvalue.AppMaxRecordableTime;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.util.GoogleAnalyticsTracking;

/**
 * カメラパラメータの表示動画時間で使用されているダイアログ
 */
public class SetMaxRecordableTimeDialogFragment extends ThetaDialogFragment {

    /**
     * Bundle key for the current limit in seconds, written by newInstance and read back in
     * onCreateDialog.
     */
    private static final String RECORD_TIME = "RECORD_TIME";

    /**
     * カスタムコンストラクタ
     */
    public static SetMaxRecordableTimeDialogFragment newInstance(AppMaxRecordableTime currentMaxRecordableTime) {
        SetMaxRecordableTimeDialogFragment frag = new SetMaxRecordableTimeDialogFragment();
        Bundle args = new Bundle();
        // Only the seconds value is stored, so onCreateDialog rebuilds the constant with
        // getFromValue; a null argument throws here.
        args.putInt(RECORD_TIME, currentMaxRecordableTime.getSeconds());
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
        // Labels appear in the order getRecordList returns them, while the click handler indexes
        // AppMaxRecordableTime.values() by the same position, so the two orders must match.
        final String[] selectArray = AppMaxRecordableTime.getRecordList(getActivity());
        final int currentMaxRecordableTime = getArguments().getInt(RECORD_TIME);
        // The preselected row is the ordinal of the constant matching the stored seconds; a value
        // matching the third constant, for example, gives cursor 2.
        int cursor = AppMaxRecordableTime.getFromValue(currentMaxRecordableTime).ordinal();

        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),R.style.ThetaDialog));
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.dialog_addtional_text_content, null);
        TextView additionalText = (TextView) contentView.findViewById(R.id.additional_text);
        additionalText.setText(getString(R.string.text_max_recordable_time_msg));

        dialog_builder.setView(contentView);
        dialog_builder.setTitle(R.string.text_max_recordable_time);
        dialog_builder.setSingleChoiceItems(selectArray, cursor, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final AppMaxRecordableTime[] selectValueList = AppMaxRecordableTime.values();

                // getActivity() is captured now because the fragment is dismissed right after, and
                // the task still needs this activity when it finishes.
                SetMaxRecordableTimeTask task = new SetMaxRecordableTimeTask(
                        selectValueList[which].getSeconds(),
                        getActivity());
                // execute runs onPreExecute synchronously on this thread, so the progress dialog
                // is added through this fragment's manager before the dismiss below.
                task.execute();

                // Allowing state loss means the dismiss does not throw if the activity has already
                // saved its state; the task carries on regardless.
                SetMaxRecordableTimeDialogFragment.this.dismissAllowingStateLoss();
            }
        });

        AlertDialog alert_dialog = dialog_builder.create();
        return alert_dialog;
    }

    /**
     * 最大記録時間 設定起動スレッド
     */
    public class SetMaxRecordableTimeTask extends AsyncTask<Void, Void, ThetaCommandResult> {

        /**
         * The activity captured at click time; it receives the result and is finished when the
         * connection fails.
         */
        Activity activity;
        SimpleProgressDialogFragment dialog;

        /**
         * Seconds value sent to the camera and handed back to the activity on success.
         */
        private int maxRecordableTime;

        /**
         * コンストラクタ
         */
        public SetMaxRecordableTimeTask(int maxRecordableTime, Activity activity) {
            this.maxRecordableTime = maxRecordableTime;
            this.activity = activity;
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

                theta.setOptions(new Options().setMaxRecordableTime(maxRecordableTime));

                // The tracking call is reached only when setOptions returns without throwing, so
                // failed changes are not reported.
                GoogleAnalyticsTracking.track(
                        activity.getApplicationContext(),
                        "uiAction",
                        "change_movie_setting",
                        GoogleAnalyticsTracking.makeVideoTimeLabel(maxRecordableTime));

            } catch (ThetaException e) {
                Log.e("SetMaxRecordTimeTask", "error occurred when get maxRecordableTime", e);
                // Status 1002 or 1007 is treated as busy, which keeps the activity open; any other
                // ThetaException status is treated like a lost connection.
                if (e.getStatus() == 1002 || 1007 == e.getStatus()) {
                    result = ThetaCommandResult.FAIL_DEVICE_BUSY;
                } else {
                    result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                }
            } catch (ThetaIOException e) {
                Log.e("SetMaxRecordTimeTask", "error occurred when get maxRecordableTime", e);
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
                    // Only MovieSettingActivity is refreshed; from any other activity, a success
                    // changes the camera without updating the screen.
                    if (activity instanceof MovieSettingActivity) {
                        MovieSettingActivity currentActivity = (MovieSettingActivity) activity;
                        currentActivity.updateMaxRecordableTime(maxRecordableTime);
                    }
                    break;
                case FAIL_DEVICE_BUSY:
                    ThetaBaseActivity.deviceBusyToast.show();
                    break;
                // Reached for FAIL_CAMERA_DISCONNECTED and any other result: the captured activity
                // is closed after the toast.
                default:
                    ThetaBaseActivity.failedToConnectToast.show();
                    activity.finish();
                    break;
            }
        }
    }
}
