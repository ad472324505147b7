/*
 * Builds the shutter-priority variant of the settings rows. Shutter speed and exposure
 * compensation show their current values and, like exposure mode, open a change dialog on click.
 * The Options come from the bundle written by newInstance and the camera model name from
 * ThetaApplication in onCreate. Only the shutter speed dialog uses that name. There is no ISO row;
 * the initial and white balance rows are built by the inherited createInitialRow and
 * createWhiteBalanceRow.
 */
package com.galvitro.view.settingrow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvitro.R;
import com.galvitro.ThetaApplication;
import com.galvitro.camera.settingvalue.AppExposureCompensation;
import com.galvitro.camera.settingvalue.AppShutterSpeed;
import com.galvitro.lib.http.entity.Options;

public class MySettingRowShutterFragment extends MySettingRowBaseFragment {

    /**
     * Set in onCreate, which runs before onCreateView, so it is already filled in when the shutter
     * speed listener reads it.
     */
    protected String cameraModelName;

    public static MySettingRowShutterFragment newInstance(Options currentOptions) {
        MySettingRowShutterFragment fragment = new MySettingRowShutterFragment();
        Bundle args = new Bundle();
        args.putParcelable("options", currentOptions);
        fragment.setArguments(args);
        return fragment;
    }

    public MySettingRowShutterFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraModelName = ThetaApplication.getInstance().getCameraModelName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_my_setting_shutter, container, false);

        // Throws a NullPointerException if the fragment was built with the bare constructor,
        // because getArguments() is then null.
        final Options currentOptions = getArguments().getParcelable("options");

        exposureModeRow = (SettingRow) mainView.findViewById(R.id.my_setting_row_exposure_mode);
        exposureModeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeExposureDialog dialog = ChangeExposureDialog.newInstance(currentOptions);
                dialog.show(getFragmentManager(), null);
            }
        });

        shutterSpeedRow = (SettingRow) mainView.findViewById(R.id.my_setting_row_shutter_speed);
        shutterSpeedRow
                .setStatus(AppShutterSpeed.get(currentOptions.getShutterSpeed()).toString(context));
        // Each click builds a fresh dialog from the captured Options and shows it with no tag, so
        // repeated taps create separate dialog instances.
        shutterSpeedRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeShutterSpeedDialog dialog = ChangeShutterSpeedDialog
                        .newInstance(currentOptions, cameraModelName);
                dialog.show(getFragmentManager(), null);
            }
        });

        evRow = (SettingRow) mainView.findViewById(R.id.my_setting_row_ev);
        evRow.setStatus(AppExposureCompensation.get(currentOptions.getExposureCompensation())
                .toString(context));
        evRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeExposureCompensationDialog dialog = ChangeExposureCompensationDialog
                        .newInstance(currentOptions);
                dialog.show(getFragmentManager(), null);
            }
        });

        createInitialRow(mainView);

        // Called after createInitialRow, with the same Options the other rows use.
        createWhiteBalanceRow(mainView, currentOptions);

        return mainView;

    }

}
