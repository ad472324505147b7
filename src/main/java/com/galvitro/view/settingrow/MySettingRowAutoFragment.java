/*
 * Builds the auto-exposure variant of the settings rows from the Options passed to newInstance.
 * The exposure mode, exposure compensation and filter rows each open their own change dialog on
 * click, and the last two also show their current value as status text. No camera model name is
 * read, since none of these dialogs takes one, and no white balance row is built here. The initial
 * row comes from the inherited createInitialRow.
 */
package com.galvitro.view.settingrow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvitro.R;
import com.galvitro.camera.settingvalue.AppExposureCompensation;
import com.galvitro.camera.settingvalue.AppFilterOption;
import com.galvitro.lib.http.entity.Options;

public class MySettingRowAutoFragment extends MySettingRowBaseFragment {

    /**
     * Stores the Options under the "options" key that onCreateView reads back; creating the
     * fragment any other way leaves getArguments() null there.
     */
    public static MySettingRowAutoFragment newInstance(Options currentOptions) {
        MySettingRowAutoFragment fragment = new MySettingRowAutoFragment();
        Bundle args = new Bundle();
        args.putParcelable("options", currentOptions);
        fragment.setArguments(args);
        return fragment;
    }

    public MySettingRowAutoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_my_setting_auto, container, false);

        final Options currentOptions = getArguments().getParcelable("options");

        // In this fragment the exposure mode row gets a click handler but no status text.
        exposureModeRow = (SettingRow) mainView.findViewById(R.id.my_setting_row_exposure_mode);
        exposureModeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeExposureDialog dialog = ChangeExposureDialog.newInstance(currentOptions);
                dialog.show(getFragmentManager(), null);
            }
        });

        evRow = (SettingRow) mainView.findViewById(R.id.my_setting_row_ev);
        // Status text is built with the inherited context field, where the bracket screen uses
        // getActivity().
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

        filterRow = (SettingRow) mainView.findViewById(R.id.my_setting_row_filter);
        filterRow.setStatus(AppFilterOption.getFromValue(currentOptions.getFilter())
                .toString(context));
        filterRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeFilterDialog dialog = ChangeFilterDialog.newInstance(currentOptions);
                dialog.show(getFragmentManager(), null);
            }
        });

        createInitialRow(mainView);

        return mainView;
    }
}
