/*
 * Builds the bracket-shooting settings screen. newInstance packs the current Options and a camera
 * model name into the argument bundle, and onCreateView reads both back. It then writes each row's
 * current value as status text and makes a click on the row open a dialog. The shutter speed, ISO
 * and white balance rows open change dialogs built from the same Options object the view was
 * created from, and the first two also get the model name. The initial row instead runs a
 * ChangeSettingTask with bracket default options. Status text is set only once, when the view is
 * created.
 */
package com.galvitro.view.settingrow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvitro.R;
import com.galvitro.camera.settingvalue.AppColorTemperature;
import com.galvitro.camera.settingvalue.AppIsoSpeed;
import com.galvitro.camera.settingvalue.AppShutterSpeed;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.util.SettingOptionsUtil;

public class BracketPreviewSettingFragment extends MySettingRowBaseFragment {

    /**
     * Argument key for the model name. The Options key is the literal "options", which must match
     * between newInstance and onCreateView.
     */
    private static final String CAMERA_MODEL_NAME = "cameraModelName";

    /**
     * This is the supported way to create the fragment: onCreateView calls getArguments() without
     * a null check, so an instance made with the bare constructor fails there with a
     * NullPointerException.
     */
    public static BracketPreviewSettingFragment newInstance(Options currentOptions, String cameraModelName) {
        BracketPreviewSettingFragment fragment = new BracketPreviewSettingFragment();
        Bundle args = new Bundle();
        args.putParcelable("options", currentOptions);
        args.putString(CAMERA_MODEL_NAME, cameraModelName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor lets the framework recreate the fragment; the argument bundle
     * set in newInstance is what carries its state across recreation.
     */
    public BracketPreviewSettingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final String cameraModelName = getArguments().getString(CAMERA_MODEL_NAME);
        View mainView = inflater.inflate(R.layout.fragment_bracket_preview_setting, container,
                false);

        // Declared final so the anonymous click listeners below can capture it; every dialog
        // opened from this screen is handed this same instance.
        final Options currentOptions = getArguments().getParcelable("options");

        shutterSpeedRow = (SettingRow) mainView.findViewById(R.id.bracket_row_shutter_speed);
        shutterSpeedRow
                .setStatus(AppShutterSpeed.get(currentOptions.getShutterSpeed())
                        .toString(getActivity()));

        shutterSpeedRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeShutterSpeedDialog dialog = ChangeShutterSpeedDialog
                        .newInstance(currentOptions, cameraModelName);
                dialog.show(getFragmentManager(), null);
            }
        });

        isoRow = (SettingRow) mainView.findViewById(R.id.bracket_row_iso);
        isoRow.setStatus(AppIsoSpeed.getFromValue(currentOptions.getIso()).toString(getActivity()));

        isoRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeIsoDialog dialog = ChangeIsoDialog.newInstance(currentOptions, cameraModelName);
                dialog.show(getFragmentManager(), null);
            }
        });

        wbRow = (SettingRow) mainView.findViewById(R.id.bracket_row_wb);
        wbRow.setStatus(AppColorTemperature.getFromValue(currentOptions.getColorTemperature())
                .toString(getActivity()));
        wbRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the shutter speed and ISO dialogs, the color temperature dialog is built
                // without the camera model name.
                ChangeColorTemperatureDialog dialog = ChangeColorTemperatureDialog
                        .newInstance(currentOptions);
                dialog.show(getFragmentManager(), null);
            }
        });


        initialRow = (SettingRow) mainView.findViewById(R.id.bracket_row_initial);
        initialRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This row shows no status; a click sends the bracket defaults from
                // SettingOptionsUtil through a new ChangeSettingTask instead of opening a dialog.
                new ChangeSettingTask(getFragmentManager(), SettingOptionsUtil
                        .createBracketDefaultOptions(), getActivity()).execute();
            }
        });

        return mainView;
    }
}
