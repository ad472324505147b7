/*
 * Downloads the firmware file the camera needs, shows progress, and reports the result to the host
 * activity. onCreate finds the list entry that matches the camera's firmware. It builds the
 * download URL from three string resources plus either the full or the patch file path, depending
 * on the update type. onCreateView fills the version labels and creates one FirmWareCancel token,
 * which it shares between the download task and the cancel button. It then starts
 * GetFirmwareDownLoadAsyncTask right away. The task's callbacks pass error, completion and cancel
 * to mListener, and progress updates are posted to the UI thread.
 */
package com.galvitro.view.firmware;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.galvitro.R;
import com.galvitro.api.entity.CameraFirmInfo;
import com.galvitro.api.entity.FirmwareInfo;
import com.galvitro.api.entity.FirmwareInfoList;
import com.galvitro.api.util.FirmUpManager;
import com.galvitro.connectiontask.GetFirmwareDownLoadAsyncTask;
import com.galvitro.lib.eventlistener.FirmProgressListener;
import com.galvitro.lib.http.reference.FirmWareCancel;

/**
 * The Fragment when downloading firm
 *
 */
public class DownloadingFragment extends FirmBaseFragment {

    /**
     * These keys have the same strings as StartDownloadFragment's keys, so both screens can be
     * built from the same pair of objects.
     */
    private static final String KEY_INFO_LIST = "KEY_INFO_LIST";
    private static final String KEY_CAMERA_FIRM = "KEY_CAMERA_FIRM";

    /**
     * Built in onCreate and read once, when the download task is created in onCreateView.
     */
    private String url;
    /**
     * Holds the FirmwareInfo entry from the list that matches the camera's firmware, not the
     * CameraFirmInfo itself.
     */
    private FirmwareInfo cameraFirmInfo;
    private FirmwareInfoList firmwareInfoList;
    /**
     * Readable size text shown twice: in the total-size label and inside the latest-version line.
     */
    private String firmSize;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param firmwareInfoList FirmwareInfoList
     * @param cameraFirmInfo   CameraFirm
     * @return DownloadingFragment
     */
    public static DownloadingFragment newInstance(FirmwareInfoList firmwareInfoList, CameraFirmInfo cameraFirmInfo) {
        DownloadingFragment fragment = new DownloadingFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_INFO_LIST, firmwareInfoList);
        args.putParcelable(KEY_CAMERA_FIRM, cameraFirmInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firmwareInfoList = getArguments().getParcelable(KEY_INFO_LIST);
            cameraFirmInfo = firmwareInfoList.getFromCameraFirmInfo((CameraFirmInfo) getArguments().getParcelable(KEY_CAMERA_FIRM));

            // The base URL is protocol, host and download path joined in that order, with no
            // separator added between them.
            url = getActivity().getApplicationContext().getString(R.string.server_protocol)
                    + FacebookSdk.getApplicationContext().getString(R.string.server_webhost)
                    + FacebookSdk.getApplicationContext().getString(R.string.server_download_firmware);

            FirmwareInfoList.FirmUpType firmUpType = firmwareInfoList.checkUpdateType(cameraFirmInfo);

            // FULL appends the complete firmware file path and DIFF appends the patch path; any
            // other type leaves the URL at the bare download path.
            switch (firmUpType) {
                case FULL:
                    url += firmwareInfoList.getLatestFirmInfo().getFilePath();
                    break;
                case DIFF:
                    url += firmwareInfoList.getLatestFirmInfo().getPatchFilePath();
                    break;
            }

            // Reads the size that setDownloadFirmFileSize stored on the list and turns it into
            // display text.
            firmSize = FirmUpManager.convertUnitSize(getActivity().getApplicationContext(),firmwareInfoList.getDownloadFirmFileSize());

        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.fragment_firmup_downloading,
                container, false);

        // Captured by the progress listener below, which sets its maximum and current value.
        ProgressBar pb = (ProgressBar) mainView.findViewById(R.id.progressBar);
        final TextView updateProgress = (TextView) mainView.findViewById(R.id.update_progress);

        TextView firm_totals_size = (TextView) mainView.findViewById(R.id.firm_total_size);
        firm_totals_size.setText(firmSize);

        TextView currentVersion = (TextView) mainView.findViewById(R.id.firm_current_version);
        currentVersion.setText(String.format(getString(R.string.text_firm_current_version),
                cameraFirmInfo.getVersion()));

        TextView latestVersion = (TextView) mainView.findViewById(R.id.firm_latest_version);
        // This format string takes two values: the latest version and the size text.
        latestVersion.setText(String.format(getString(R.string.text_firm_latest_version),
                firmwareInfoList.getLatestFirmInfo().getVersion(), firmSize));

        // Show the detailed information about firm update information
        mainView.findViewById(R.id.setting_row_detail_info).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickDetailInfoButton();
                }
            }
        });

        // The same token goes to the task and to showCanDownLoad, so the host's cancel handling
        // reaches the running download.
        FirmWareCancel firmWareDownLoadCancel = new FirmWareCancel();

        GetFirmwareDownLoadAsyncTask getFirmwareDownLoadAsyncTask = new GetFirmwareDownLoadAsyncTask(
                getActivity().getApplicationContext(), url,
                new GetFirmwareDownLoadAsyncTask.FirmUpListener() {
                    // Error handling when firm file download fails
                    @Override
                    public void onError() {
                        // The error dialog is requested through the host's onError first, and then
                        // the host is told that the download failed.
                        showDownLoadErrorDialog();
                        if (mListener != null) {
                            mListener.onFirmDownLoadError();
                        }
                    }

                    // Handling when firm file download completes
                    @Override
                    public void onComplete(String fileName) {
                        // The downloaded file name is mapped back to its FirmwareInfo entry, and
                        // that entry is handed to the host.
                        FirmwareInfo updateFirmInfo = firmwareInfoList.getFromFileName(fileName);
                        if (mListener != null) {
                            mListener.onFirmDownLoadComplete(updateFirmInfo);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (mListener != null) {
                            mListener.onFirmDownLoadCancelButton();
                        }
                    }
                },
                new FirmProgressListener() {
                    @Override
                    public void onStart(final int maxProgress) {
                        // Sets the bar's maximum; onProgress values use the same unit, since both
                        // go through convertUnitSize for display.
                        pb.setMax(maxProgress);
                    }

                    @Override
                    public void onProgress(final int progress) {
                        // If the fragment is no longer attached, progress updates are dropped
                        // while the task keeps running.
                        if (getActivity() != null) {
                            final Context appContext = getActivity().getApplicationContext();
                            // Posting to the UI thread keeps the widget updates on that thread,
                            // whichever thread calls onProgress.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pb.setProgress(progress);
                                    updateProgress.setText(FirmUpManager.convertUnitSize(appContext, progress));
                                }
                            });
                        }
                    }
                },
                firmWareDownLoadCancel);

        //Start asynchronous processing for firm file download
        getFirmwareDownLoadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //Cancel firm file download processing
        mainView.findViewById(R.id.start_download).setOnClickListener(new View.OnClickListener() {
            // The start_download button on this screen asks the host to confirm a cancel, and
            // passes along the shared token.
            public void onClick(View v) {
                showCanDownLoad(firmWareDownLoadCancel);
            }
        });

        return mainView;
    }

}
