/*
 * Shows the screen that asks the user to start a firmware upload and checks whether the camera can
 * accept it. newInstance packs the firmware list, the camera's firmware info, the target firmware
 * and a progress flag into the arguments. onCreate reads them back, and onCreateView fills in the
 * version and size texts. Tapping start runs CheckCanFirmUpdateTask, whose callbacks send each
 * outcome to the shared mListener or to a helper that shows a dialog. When an upload is allowed,
 * FirmUploadDialog asks for confirmation, and its OK button finds this fragment again and passes
 * the target firmware to mListener.onStartFirmUpload.
 */
package com.galvitro.view.firmware;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvitro.R;
import com.galvitro.api.entity.CameraFirmInfo;
import com.galvitro.api.entity.FirmwareInfo;
import com.galvitro.api.entity.FirmwareInfoList;
import com.galvitro.api.util.FirmUpManager;
import com.galvitro.connectiontask.CheckCanFirmUpdateTask;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.ThetaDialogFragment;

/**
 * Fragment class that handles firmware upload
 */
public class StartUploadFragment extends FirmBaseFragment {

    /**
     * Bundle keys for the newInstance arguments; onCreate reads them back with the same constants,
     * so the two sides must stay in step.
     */
    private static final String KEY_FIRM_LIST = "KEY_FIRM_LIST";
    private static final String KEY_CAMERA_FIRM = "KEY_CAMERA_FIRM";
    private static final String KEY_UPDATE_FIRM = "KEY_UPDATE_FIRM";
    private static final String KEY_SHOW_PROGRESS = "KEY_SHOW_PROGRESS";
    /**
     * 3L * 1024 * 1024 * 1024 = 3,221,225,472 bytes; the leading L keeps the product in long,
     * because the int result would pass 2,147,483,647 and overflow.
     */
    private static final long CAPACITY_AVAILABLE_FOR_FIRMWARE = 3L * 1024 * 1024 * 1024;

    private FirmwareInfoList firmwareInfoList;

    private CameraFirmInfo cameraFirmInfo;
    private FirmwareInfo updateFirmInfo;
    /**
     * Copied from updateFirmInfo in onCreate, so onCreateView can format the size without reading
     * the firmware info again.
     */
    private int firmSize;

    private SimpleProgressDialogFragment progressDialog = new SimpleProgressDialogFragment();

    /**
     * When true, the progress area shows a full bar with the total size; when false, the area is
     * removed.
     */
    private boolean isShowProgress;

