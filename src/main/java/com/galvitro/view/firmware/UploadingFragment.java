/*
 * Runs the firmware upload and shows its progress. onCreate reads the camera and target firmware
 * from the arguments. onCreateView fills the version and size texts, creates a FirmWareCancel and
 * starts StartFirmUploadTask with the target file name, a result listener and a progress listener.
 * The progress listener sets the bar's range at start and updates the bar and byte text as the
 * upload runs; the result listener reports completion, errors and cancellation to mListener. The
 * same FirmWareCancel goes to the task, to the button handler and to onDestroyView, which raises
 * its flag.
 */
package com.galvitro.view.firmware;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvitro.R;
import com.galvitro.api.entity.CameraFirmInfo;
import com.galvitro.api.entity.FirmwareInfo;
import com.galvitro.api.util.FirmUpManager;
import com.galvitro.connectiontask.StartFirmUploadTask;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.lib.eventlistener.FirmProgressListener;
import com.galvitro.lib.http.reference.FirmWareCancel;

/**
 * Upload Progress Fragment Class
 */
public class UploadingFragment extends FirmBaseFragment {

    private static final String KEY_CAMERA_FIRM = "KEY_CAMERA_FIRM";
    private static final String KEY_UPDATE_FIRM = "KEY_UPDATE_FIRM";

    private CameraFirmInfo cameraFirmInfo;
    private FirmwareInfo updateFirmInfo;
    private int firmSize;
    /**
     * Created anew for each view, and the task checks this object for cancellation; it must exist
     * before onDestroyView runs.
     */
    private FirmWareCancel firmWareCancel;

    /**
     * create newInstance
     *
     * @return UploadingFragment
     */
    public static UploadingFragment newInstance(CameraFirmInfo cameraFirmInfo, FirmwareInfo
            updateFirmInfo) {
        UploadingFragment fragment = new UploadingFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_CAMERA_FIRM, cameraFirmInfo);
        args.putParcelable(KEY_UPDATE_FIRM, updateFirmInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            cameraFirmInfo = getArguments().getParcelable(KEY_CAMERA_FIRM);
            updateFirmInfo = getArguments().getParcelable(KEY_UPDATE_FIRM);
            // The target firmware must be present, since its size is read here without a null
            // check.
            firmSize = updateFirmInfo.getFileSize();

            // A missing camera info becomes an empty version, so the current-version text never
            // shows "null".
            if (cameraFirmInfo == null) {
                cameraFirmInfo = new CameraFirmInfo();
                cameraFirmInfo.setFirmwareVersion("");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        final View mainView = inflater.inflate(R.layout.fragment_firmup_uploading, container, false);

        final String size = FirmUpManager.convertUnitSize(getActivity()
                .getApplicationContext(), firmSize);

        final ProgressBar progressBar = (ProgressBar) mainView.findViewById(R.id.progressBar);
        // Final because the Runnable posted from onProgress captures it.
        final TextView update = (TextView) mainView.findViewById(R.id.update_progress);
        TextView firmSize = (TextView) mainView.findViewById(R.id.firm_total_size);
        firmSize.setText(size);

        TextView currentVersion = (TextView) mainView.findViewById(R.id.firm_current_version);
        currentVersion.setText(String.format(getString(R.string.text_firm_current_version),
                cameraFirmInfo.getFirmwareVersion()));

        TextView latestVersion = (TextView) mainView.findViewById(R.id.firm_latest_version);
        latestVersion.setText(String.format(getString(R.string.text_firm_latest_version),
                updateFirmInfo.getVersion(), size));

        // A fresh cancel object for every created view, so a task started by a re-created view
        // never sees the flag raised for the previous one.
        firmWareCancel = new FirmWareCancel();

        // Only the file name of the target firmware is passed to the task.
        StartFirmUploadTask startFirmUploadTask = new StartFirmUploadTask(getActivity().getApplicationContext(),
                updateFirmInfo.getFileName(),
                new StartFirmUploadTask.UploadFirmListener() {
                    @Override
                    public void onComplete() {
                        if (mListener != null) {
                            mListener.onFirmUploadComplete(updateFirmInfo);
                        }
                    }

                    @Override
                    public void onError(ThetaCommandResult commandResult) {
                        // A busy device gets a long toast, and any other failure gets the upload
                        // error dialog; the listener is told of the error in both cases.
                        if (commandResult == ThetaCommandResult.FAIL_DEVICE_BUSY) {

                            // Uses the application context, so the toast does not depend on the
                            // activity.
                            Toast.makeText(mainView.getContext().getApplicationContext(),
                                    R.string.text_common_fail_by_device_busy,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            showUploadErrorDialog();
                        }
                        if (mListener != null) {
                            mListener.onFirmUploadError(updateFirmInfo);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (mListener != null) {
                            mListener.onFirmUpLoadCancelButton(updateFirmInfo);
                        }
                    }
                },
                new FirmProgressListener() {
                    @Override
                    public void onStart(int maxsize) {
                        // Progress is reset before the new range is set, so the bar starts empty;
                        // for example, maxsize 1000 gives an empty bar out of 1000.
                        progressBar.setProgress(0);
                        progressBar.setMax(maxsize);
                    }

                    @Override
                    public void onProgress(final int progress) {
                        // The bar is updated directly, while the text change is posted to the UI
                        // thread.
                        progressBar.setProgress(progress);
                        // getActivity is null once the fragment is detached; the text update is
                        // then skipped.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The current count goes through the same converter as the
                                    // total, so both counters read in the same units.
                                    String size = FirmUpManager.convertUnitSize
                                            (update.getContext().getApplicationContext(), progress);
                                    update.setText(size);
                                }
                            });
                        }
                    }
                }, firmWareCancel);
        // The upload starts as soon as the view is built, with no further confirmation on this
        // screen.
        startFirmUploadTask.execute();

        mainView.findViewById(R.id.start_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button with id start_upload here gives the shared cancel object to
                // showCanUpLoad.
                showCanUpLoad(firmWareCancel);
            }
        });

        return mainView;
    }

    @Override
    public void onDestroyView() {
        // The upload belongs to this view: it is cancelled with it, and a re-created view starts
        // its own.
        firmWareCancel.setCancelFlg(true);
        // The flag is raised before the view is torn down.
        super.onDestroyView();
    }
}
