/*
 * Settings screen with a self-timer row and a post-view switch, both backed by the app's private
 * preferences. Tapping the row opens SelfTimerDialog on the stored delay, and choosing a value
 * sends it to the connected device through SetOptionsAsyncTask. Only when that task completes are
 * the returned options and the delay written to preferences and the row's label updated. A
 * failure, or missing device info, closes the dialog and finishes the host activity. The post-view
 * row is hidden when the device is reached over Bluetooth LE but not Wi-Fi, and the label is read
 * again on every resume.
 */
package com.galvitro.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.galvitro.R;
import com.galvitro.ShootSettingActivity;
import com.galvitro.ThetaApplication;
import com.galvitro.ThetaBaseActivity;
import com.galvitro.ThetaServiceInterface;
import com.galvitro.camera.settingvalue.AppExposureDelay;
import com.galvitro.connectiontask.SetOptionsAsyncTask;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.PrefSettingOptionsUtil;

/**
 * Self timer setting screen
 */
public class SelfTimerSettingFragment extends Fragment {

    private SharedPreferences sharedPreferences;
    private Switch postviewSwitch;
    private TextView selfTimerStatus;

    /**
     * Get Self timer Instance
     *
     * @return Self timer Instance
     */
    public static SelfTimerSettingFragment getInstance() {
        return new SelfTimerSettingFragment();
    }

