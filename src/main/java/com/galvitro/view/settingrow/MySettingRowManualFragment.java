/*
 * Builds the manual-exposure variant of the settings rows, where both shutter speed and ISO are
 * shown and can be changed. The Options come from the argument bundle filled by newInstance. The
 * camera model name is fetched from ThetaApplication in onCreate and then handed to the shutter
 * speed and ISO dialogs. Exposure mode has a click handler but no status. There is no exposure
 * compensation row here; the initial and white balance rows come from the inherited helpers, which
 * receive the inflated view.
 */
package com.galvitro.view.settingrow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvitro.R;
import com.galvitro.ThetaApplication;
import com.galvitro.camera.settingvalue.AppIsoSpeed;
import com.galvitro.camera.settingvalue.AppShutterSpeed;
import com.galvitro.lib.http.entity.Options;

public class MySettingRowManualFragment extends MySettingRowBaseFragment {

    /**
     * Protected so subclasses can read it; set in onCreate, which the framework runs before
     * onCreateView, so the click listeners see a value already fetched.
     */
    protected String cameraModelName;

    public static MySettingRowManualFragment newInstance(Options currentOptions) {
        MySettingRowManualFragment fragment = new MySettingRowManualFragment();
        Bundle args = new Bundle();
        args.putParcelable("options", currentOptions);
        fragment.setArguments(args);
        return fragment;
    }

    public MySettingRowManualFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraModelName = ThetaApplication.getInstance().getCameraModelName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.fragment_my_setting_manual, container, false);

        // The same Options instance is captured by all three dialog listeners and passed to
        // createWhiteBalanceRow, so row statuses reflect it only as of view creation.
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
        shutterSpeedRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeShutterSpeedDialog dialog = ChangeShutterSpeedDialog
                        .newInstance(currentOptions, cameraModelName);
                dialog.show(getFragmentManager(), null);
            }
        });

        isoRow = (SettingRow) mainView.findViewById(R.id.my_setting_row_iso);
        isoRow.setStatus(AppIsoSpeed.getFromValue(currentOptions.getIso()).toString(context));
        isoRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeIsoDialog dialog = ChangeIsoDialog.newInstance(currentOptions, cameraModelName);
                dialog.show(getFragmentManager(), null);
            }
        });

        createInitialRow(mainView);

        createWhiteBalanceRow(mainView, currentOptions);

        return mainView;
    }

}
