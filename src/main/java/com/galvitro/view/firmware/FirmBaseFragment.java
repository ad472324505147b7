/*
 * Base for the firmware-update screens. It binds the host activity as
 * OnFragmentInteractionListener when attached and clears it when detached. The show* helpers turn
 * each error or cancel condition into one listener call, built from string resources. Subclasses
 * check mListener for null before they use it. The helpers do not check it, so they may only be
 * called while the fragment is attached.
 */
package com.galvitro.view.firmware;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;

import com.galvitro.R;
import com.galvitro.api.entity.CameraFirmInfo;
import com.galvitro.api.entity.FirmwareInfo;
import com.galvitro.lib.http.reference.FirmWareCancel;

public class FirmBaseFragment extends Fragment {

    /**
     * Set during onAttach and null after onDetach; this is the only path from these screens to the
     * host activity.
     */
    protected OnFragmentInteractionListener mListener;

    /**
     * The framework re-creates fragments through this no-argument constructor, which is why
     * subclasses pass their data as arguments.
     */
    public FirmBaseFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails at attach time with this exception.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Older API levels call only this overload, so the listener is bound here up to
        // LOLLIPOP_MR1. On those levels, a host that does not implement the interface fails the
        // cast with ClassCastException.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mListener = (OnFragmentInteractionListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The host activity implements every step of the update flow: download, upload, cancel, and
     * the error dialogs.
     */
    public interface OnFragmentInteractionListener {
        void onStartFirmUpload(FirmwareInfo firmwareInfo);

        void onClickCheckCameraFirmButton();

        void onClickDetailInfoButton();

        void onClickGetFirmInfoListButton();

        void onDifferentFirmTypeError(CameraFirmInfo cameraFirmInfo);

        void onFirmDownLoadError();

        void onFirmDownLoadCancelButton();

        void onFirmDownLoadComplete(FirmwareInfo firmwareInfo);

        void onFirmUploadError(FirmwareInfo firmwareInfo);

        void onFirmUpLoadCancelButton(FirmwareInfo firmwareInfo);

        void onFirmLatest();

        void onFirmUploadComplete(FirmwareInfo firmwareInfo);

        void onClickFirmDownloadButton();

        void onCancel(String message, FirmWareCancel firmWareCancel);

        void onThetaConnectError(int reason, int rs);

        void onDifferentFirmware();

        void onUploadError();

        /**
         * isFinish is true only in the two out-of-storage helpers below; the other onError calls
         * here pass false.
         */
        void onError(String title, String message, boolean isFinish);
    }

    /**
     * When the remaining battery level of camera is low
     */
    public void showBatteryLowDialog() {
        // Dialog text comes from title and message string resources; false is passed as isFinish.
        mListener.onError(getString(R.string.text_battery_low_title),
                getString(R.string.text_battery_low_message),
                false);
    }

    /**
     * When not connected to camera
     */
    public void showFailedToTheta() {
        mListener.onError(getString(R.string.text_failed_to_camera_title),
                getString(R.string.text_failed_to_camera_message),
                false);
    }

    /**
     * When the versions of main and sub firmware are different when uploading firmware file.
     */
    public void showDifferentFirmware() {
        // Delegates to a dedicated callback, not to the generic onError.
        mListener.onDifferentFirmware();
    }

    /**
     * When the download of firmware file failed
     */
    public void showDownLoadErrorDialog() {
        mListener.onError(getString(R.string.text_dl_fail_title),
                getString(R.string.text_dl_fail_message),
                false);
    }

    /**
     * When uploading firmware file to camera is failed.
     */
    public void showUploadErrorDialog() {
        mListener.onUploadError();
    }

    /**
     * When connecting only Bluetooth
     */
    public void showConnectBluetoothOnly() {
        // Passes 0 as reason and a string resource id, not resolved text, as the second argument.
        mListener.onThetaConnectError(0, R.string.text_failed_to_wifi_connect);
    }

    /**
     * When there's no enough memory space on camera
     */
    public void showInsufficientCapacity() {
        // Running out of space on the camera passes isFinish as true.
        mListener.onError(getString(R.string.text_no_free_space_title),
                getString(R.string.text_no_free_space),
                true);
    }

    /**
     * When there's no enough memory space on smartphone
     */
    public void showInsufficientFreeSpaceOfSmartphone() {
        // Running out of space on the phone uses the same title as the camera case, with a
        // different message.
        mListener.onError(getString(R.string.text_no_free_space_title),
                getString(R.string.text_error_storage_shortage),
                true);
    }

    /**
     * Not ready to use a camera
     */
    public void showNotConnectedToThetaVErrorDialog() {
        mListener.onError(getString(R.string.text_not_connected_to_thetav_title),
                getString(R.string.text_not_connected_to_thetav_message),
                false);
    }

    /**
     * When canceling download
     *
     * @param firmWareDownLoadCancel FirmWareCancel
     */
    public void showCanDownLoad(FirmWareCancel firmWareDownLoadCancel) {
        // The host receives the message text and the token, so it decides whether to stop the
        // download.
        mListener.onCancel(getString(R.string.text_download_cancel), firmWareDownLoadCancel);
    }

    /**
     * When canceling firmware file uploading to camera
     *
     * @param firmWareUpLoadCancel FirmWareCancel
     */
    public void showCanUpLoad(FirmWareCancel firmWareUpLoadCancel) {
        // Same path as the download cancel, with the upload message and the upload task's token.
        mListener.onCancel(getString(R.string.text_upload_cancel), firmWareUpLoadCancel);
    }
}