    public SelfTimerSettingFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.fragment_self_timer_setting, container, false);
        LinearLayout selfTimerLayout = (LinearLayout) mainView.findViewById(R.id.setting_row_self_timer);
        selfTimerStatus = (TextView) mainView.findViewById(R.id.self_timer_status);
        selfTimerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // sharedPreferences is assigned further down in onCreateView, and a click can only
                // come after that, so it is set by the time this runs.
                int exposureDelay =
                        sharedPreferences.getInt("SHARED_PREFERENCE_KEY_EXPOSURE_DELAY",
                                AppExposureDelay.DEFAULT.getExposureDelay());

                SelfTimerSettingFragment.SelfTimerDialog selfTimerDialog =
                        new SelfTimerSettingFragment.SelfTimerDialog(exposureDelay);
                selfTimerDialog.showAllowingStateLoss(getFragmentManager());
            }
        });

        // Get SharedPreferences
        sharedPreferences = getActivity().getSharedPreferences("RICOH_THETA", Activity.MODE_PRIVATE);
        postviewSwitch = (Switch) mainView.findViewById(R.id.setting_row_postview_switch_self_timer);
        // A RemoteException from the service is only logged, and the post-view row stays visible.
        try {
            ThetaServiceInterface theta = ThetaApplication.getThetaService();
            // Hides the post-view row only when the device is connected over Bluetooth alone; any
            // other combination leaves it shown.
            if (theta.ConnectionStatusToThetaByWifi() == ConnectOscApiStatus.UNCONNECTED
                    && theta.ConnectionStatusToThetaByBle() == BleConnectStatus.CONNECTED) {
                mainView.findViewById(R.id.setting_row_post_view).setVisibility(View.GONE);
            }
        } catch (RemoteException e) {
            Log.d("SelfTimerSetting","RemoteException",e);
        }
        // Loads the stored flag before the listener is attached, so the first setChecked does not
        // write it back.
        updatePostSwitchStatus();
        postviewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                // Same key and file as PostViewSettingFragment, so both screens share one flag.
                edit.putBoolean("SHARED_PREFERENCE_KEY_POSTVIEW", isChecked);
                edit.commit();
            }
        });
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reading again on resume shows any delay stored while the screen was away. The isAdded
        // guard keeps getString from running without a host.
        int exposureDelay =
                sharedPreferences.getInt("SHARED_PREFERENCE_KEY_EXPOSURE_DELAY",
                        AppExposureDelay.DEFAULT.getExposureDelay());
        if (isAdded()) {
            selfTimerStatus.setText(getString(R.string.self_timer_time, exposureDelay));
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            updatePostSwitchStatus();
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * update Post Switch Status
     */
    public void updatePostSwitchStatus() {
        // Defaults to on when no value is stored. Unlike PostViewSettingFragment, no analytics
        // event is sent here.
        boolean postviewIsEnabled = sharedPreferences.getBoolean("SHARED_PREFERENCE_KEY_POSTVIEW", true);
        postviewSwitch.setChecked(postviewIsEnabled);
    }

    /**
     * Static, with the delay in its arguments, so the system can re-create it. It writes the same
     * preferences as the fragment and updates the fragment's status label through the activity.
     */
    public static class SelfTimerDialog extends ThetaDialogFragment {
        /**
         * Argument key for the delay the dialog starts with.
         */
        private static final String KEY_EXPOSURE_DELAY = "KEY_EXPOSURE_DELAY";

        public SelfTimerDialog() {
        }

        public SelfTimerDialog(int exposureDelay) {
            Bundle args = new Bundle();
            args.putInt(KEY_EXPOSURE_DELAY, exposureDelay);
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Maps the stored delay to the list position to preselect.
            int currentViewModeIndex = AppExposureDelay.getFromValue(getArguments().getInt(KEY_EXPOSURE_DELAY)).getIndex();

            builder.setSingleChoiceItems(AppExposureDelay.getItemList(getActivity().getApplicationContext()),
                    currentViewModeIndex, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            final int which) {
                            // The tapped position maps back to a delay value; nothing is stored
                            // until the task reports completion.
                            final int exposureDelay = AppExposureDelay.getFromIndex(which).getExposureDelay();
                            // The cast requires the host to be a ShootSettingActivity; any other
                            // host throws ClassCastException here.
                            final ShootSettingActivity parentActivity = (ShootSettingActivity) getActivity();
                            final SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("RICOH_THETA", Activity.MODE_PRIVATE);

                            SetOptionsAsyncTask setOptionsAsyncTask
                                    = new SetOptionsAsyncTask(parentActivity.getApplicationContext(),
                                    new Options().setExposureDelay(exposureDelay),
                                    new SetOptionsAsyncTask.CallBackTask() {
                                        @Override
                                        public void onComplete(Options result) {
                                            // Device info is read from a static field. Without it,
                                            // the delay is neither stored nor shown, and the
                                            // activity is finished instead.
                                            InfoResponseBody info = ThetaController.info;
                                            if ( info != null ) {
                                                // Passes the returned options and the device model
                                                // to the shared helper before the delay key itself
                                                // is committed.
                                                PrefSettingOptionsUtil.updateShootingOptions(sharedPreferences, result, info.getModel());
                                                SharedPreferences.Editor edit = sharedPreferences.edit();
                                                edit.putInt("SHARED_PREFERENCE_KEY_EXPOSURE_DELAY", exposureDelay);
                                                edit.commit();
                                                closeDialog();
                                                // getString needs an attached fragment, so the label
                                                // update is skipped once the dialog is detached.
                                                if ( isAdded() ) {
                                                    ((TextView) parentActivity.findViewById(R.id.self_timer_status)).setText(getString(R.string.self_timer_time, exposureDelay));
                                                }
                                                GoogleAnalyticsTracking.track(parentActivity.getApplicationContext(),
                                                        "uiAction", "change_shoot_setting", GoogleAnalyticsTracking.makeSelfTimerLabel(exposureDelay));
                                            } else {
                                                closeDialog();
                                                parentActivity.finish();
                                            }
                                        }

                                        @Override
                                        public void onError(ThetaCommandResult errorMassage) {
                                            Log.w("SelfTimerDialog：", "SetOptionsAsyncTask:onError:" + errorMassage);
                                            closeDialog();
                                            ThetaBaseActivity.failedToConnectToast.show();
                                            parentActivity.finish();
                                        }
                                    });
                            // Runs asynchronously, and the dialog stays open until onComplete or
                            // onError closes it.
                            setOptionsAsyncTask.execute();
                        }
                    });
            return builder.create();
        }

        private void closeDialog() {
            // Dismissing while allowing state loss avoids an exception if the activity state was
            // already saved, which can happen because the callbacks arrive after asynchronous
            // work.
            dismissAllowingStateLoss();
        }
    }

}
