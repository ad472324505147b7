/*
 * Confirmation screen shown before a firmware download. onCreate works out which update the camera
 * needs and its size, and stores that size on the list with setDownloadFirmFileSize, where the
 * download button reads it back. The start button checks for an Internet connection and free phone
 * storage, then opens DownloadDialog. Only that dialog's positive button calls the host's
 * onClickFirmDownloadButton. When the phone is offline, WifiController.switchNetworkToInternet is
 * tried first, and its success callback repeats the same storage check.
 */
package com.galvitro.view.firmware;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galvitro.R;
import com.galvitro.api.entity.CameraFirmInfo;
import com.galvitro.api.entity.FirmwareInfo;
import com.galvitro.api.entity.FirmwareInfoList;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.NetworkSwitcher;
import com.galvitro.util.StorageUtility;
import com.galvitro.util.WifiController;
import com.galvitro.view.ThetaDialogFragment;

/**
 * The Fragment when download firm has not started yet.
 *
 */
public class StartDownloadFragment extends FirmBaseFragment {

    /**
     * The same key strings are used for the arguments and for the saved-state bundle in
     * onSaveInstanceState.
     */
    private static final String KEY_INFO_LIST = "KEY_INFO_LIST";
    private static final String KEY_CAMERA_FIRM = "KEY_CAMERA_FIRM";
    /**
     * Holds the list entry that matches the camera, or a placeholder with an empty version when no
     * entry matches.
     */
    private FirmwareInfo cameraFirmInfo;
    private FirmwareInfoList firmwareInfoList;
    /**
     * Size in bytes, as Formatter.formatFileSize reads it. It stays at the int default of 0 if the
     * update type is neither FULL nor DIFF.
     */
    private int firmSize;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param firmwareInfoList FirmUpList
     * @param cameraFirmInfo   CameraFirm
     * @return StartDownloadFragment
     */
    public static StartDownloadFragment newInstance(FirmwareInfoList firmwareInfoList, CameraFirmInfo cameraFirmInfo) {
        StartDownloadFragment fragment = new StartDownloadFragment();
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
            // The lookup can return null when no entry matches; the else branch below handles that
            // case.
            cameraFirmInfo = firmwareInfoList.getFromCameraFirmInfo((CameraFirmInfo) getArguments().getParcelable(KEY_CAMERA_FIRM));

            if (cameraFirmInfo != null) {
                FirmwareInfoList.FirmUpType firmUpType = firmwareInfoList.checkUpdateType(cameraFirmInfo);
                // FULL uses the full file size and DIFF the patch size. For any other type
                // firmSize stays 0, so 0 is stored as the download size.
                switch (firmUpType) {
                    case FULL:
                        firmSize = firmwareInfoList.getFullFirmFileSize();
                        break;
                    case DIFF:
                        firmSize = firmwareInfoList.getDiffFirmFileSize();

                        break;
                }

            } else {
                // No firmware information matches the camera firmware: use the full update
                cameraFirmInfo = new FirmwareInfo();
                cameraFirmInfo.setVersion("");

                firmSize = firmwareInfoList.getFullFirmFileSize();
            }

            // Save the update size required
            firmwareInfoList.setDownloadFirmFileSize(firmSize);
        }

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_firmup_start_download,
                container, false);

        TextView currentVersion = (TextView) mainView.findViewById(R.id.firm_current_version);
        currentVersion.setText(String
                .format(getString(R.string.text_firm_current_version),
                        cameraFirmInfo.getVersion()));

        TextView latestVersion = (TextView) mainView.findViewById(R.id.firm_latest_version);
        // The latest-version line shows the version and the byte size, formatted for the device's
        // locale.
        latestVersion.setText(String.format(getString(R.string.text_firm_latest_version),
                firmwareInfoList.getLatestFirmInfo().getVersion(),
                Formatter.formatFileSize(getActivity().getApplicationContext(), firmSize)));

        // The type is computed again here, using the placeholder when no entry matched. Only FULL
        // makes the warning visible; otherwise the layout's visibility stays as it is.
        FirmwareInfoList.FirmUpType firmUpType = firmwareInfoList.checkUpdateType(cameraFirmInfo);

        if (firmUpType == FirmwareInfoList.FirmUpType.FULL) {
            TextView warningMessage = (TextView) mainView.findViewById(R.id.warning_message);
            warningMessage.setVisibility(View.VISIBLE);
        }

        // Show the detailed information about firm update information
        mainView.findViewById(R.id.setting_row_detail_info).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickDetailInfoButton();
                }
            }
        });

        // Download of firmware file
        mainView.findViewById(R.id.start_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read back from the list, so this is the value stored in onCreate.
                final int downloadSize = firmwareInfoList.getDownloadFirmFileSize();
                if (WifiController.isConnectedToInternet(getActivity().getApplicationContext())) {
                    // If the phone lacks space, the confirm dialog is skipped and the host's
                    // out-of-storage error is shown instead.
                    if (StorageUtility.canSavedToDevice(downloadSize)) {
                        DownloadDialog confirmDialog = new DownloadDialog(downloadSize);
                        confirmDialog.showAllowingStateLoss(getFragmentManager());
                    } else {
                        showInsufficientFreeSpaceOfSmartphone();
                    }
                } else {
                    // When not connected to the Internet
                    WifiController.switchNetworkToInternet(getActivity().getApplicationContext(),
                            getFragmentManager(),
                            R.string.text_connect_internet_title,
                            R.string.text_failed_to_download_firmware_message,
                            new NetworkSwitcher.Listener() {
                                @Override
                                public void onSuccess() {
                                    // Once connected, this runs the same storage check and dialog
                                    // as the already-online branch.
                                    if (StorageUtility.canSavedToDevice(downloadSize)) {
                                        DownloadDialog confirmDialog = new DownloadDialog(downloadSize);
                                        confirmDialog.showAllowingStateLoss(getFragmentManager());
                                    } else {
                                        showInsufficientFreeSpaceOfSmartphone();
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    // Internet connection failed
                                    Toast.makeText(getActivity().getApplicationContext(), R.string.text_internet_unavailable, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onCancel() {
                                }
                            }
                    );
                }
            }
        });

        return mainView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list and the matched entry are saved under the argument keys.
        outState.putParcelable(KEY_INFO_LIST, firmwareInfoList);
        outState.putParcelable(KEY_CAMERA_FIRM, cameraFirmInfo);
    }

    /**
     * The confirm dialog is an inner class, so its positive button can reach the outer fragment's
     * mListener. It keeps the size only for its title.
     */
    public class DownloadDialog extends ThetaDialogFragment {
        int downloadSize;

        DownloadDialog(int downloadSize) {
            this.downloadSize = downloadSize;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Wraps the activity with the ThetaDialog style, so the dialog takes that theme.
            final ContextThemeWrapper context = new ContextThemeWrapper(
                    getActivity(), R.style.ThetaDialog);

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The title's placeholder is filled with the download size formatted by Formatter.
            builder.setTitle(
                    String.format(
                            getString(R.string.text_start_download_title),
                            Formatter.formatFileSize(
                                    new ContextThemeWrapper(
                                            getActivity(),
                                            R.style.ThetaDialog),
                                    downloadSize)));
            builder.setMessage(R.string.text_start_download_message);
            builder.setPositiveButton(R.string.button_text_start_download, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The download itself starts only from the host's handling of this call.
                    if (mListener != null) {
                        mListener.onClickFirmDownloadButton();
                    }
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling, instead of just dismissing, fires onCancel below, which logs the
                    // cancel.
                    dialog.cancel();
                }
            });

            final AlertDialog dialog = builder.create();

            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // DialogFragment calls this when the dialog is cancelled, for example by the negative
            // button or the back key. The positive button dismisses without cancelling, so a
            // confirmed download is never logged as a cancel.
            GoogleAnalyticsTracking.track(getActivity(), "uiAction", "firmware_update_download_cancel", "cancel from firmware_update");
        }
    }
}
