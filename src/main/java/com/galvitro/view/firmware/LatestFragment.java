/*
 * Shows that the camera already runs the latest firmware. The version comes in as a string
 * argument from newInstance, and the view shows it above a fixed "latest" message. This class
 * extends Fragment directly rather than FirmBaseFragment, so it has no listener and sends no
 * events to the host.
 */
package com.galvitro.view.firmware;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvitro.R;

/**
 * The Fragment when camera firm is the latest
 *
 */
public class LatestFragment extends Fragment {


    /**
     * Bundle key shared by newInstance and onCreate.
     */
    private static final String KEY_LATEST_VERSION = "KEY_LATEST_VERSION";
    private String latestFirmVersion;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param latestVersion latestVersion of firmware.
     * @return LatestFragment
     */
    public static LatestFragment newInstance(String latestVersion) {
        LatestFragment fragment = new LatestFragment();
        Bundle args = new Bundle();
        args.putString(KEY_LATEST_VERSION, latestVersion);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getString returns null when the key is missing, and that null would reach the format
            // call in onCreateView.
            latestFirmVersion = getArguments().getString(KEY_LATEST_VERSION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_firmup_latest, container, false);

        TextView after_currentVersion = (TextView) mainView.findViewById(R.id.after_firm_current_version);
        after_currentVersion.setText(String.format(getString(R.string.text_firm_current_version),
                latestFirmVersion));

        // The version text is centred horizontally and pushed to the bottom of its view, then made
        // visible regardless of the layout's setting.
        after_currentVersion.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        after_currentVersion.setVisibility(View.VISIBLE);

        TextView after_firm_latest_version = (TextView) mainView.findViewById(R.id.after_firm_latest_version);
        after_firm_latest_version.setText(getString(R.string.text_firm_latest));

        // The fixed "latest" message is centred and pushed to the top of its view, so it sits
        // opposite the version text.
        after_firm_latest_version.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        after_firm_latest_version.setVisibility(View.VISIBLE);

        return mainView;
    }

}
