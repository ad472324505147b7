/*
 * Shows the firmware version the camera reports and lets the user ask for the list of available
 * firmware. newInstance stores the CameraFirmInfo as a Parcelable argument, and onCreate reads it
 * back into a field. onCreateView reads that field, so onCreate must have run first. The button
 * only forwards the press to the host activity through the listener held by FirmBaseFragment.
 */
package com.galvitro.view.firmware;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galvitro.R;
import com.galvitro.api.entity.CameraFirmInfo;

/**
 * The Fragment when checking camera firmware
 *
 */
public class CameraFirmFragment extends FirmBaseFragment {

    /**
     * Bundle key under which newInstance stores the camera info and onCreate reads it back.
     */
    private static final String CAMERA_INFO = "CAMERA_INFO";
    private CameraFirmInfo cameraFirmInfo;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param cameraFirmInfo CameraFirm
     * @return CameraFirmFragment
     */
    public static CameraFirmFragment newInstance(CameraFirmInfo cameraFirmInfo) {
        CameraFirmFragment fragment = new CameraFirmFragment();
        Bundle args = new Bundle();
        args.putParcelable(CAMERA_INFO, cameraFirmInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Only instances built by newInstance carry this argument, and onCreateView depends on
            // it.
            cameraFirmInfo = getArguments().getParcelable(CAMERA_INFO);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_firmup_camera_info,
                container, false);

        TextView currentVersion = (TextView) mainView.findViewById(R.id.firm_current_version);
        // The format string's placeholder takes the version string the camera reported.
        currentVersion.setText(String.format(getString(R.string.text_firm_current_version),
                cameraFirmInfo.getFirmwareVersion()));

        // Perform processing of camera firm check process when pressing the button
        Button checkFirmUpButton = (Button) mainView.findViewById(R.id.check_fw);

        checkFirmUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mListener is cleared in onDetach, so a click that arrives after detach does
                // nothing.
                if (mListener != null) {
                    mListener.onClickGetFirmInfoListButton();
                }
            }
        });

        return mainView;
    }

}
