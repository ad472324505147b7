/*
 * Shows the newest firmware version found in the firmware list, with two actions that are
 * forwarded to the host: show update details, and go on to check the camera's firmware. onCreate
 * reads the list from the arguments, and onCreateView needs it before it can fill the label.
 */
package com.galvitro.view.firmware;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvitro.R;
import com.galvitro.api.entity.FirmwareInfoList;

/**
 * The Fragment showing the latest firmware information
 *
 */
public class LatestInfoFragment extends FirmBaseFragment {

    /**
     * The key string differs from the other screens' keys, but only this class writes and reads
     * it.
     */
    private static final String KEY_INFO_LIST = "INFO_LIST";
    private FirmwareInfoList firmwareInfoList;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param updateFirmList Firmware information list
     * @return LatestInfoFragment
     */
    public static LatestInfoFragment newInstance(FirmwareInfoList updateFirmList) {
        LatestInfoFragment fragment = new LatestInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_INFO_LIST, updateFirmList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firmwareInfoList = getArguments().getParcelable(KEY_INFO_LIST);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.fragment_firmup_latest_info, container, false);

        TextView after_currentVersion = (TextView) mainView.findViewById(R.id.firm_latest_version);
        // The firm_latest_version view is filled using the current-version format string, with the
        // list's latest version.
        after_currentVersion.setText(String.format(getString(R.string.text_firm_current_version),
                firmwareInfoList.getLatestFirmInfo().getVersion()));

        // Show the detailed information about firm update information
        mainView.findViewById(R.id.setting_row_detail_info).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A null listener after detach turns the click into a no-op.
                if (mListener != null) {
                    mListener.onClickDetailInfoButton();
                }
            }
        });

        // Passes control to the host, which moves the flow on to checking the camera's firmware.
        mainView.findViewById(R.id.check_camera_fw).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickCheckCameraFirmButton();
                }
            }
        });

        return mainView;
    }


}
