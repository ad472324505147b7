/*
 * Builds the ISO-priority variant of the settings rows. newInstance stores the Options, onCreate
 * reads the camera model name from the application singleton, and onCreateView shows the ISO and
 * exposure compensation values as row status. Each row opens a change dialog on click. The model
 * name is fetched in onCreate, ahead of any ISO click, because the ISO dialog takes it. The
 * initial and white balance rows are added by the inherited createInitialRow and
 * createWhiteBalanceRow, the latter given the same Options.
 */
package com.galvitro.view.settingrow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvitro.R;
import com.galvitro.ThetaApplication;
import com.galvitro.camera.settingvalue.AppExposureCompensation;
import com.galvitro.camera.settingvalue.AppIsoSpeed;
import com.galvitro.lib.http.entity.Options;

public class MySettingRowIsoFragment extends MySettingRowBaseFragment {

    /**
     * Read in onCreate rather than passed as an argument, so it holds the application's model name
     * as of fragment creation; only the ISO dialog uses it.
     */
    private String cameraModelName;

    public MySettingRowIsoFragment() {
    }

    /**
     * Callers pass no model name here, unlike the bracket screen; it comes from ThetaApplication
     * in onCreate.
     */
    public static MySettingRowIsoFragment newInstance(Options currentOptions) {
        MySettingRowIsoFragment fragment = new MySettingRowIsoFragment();
        Bundle args = new Bundle();
        args.putParcelable("options", currentOptions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraModelName = ThetaApplication.getInstance().getCameraModelName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_my_setting_iso, container, false);

        // Final so the listeners can capture it; every dialog in this fragment and the white
        // balance helper share this one Options instance.
        final Options currentOptions = getArguments().getParcelable("options");

        exposureModeRow = (SettingRow) mainView.findViewById(R.id.my_setting_row_exposure_mode);
        exposureModeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeExposureDialog dialog = ChangeExposureDialog.newInstance(currentOptions);
                dialog.show(getFragmentManager(), null);
            }
        });

        isoRow = (SettingRow) mainView.findViewById(R.id.my_setting_row_iso);
        // The raw ISO value from Options goes through AppIsoSpeed.getFromValue, and
        // toString(context) of the result becomes the row's text.
        isoRow.setStatus(AppIsoSpeed.getFromValue(currentOptions.getIso()).toString(context));
        isoRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeIsoDialog dialog = ChangeIsoDialog.newInstance(currentOptions, cameraModelName);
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

        createWhiteBalanceRow(mainView, currentOptions);

        return mainView;
    }

}