    /**
     * create newInstance
     *
     * @return StartUploadFragment
     */
    public static StartUploadFragment newInstance(FirmwareInfoList firmwareInfoList,
                                                  CameraFirmInfo cameraFirmInfo, FirmwareInfo updateFirmInfo, boolean isShowProgress) {
        // Values go into the arguments bundle rather than fields, because the framework keeps
        // arguments when it re-creates the fragment.
        StartUploadFragment fragment = new StartUploadFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_FIRM_LIST, firmwareInfoList);
        args.putParcelable(KEY_CAMERA_FIRM, cameraFirmInfo);
        args.putParcelable(KEY_UPDATE_FIRM, updateFirmInfo);
        args.putBoolean(KEY_SHOW_PROGRESS, isShowProgress);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, every field keeps its default (null, 0 or false).
        if (getArguments() != null) {
            firmwareInfoList = getArguments().getParcelable(KEY_FIRM_LIST);
            cameraFirmInfo = getArguments().getParcelable(KEY_CAMERA_FIRM);
            updateFirmInfo = getArguments().getParcelable(KEY_UPDATE_FIRM);
            isShowProgress = getArguments().getBoolean(KEY_SHOW_PROGRESS);
            // updateFirmInfo must be present in the arguments, since its size is read here without
            // a null check.
            firmSize = updateFirmInfo.getFileSize();
            // Missing camera info becomes an empty version, so the current-version text formats an
            // empty string instead of printing "null".
            if (cameraFirmInfo == null) {
                cameraFirmInfo = new CameraFirmInfo();
                cameraFirmInfo.setFirmwareVersion("");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        final View mainView = inflater.inflate(R.layout.fragment_firmup_start_upload, container, false);

        View progressArea = mainView.findViewById(R.id.firmup_progress_area);

        // Formatted once and reused for the progress texts and the latest-version line.
        final String size = FirmUpManager.convertUnitSize(getActivity()
                .getApplicationContext(), firmSize);
        if (isShowProgress) {
            ProgressBar progressBar = (ProgressBar) mainView.findViewById(R.id.progressBar);
            // Max 1 with progress 1 draws a full bar whatever the file size, and both counters
            // then show the same total.
            progressBar.setMax(1);
            progressBar.setProgress(1);
            TextView update = (TextView) mainView.findViewById(R.id.update_progress);
            update.setText(size);
            TextView firmSize = (TextView) mainView.findViewById(R.id.firm_total_size);
            firmSize.setText(size);
        } else {
            // GONE also frees the space in the layout, rather than only hiding the area.
            progressArea.setVisibility(View.GONE);
        }

        TextView currentVersion = (TextView) mainView.findViewById(R.id.firm_current_version);
        currentVersion.setText(String.format(getString(R.string.text_firm_current_version),
                cameraFirmInfo.getFirmwareVersion()));

        TextView latestVersion = (TextView) mainView.findViewById(R.id.firm_latest_version);
        // The format string takes two arguments: the target version first, then the formatted
        // size.
        latestVersion.setText(String.format(getString(R.string.text_firm_latest_version),
                updateFirmInfo.getVersion(), size));

        View detailinfo = mainView.findViewById(R.id.setting_row_detail_info);
        detailinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener attached, the tap is ignored.
                if (mListener != null) {
                    mListener.onClickDetailInfoButton();
                }
            }
        });

        View startUpload = mainView.findViewById(R.id.start_upload);
        startUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkFirmUp();
            }
        });

        return mainView;
    }

    /**
     * Executes CheckCanFirmUpdateTask.
     *
     * Depending on whether the camera can upload the firmware, it calls each "callback" function.
     */
    public void checkFirmUp() {
        // The task is given the application context rather than the activity, and the outcome
        // comes back through the callbacks below.
        new CheckCanFirmUpdateTask(getActivity()
                .getApplicationContext(), getFragmentManager(), firmwareInfoList, updateFirmInfo,
                new CheckCanFirmUpdateTask.CallBackTask() {
                    @Override
                    public void onLatest() {
                        if (mListener != null) {
                            mListener.onFirmLatest();
                        }
                    }

                    @Override
                    public void onUpload() {
                        // Allowing the upload does not start it; the upload begins only after the
                        // user confirms in this dialog.
                        FirmUploadDialog confirmDialog = new FirmUploadDialog();
                        confirmDialog.showAllowingStateLoss(getFragmentManager());
                    }

                    @Override
                    public void onDifferentFirmType(CameraFirmInfo errorFirmInfo) {
                        // Passes along the firmware info that the task reports for the camera.
                        mListener.onDifferentFirmTypeError(errorFirmInfo);
                    }

                    @Override
                    public void onCannot() {
                        showDifferentFirmware();
                    }

                    @Override
                    public void onDifferentModel() {
                        showNotConnectedToThetaVErrorDialog();
                    }

                    @Override
                    public void onDisconnectedTheta() {
                        if (mListener != null) {
                            // Both arguments are string resource ids: the title first, then the
                            // message.
                            mListener.onThetaConnectError(R.string
                                    .text_warning_connect_thetav_title, R.string
                                    .text_failed_to_send_firmware_message);
                        }
                    }

                    @Override
                    public void onBatteryLow() {
                        showBatteryLowDialog();
                    }

                    @Override
                    public void onInsufficientCapacity() {
                        showInsufficientCapacity();
                    }

                    @Override
                    public void onConnectBluetoothOnly() {
                        showConnectBluetoothOnly();
                    }
                }).execute();
    }

    /**
     * This class manages the dialog that appears when the firmware upload is started.
     */
    public static class FirmUploadDialog extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog is static and keeps no reference to the outer fragment, so the OK handler
            // looks the fragment up again; ContextThemeWrapper applies the ThetaDialog style.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
            builder.setTitle(getString(R.string.text_start_upload_title));
            builder.setMessage(R.string.text_start_upload_message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The upload screen is the fragment shown in the host's view_container.
                    Fragment fragment = getActivity().getFragmentManager().findFragmentById(R.id.view_container);
                    // instanceof is false for null, so an empty container or a different fragment
                    // gives null and OK does nothing.
                    StartUploadFragment uploadFragment = fragment instanceof StartUploadFragment ? (StartUploadFragment) fragment : null;
                    if (uploadFragment != null && uploadFragment.mListener != null) {
                        // Sends the target firmware held by the fragment that was found.
                        uploadFragment.mListener.onStartFirmUpload(uploadFragment.updateFirmInfo);
                    }
                }
            });

            AlertDialog dialog = builder.create();
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Runs when the dialog is cancelled, for example by back or an outside tap; pressing
            // OK does not call it, so only an abandoned upload is recorded.
            GoogleAnalyticsTracking.track(getActivity(), "uiAction", "firmware_update_upload_cancel", "cancel from firmware_update");
        }
    }
}
