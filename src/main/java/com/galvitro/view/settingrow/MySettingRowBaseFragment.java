/*
 * Provides the shared base for the my-setting screen fragments. It binds the white balance and
 * reset rows, opens dialogs that let the user pick a camera option, and pushes the edited Options
 * to the camera in a background task. Most dialogs receive the current Options through their
 * arguments, write the user's choice into them, run SettingOptionsUtil.adjustSetOptions with the
 * camera model, and start ChangeSettingTask. That task shows a progress dialog, calls
 * ThetaController.setOptions off the main thread, and on success hands the options to the hosting
 * activity through OnChangeCameraStatusListener. Toasts, camera info and the listener sit in
 * static fields so the static nested task and dialogs can reach them, which requires onCreate and
 * onAttach to have run first.
 */
package com.galvitro.view.settingrow;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.galvitro.MySettingActivity;
import com.galvitro.R;
import com.galvitro.camera.settingvalue.AppColorTemperature;
import com.galvitro.camera.settingvalue.AppExposureCompensation;
import com.galvitro.camera.settingvalue.AppExposureProgram;
import com.galvitro.camera.settingvalue.AppFilterOption;
import com.galvitro.camera.settingvalue.AppIsoSpeed;
import com.galvitro.camera.settingvalue.AppJPEGFileFormat;
import com.galvitro.camera.settingvalue.AppShutterSpeed;
import com.galvitro.camera.settingvalue.AppWhiteBalance;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.eventlistener.OnChangeCameraStatusListener;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.FileFormat;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.util.SettingOptionsUtil;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.ThetaDialogFragment;

import java.util.List;

/**
 * Base fragment for the my setting rows
 */
abstract class MySettingRowBaseFragment extends Fragment {

    protected static final String ARG_OPTIONS = "options";
    protected static final String CURRENT_OPTIONS = "current_options";
    protected static final String DIALOG_TAG_SIMPLE_PROGRESS = "SimpleProgressDialog";
    /**
     * Static so the static ChangeSettingTask can show them; every onCreate rebuilds all three with
     * the newest fragment's context, so they belong to whichever fragment was created last.
     */
    protected static Toast failedToConnectToast;
    protected static Toast deviceBusyToast;
    protected static Toast canNotChangeMySetting;
    /**
     * Copied from ThetaController.info in onCreate; the dialogs read its model when adjusting
     * options, so they depend on some fragment having been created before they run.
     */
    protected static InfoResponseBody info;
    /**
     * Receives successful option changes from ChangeSettingTask, which calls it without a null
     * check; each attach overwrites it with the current host.
     */
    protected static OnChangeCameraStatusListener changeStatusListener;
    /**
     * The hosting activity captured in onCreate, used to build the toasts and to turn setting
     * values into display text.
     */
    protected Context context;

    /**
     * Rows of the setting screen; only wbRow, wbSwitchRow and initialRow are assigned in this
     * class.
     */
    protected SettingRow exposureModeRow;
    protected SettingRow shutterSpeedRow;
    protected SettingRow isoRow;
    protected SettingRow evRow;
    protected SettingRow filterRow;
    protected SettingRow wbRow;
    protected SettingRow wbSwitchRow;
    protected SettingRow initialRow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before makeToast, which builds its toasts from this context.
        context = getActivity();
        info = ThetaController.info;
        makeToast();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Rejects a host that cannot receive option changes here, at attach time, instead of
        // failing later when a change succeeds.
        if (!(context instanceof OnChangeCameraStatusListener)) {
            throw new ClassCastException("activity does not implement the OnChangeCameraStatusListener.");
        } else {
            changeStatusListener = (OnChangeCameraStatusListener) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Older platforms only call onAttach(Activity)
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Unlike onAttach(Context), this cast is unchecked, so a host without the interface
            // fails here with the ClassCastException raised by the cast itself.
            changeStatusListener = (OnChangeCameraStatusListener) activity;
        }
    }

    /**
     * Initialize initialRow and Register to Listener
     *
     * @param mainView main View
     */
    protected void createInitialRow(View mainView) {
        // The main view must contain this id as a SettingRow; a missing view leaves initialRow
        // null and the next call throws.
        initialRow = (SettingRow) mainView.findViewById(R.id.my_setting_row_initial);
        initialRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset setting
                new ChangeSettingTask(
                        getFragmentManager(), SettingOptionsUtil.createDefaultOptions(),
                        getActivity()).execute();
            }
        });
    }

    /**
     * create toast
     */
    private void makeToast() {
        // Each toast is built once per onCreate and reused, so repeated failures show the same
        // Toast object.
        failedToConnectToast = Toast.makeText(context, getString(R.string.text_failed_to_connect), Toast.LENGTH_LONG);
        deviceBusyToast = Toast.makeText(context, R.string.text_common_fail_by_device_busy, Toast.LENGTH_LONG);
        canNotChangeMySetting = Toast.makeText(context, getString(R.string.text_my_setting_can_not_be_changed), Toast.LENGTH_LONG);
    }

    /**
     * settings for showing and changing white balance
     *
     * @param mainView       main view
     * @param currentOptions current options
     * @return main view
     */
    protected View createWhiteBalanceRow(View mainView, final Options currentOptions) {
        wbRow = (SettingRow) mainView.findViewById(R.id.my_setting_row_wb);
        wbSwitchRow = (SettingRow) mainView.findViewById(R.id.my_setting_row_wb_switch);

        wbSwitchRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked state at click time picks the mode: checked sends AUTO, unchecked
                // sends the color temperature mode; the stored color temperature travels along
                // unchanged.
                if (wbSwitchRow.isChecked()) {
                    currentOptions.setWhiteBalance(AppWhiteBalance.AUTO.getValue());
                } else {
                    currentOptions.setWhiteBalance(AppWhiteBalance.COLOR_TEMPERATURE.getValue());
                }
                // currentOptions is mutated before sending, so the new mode stays in this object
                // even when the task fails.
                new ChangeSettingTask(getFragmentManager(),
                        SettingOptionsUtil.adjustSetOptions(currentOptions, info.getModel()),
                        getActivity()).execute();
            }
        });
        // Requires a non-null white balance; any value other than the color temperature one, for
        // example AUTO, selects the preset branch.
        String currentWb = currentOptions.getWhiteBalance();
        setWhiteBalanceRow(currentWb.equals(AppWhiteBalance.COLOR_TEMPERATURE.getValue()),
                currentOptions);
        return mainView;
    }

    /**
     * Keeps the switch, wbRow's status text and wbRow's click target consistent with one mode:
     * color temperature mode shows the temperature label and opens ChangeColorTemperatureDialog,
     * any other value shows the preset name and opens ChangeWhiteBalanceDialog.
     */
    private void setWhiteBalanceRow(boolean useColorTemperature, final Options currentOptions) {
        // change wbSwitchRow
        wbSwitchRow.setChecked(useColorTemperature);
        // change wbRow
        if (useColorTemperature) {
            // In color temperature mode the temperature must be non-null for intValue;
            // getFromValue maps the number to the enum whose text becomes the status.
            wbRow.setStatus(
                    AppColorTemperature
                            .getFromValue(currentOptions.getColorTemperature().intValue())
                            .toString(context));
            wbRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click builds a fresh dialog around the same currentOptions object
                    // captured by this method.
                    ChangeColorTemperatureDialog dialog =
                            ChangeColorTemperatureDialog.newInstance(currentOptions);
                    dialog.show(getFragmentManager(), null);
                }
            });
        } else {
            wbRow.setStatus(
                    AppWhiteBalance
                            .getFromValue(currentOptions.getWhiteBalance())
                            .toString(context));
            wbRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChangeWhiteBalanceDialog dialog =
                            ChangeWhiteBalanceDialog.newInstance(currentOptions);
                    dialog.show(getFragmentManager(), null);
                }
            });
        }
    }

    /**
     * Pushes one Options object to the camera on a worker thread and reports the outcome on the
     * main thread. Being static, it reaches the fragment only through the static toasts and
     * listener plus the context passed in; each instance can execute only once, as AsyncTask
     * allows.
     */
    protected static class ChangeSettingTask extends AsyncTask<Void, Void, ThetaCommandResult> {
        /**
         * Assigned only on the 1002/1007 path of doInBackground and read only for
         * FAIL_DEVICE_BUSY, which that path alone returns.
         */
        private String captureMode;
        private FragmentManager fragmentManager;
        private SimpleProgressDialogFragment dialog;
        private Options changeOptions;
        /**
         * Used to get the controller and, when it is a MySettingActivity, as the activity that a
         * busy camera may close.
         */
        private Context context;

        public ChangeSettingTask(FragmentManager fragmentManager, Options changeOptions,
                                 Context context) {
            this.fragmentManager = fragmentManager;
            this.changeOptions = changeOptions;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, so the progress dialog is on
            // screen while setOptions blocks.
            dialog = new SimpleProgressDialogFragment();
            // Uses the same tag string as DIALOG_TAG_SIMPLE_PROGRESS.
            dialog.show(fragmentManager, "SimpleProgressDialog");
        }

        @Override
        protected ThetaCommandResult doInBackground(Void... params) {
            ThetaCommandResult result;
            try {
                ThetaController theta = ThetaController.getInstance(context);
                // When the controller reports UNCONNECTED the camera is not contacted, yet the
                // result is still SUCCESS, so the listener receives the options as if they had
                // been applied.
                if (ThetaController.getConnectionStatus() != ConnectOscApiStatus.UNCONNECTED) {
                    theta.setOptions(changeOptions);
                }
                result = ThetaCommandResult.SUCCESS;
            } catch (ThetaException e) {
                // Statuses 1002 and 1007 are the only ones treated as a busy camera; the capture
                // mode is then queried so onPostExecute can choose between a toast and leaving the
                // screen. Any other status counts as a disconnect.
                if (e.getStatus() == 1002 || 1007 == e.getStatus()) {
                    try {
                        ThetaController theta = ThetaController.getInstance(context);
                        // If this follow-up query fails in either way, the busy result is replaced
                        // by FAIL_CAMERA_DISCONNECTED.
                        captureMode = theta.getOptions(new OptionNames().captureMode()).getCaptureMode();
                    } catch (ThetaIOException e1) {
                        return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                    } catch (ThetaException e1) {
                        return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                    }
                    result = ThetaCommandResult.FAIL_DEVICE_BUSY;
                } else {
                    result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                }
            } catch (ThetaIOException e) {
                // I/O failures from setOptions map straight to disconnected without a second
                // query.
                result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ThetaCommandResult result) {
            // getDialog is null when the progress fragment has no live dialog;
            // dismissAllowingStateLoss avoids an exception if the activity saved its state while
            // the task ran.
            if (dialog != null && dialog.getDialog() != null) {
                dialog.dismissAllowingStateLoss();
            }
            switch (result) {
                case SUCCESS:
                    // Only success reaches the host; on failure the host is not told, even though
                    // the calling dialog already changed its Options object.
                    changeStatusListener.onChangeOptions(changeOptions);
                    break;
                case FAIL_DEVICE_BUSY:
                    // In image mode the busy camera is reported and the screen stays; in any other
                    // capture mode the setting is declared unchangeable and the MySettingActivity
                    // closes. With another context type nothing is shown for this case.
                    if (captureMode.equals("image")) {
                        deviceBusyToast.show();
                    } else {
                        if (context instanceof MySettingActivity) {
                            MySettingActivity activity = (MySettingActivity) context;
                            canNotChangeMySetting.show();
                            activity.finish();
                        }
                    }
                    break;
                default:
                    // Covers FAIL_CAMERA_DISCONNECTED and any other result value.
                    failedToConnectToast.show();
                    break;
            }
        }

    }

    /**
     * Single-choice list of JPEG file formats that applies the tapped entry at once; it has no OK
     * or cancel button.
     */
    public static class ChangeFileFormatDialog extends ThetaDialogFragment {
        public static ChangeFileFormatDialog newInstance(Options currentOptions) {
            ChangeFileFormatDialog fragment = new ChangeFileFormatDialog();
            Bundle args = new Bundle();
            // Options travel as a Parcelable argument so the dialog can be rebuilt from its
            // arguments after recreation.
            args.putParcelable(CURRENT_OPTIONS, currentOptions);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Labels are stored by ordinal, so list position i shows values()[i]; for example the
            // third constant's label sits at index 2.
            String[] text = new String[AppJPEGFileFormat.values().length];
            for (AppJPEGFileFormat value : AppJPEGFileFormat.values()) {
                text[value.ordinal()] = value.toString(getActivity());
            }

            final Options currentOptions = getArguments().getParcelable(CURRENT_OPTIONS);
            // The current format's ordinal preselects its row.
            int cursor = AppJPEGFileFormat.get(currentOptions.getFileFormat()).ordinal();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.image_size));
            builder.setSingleChoiceItems(text, cursor, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The tapped position becomes a FileFormat by id, which relies on those ids
                    // matching the ordinal positions used for the labels.
                    FileFormat changeFileFormat = AppJPEGFileFormat.getFileFormatById(which);
                    currentOptions.setFileFormat(changeFileFormat);
                    new ChangeSettingTask(getFragmentManager(),
                            SettingOptionsUtil.adjustSetOptions(currentOptions, info.getModel()),
                            getActivity()).execute();
                    // Closed right after the task starts; the task's own progress dialog takes
                    // over.
                    dismissAllowingStateLoss();
                }
            });

            AlertDialog dialog = builder.create();
            return dialog;
        }
    }

    /**
     * Scroll picker over every AppColorTemperature entry; the choice is sent only when OK is
     * pressed.
     */
    protected static class ChangeColorTemperatureDialog extends ThetaDialogFragment {
        public static ChangeColorTemperatureDialog newInstance(Options currentOptions) {
            ChangeColorTemperatureDialog fragment = new ChangeColorTemperatureDialog();
            Bundle args = new Bundle();
            args.putParcelable(CURRENT_OPTIONS, currentOptions);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            String[] text = new String[AppColorTemperature.values().length];
            for (AppColorTemperature value : AppColorTemperature.values()) {
                text[value.ordinal()] = value.toString(getActivity());
            }

            final Options currentOptions = getArguments().getParcelable(CURRENT_OPTIONS);
            // Preselects the entry whose value matches the stored temperature.
            int cursor = AppColorTemperature.getFromValue(currentOptions.getColorTemperature()).ordinal();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflated without a parent because AlertDialog.Builder.setView attaches it to the
            // dialog later.
            View optionsPicker = inflater.inflate(
                    R.layout.dialog_options_setting_picker,
                    null);
            final NumberPicker optionsPicker_internal = (NumberPicker) optionsPicker.findViewById(R.id.options_picker);
            optionsPicker_internal.setMinValue(0);
            // Picker values run from 0 to length minus 1, one per label, so a picker value doubles
            // as an index into values(); with five labels the range is 0 to 4.
            optionsPicker_internal.setMaxValue(text.length - 1);
            optionsPicker_internal.setDisplayedValues(text);
            optionsPicker_internal.setValue(cursor);
            // Without wrapping, scrolling stops at the first and last entries instead of cycling.
            optionsPicker_internal.setWrapSelectorWheel(false);

            builder.setTitle(getString(R.string.capture_white_balance_title));

            builder.setView(optionsPicker);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppColorTemperature[] values = AppColorTemperature.values();
                            int changeColor = values[optionsPicker_internal.getValue()].getValue();
                            // The white balance mode is forced to color temperature as well, so
                            // the chosen temperature is sent with the mode that uses it even if a
                            // preset was active.
                            currentOptions.setWhiteBalance(AppWhiteBalance.COLOR_TEMPERATURE.getValue());
                            currentOptions.setColorTemperature(changeColor);
                            new ChangeSettingTask(getFragmentManager(),
                                    SettingOptionsUtil.adjustSetOptions(currentOptions, info.getModel()),
                                    getActivity()).execute();
                            dismissAllowingStateLoss();
                        }
                    });

            // Cancel's handler is empty; the AlertDialog closes on its own and nothing is sent.
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            AlertDialog dialog = builder.create();
            return dialog;
        }
    }

    /**
     * Scroll picker over the white balance presets; like the other pickers it sends only on OK.
     */
    protected static class ChangeWhiteBalanceDialog extends ThetaDialogFragment {
        public static ChangeWhiteBalanceDialog newInstance(Options currentOptions) {
            ChangeWhiteBalanceDialog fragment = new ChangeWhiteBalanceDialog();
            Bundle args = new Bundle();
            args.putParcelable(CURRENT_OPTIONS, currentOptions);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The OK handler indexes AppWhiteBalance.values() with the picker value, so this label
            // list must follow the enum's order and length.
            String[] text = AppWhiteBalance.getNameStringList(getActivity());

            final Options currentOptions = getArguments().getParcelable(CURRENT_OPTIONS);
            // The preset's ordinal is the picker's start value.
            int cursor = AppWhiteBalance.getFromValue(currentOptions.getWhiteBalance()).ordinal();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View optionsPicker = inflater.inflate(
                    R.layout.dialog_options_setting_picker,
                    null);
            final NumberPicker optionsPicker_internal = (NumberPicker) optionsPicker.findViewById(R.id.options_picker);
            optionsPicker_internal.setMinValue(0);
            optionsPicker_internal.setMaxValue(text.length - 1);
            optionsPicker_internal.setDisplayedValues(text);
            optionsPicker_internal.setValue(cursor);
            optionsPicker_internal.setWrapSelectorWheel(false);

            builder.setTitle(getString(R.string.capture_white_balance_title));

            builder.setView(optionsPicker);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppWhiteBalance[] values = AppWhiteBalance.values();
                            // Maps the picker position back to the preset's string value for the
                            // camera.
                            String changeWb = values[optionsPicker_internal.getValue()].getValue();
                            currentOptions.setWhiteBalance(changeWb);
                            new ChangeSettingTask(getFragmentManager(),
                                    SettingOptionsUtil.adjustSetOptions(currentOptions, info.getModel()),
                                    getActivity()).execute();
                            dismissAllowingStateLoss();
                        }
                    });

            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            AlertDialog dialog = builder.create();
            return dialog;
        }
    }

    /**
     * Same immediate single-choice pattern as the file format dialog, but here the tapped position
     * indexes values() directly instead of going through an id lookup.
     */
    public static class ChangeFilterDialog extends ThetaDialogFragment {
        public static ChangeFilterDialog newInstance(Options currentOptions) {
            ChangeFilterDialog fragment = new ChangeFilterDialog();
            Bundle args = new Bundle();
            args.putParcelable(CURRENT_OPTIONS, currentOptions);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            String[] text = new String[AppFilterOption.values().length];
            for (AppFilterOption value : AppFilterOption.values()) {
                text[value.ordinal()] = value.toString(getActivity());
            }

            final Options currentOptions = getArguments().getParcelable(CURRENT_OPTIONS);
            // Preselects the row whose value matches the stored filter.
            int cursor = AppFilterOption.getFromValue(currentOptions.getFilter()).ordinal();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.label_my_setting_option));
            builder.setSingleChoiceItems(text, cursor, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppFilterOption[] values = AppFilterOption.values();
                    // Position and ordinal coincide because the labels were filled by ordinal.
                    String changeFilter = values[which].getValue();
                    currentOptions.setFilter(changeFilter);
                    new ChangeSettingTask(getFragmentManager(),
                            SettingOptionsUtil.adjustSetOptions(currentOptions, info.getModel()),
                            getActivity()).execute();
                    dismissAllowingStateLoss();
                }
            });

            AlertDialog dialog = builder.create();
            return dialog;
        }
    }

    /**
     * Scroll picker over every exposure compensation step, sent on OK.
     */
    public static class ChangeExposureCompensationDialog extends ThetaDialogFragment {
        public static ChangeExposureCompensationDialog newInstance(Options currentOptions) {
            ChangeExposureCompensationDialog fragment = new ChangeExposureCompensationDialog();
            Bundle args = new Bundle();
            args.putParcelable(CURRENT_OPTIONS, currentOptions);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            String[] text = new String[AppExposureCompensation.values().length];
            for (AppExposureCompensation value : AppExposureCompensation.values()) {
                text[value.ordinal()] = value.toString(getActivity());
            }

            final Options currentOptions = getArguments().getParcelable(CURRENT_OPTIONS);
            // get maps the stored compensation back to its constant; its ordinal is the picker's
            // start value.
            int cursor = AppExposureCompensation.get(currentOptions.getExposureCompensation()).ordinal();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View optionsPicker = inflater.inflate(
                    R.layout.dialog_options_setting_picker,
                    null);
            final NumberPicker optionsPicker_internal = (NumberPicker) optionsPicker.findViewById(R.id.options_picker);
            optionsPicker_internal.setMinValue(0);
            optionsPicker_internal.setMaxValue(text.length - 1);
            optionsPicker_internal.setDisplayedValues(text);
            optionsPicker_internal.setValue(cursor);
            optionsPicker_internal.setWrapSelectorWheel(false);

            builder.setTitle(getString(R.string.capture_exposure_compensation_title));

            builder.setView(optionsPicker);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppExposureCompensation[] values = AppExposureCompensation.values();
                            // The picker position indexes values(), and getValue yields the
                            // compensation as a double for the camera.
                            double changeEv = values[optionsPicker_internal.getValue()].getValue();
                            currentOptions.setExposureCompensation(changeEv);
                            new ChangeSettingTask(getFragmentManager(),
                                    SettingOptionsUtil.adjustSetOptions(currentOptions, info.getModel()),
                                    getActivity()).execute();
                            dismissAllowingStateLoss();
                        }
                    });

            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            AlertDialog dialog = builder.create();
            return dialog;
        }
    }

    /**
     * Unlike the dialogs above, the choices are limited to the ISO speeds AppIsoSpeed enables for
     * the given camera model, so positions index that filtered list, not the enum.
     */
    public static class ChangeIsoDialog extends ThetaDialogFragment {
        /**
         * Argument key for the model string passed to newInstance.
         */
        private static final String CAMERA_MODEL = "camera_model";

        public static ChangeIsoDialog newInstance(Options currentOptions, String cameraModel) {
            ChangeIsoDialog fragment = new ChangeIsoDialog();
            Bundle args = new Bundle();
            args.putParcelable(CURRENT_OPTIONS, currentOptions);
            args.putString(CAMERA_MODEL, cameraModel);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Kept final so the OK handler reads speeds from the same filtered list the labels
            // came from.
            final List<AppIsoSpeed> temp = AppIsoSpeed.getEnabledList(getArguments().getString(CAMERA_MODEL));
            int count = 0;
            String[] text = new String[temp.size()];
            for (AppIsoSpeed value : temp) {
                text[count++] = value.toString(getActivity());
            }

            final Options currentOptions = getArguments().getParcelable(CURRENT_OPTIONS);
            // Position within the filtered list: if, for example, the model's list begins at the
            // enum's second constant, that constant is at position 0 here.
            int cursor = temp.indexOf(AppIsoSpeed.getFromValue(currentOptions.getIso()));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View optionsPicker = inflater.inflate(
                    R.layout.dialog_options_setting_picker,
                    null);
            final NumberPicker optionsPicker_internal = (NumberPicker) optionsPicker.findViewById(R.id.options_picker);
            optionsPicker_internal.setMinValue(0);
            optionsPicker_internal.setMaxValue(text.length - 1);
            optionsPicker_internal.setDisplayedValues(text);
            optionsPicker_internal.setValue(cursor);
            optionsPicker_internal.setWrapSelectorWheel(false);

            builder.setTitle(getString(R.string.capture_iso_title));

            builder.setView(optionsPicker);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads the speed from the filtered list at the picker position,
                            // matching how the labels were built.
                            int changeIso = temp.get(optionsPicker_internal.getValue()).getIsoSpeed();
                            currentOptions.setIso(changeIso);
                            new ChangeSettingTask(getFragmentManager(),
                                    SettingOptionsUtil.adjustSetOptions(currentOptions, info.getModel()),
                                    getActivity()).execute();
                            dismissAllowingStateLoss();
                        }
                    });

            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            AlertDialog dialog = builder.create();
            return dialog;
        }
    }

    /**
     * Shutter speed choices depend on both the current exposure program and the camera model.
     */
    public static class ChangeShutterSpeedDialog extends ThetaDialogFragment {
        private static final String CAMERA_MODEL = "camera_model";
        /**
         * Redeclares the outer key with the same string, so arguments written with either constant
         * are interchangeable.
         */
        private static final String CURRENT_OPTIONS = "current_options";

        public static ChangeShutterSpeedDialog newInstance(Options currentOptions, String cameraModel) {
            ChangeShutterSpeedDialog fragment = new ChangeShutterSpeedDialog();
            Bundle args = new Bundle();
            args.putParcelable(CURRENT_OPTIONS, currentOptions);
            args.putString(CAMERA_MODEL, cameraModel);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Options are read before building the list because the enabled speeds come from its
            // exposure program.
            final Options currentOptions = getArguments().getParcelable(CURRENT_OPTIONS);

            final List<AppShutterSpeed> temp = AppShutterSpeed.getEnabledList(
                    AppExposureProgram.get(currentOptions.getExposureProgram()),
                    getArguments().getString(CAMERA_MODEL));

            int count = 0;
            String[] text = new String[temp.size()];
            for (AppShutterSpeed value : temp) {
                text[count++] = value.toString(getActivity());
            }

            // get maps the stored speed to its constant, and indexOf finds it within the filtered
            // list rather than the whole enum.
            int cursor = temp.indexOf(AppShutterSpeed.get(currentOptions.getShutterSpeed()));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View optionsPicker = inflater.inflate(
                    R.layout.dialog_options_setting_picker,
                    null);
            final NumberPicker optionsPicker_internal = (NumberPicker) optionsPicker.findViewById(R.id.options_picker);
            optionsPicker_internal.setMinValue(0);
            optionsPicker_internal.setMaxValue(text.length - 1);
            optionsPicker_internal.setDisplayedValues(text);
            optionsPicker_internal.setValue(cursor);
            optionsPicker_internal.setWrapSelectorWheel(false);

            builder.setTitle(getString(R.string.capturing_timelapse_view_shutter_speed_label));

            builder.setView(optionsPicker);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Indexes the same filtered list used for the labels, so position and
                            // speed stay aligned.
                            double changeShutterSpeed = temp.get(optionsPicker_internal.getValue()).getValue();
                            currentOptions.setShutterSpeed(changeShutterSpeed);
                            new ChangeSettingTask(getFragmentManager(),
                                    SettingOptionsUtil.adjustSetOptions(currentOptions, info.getModel()),
                                    getActivity()).execute();
                            dismissAllowingStateLoss();
                        }
                    });

            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            AlertDialog dialog = builder.create();
            return dialog;
        }
    }

    /**
     * Changing the exposure program is not a single field write: each program has its own
     * SettingOptionsUtil builder that derives a complete option set from currentOptions, and these
     * results are sent without adjustSetOptions.
     */
    protected static class ChangeExposureDialog extends ThetaDialogFragment {
        public static ChangeExposureDialog newInstance(Options currentOptions) {
            ChangeExposureDialog fragment = new ChangeExposureDialog();
            Bundle args = new Bundle();
            args.putParcelable(CURRENT_OPTIONS, currentOptions);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            String[] text = new String[AppExposureProgram.values().length];
            for (AppExposureProgram value : AppExposureProgram.values()) {
                text[value.ordinal()] = value.toString(getActivity());
            }

            final Options currentOptions = getArguments().getParcelable(CURRENT_OPTIONS);
            // The current program's ordinal preselects its row in the list.
            int cursor = AppExposureProgram.get(currentOptions.getExposureProgram()).ordinal();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.capturing_timelapse_view_capture_mode_label));
            builder.setSingleChoiceItems(text, cursor, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The tapped position is compared with each program's id, so a position
                    // matching none of the four ids sends nothing but still closes the dialog.
                    if (which == AppExposureProgram.AUTO.getId()) {
                        new ChangeSettingTask(getFragmentManager(),
                                SettingOptionsUtil.createMySettingOptionsWithAuto(currentOptions),
                                getActivity()).execute();
                    } else if (which == AppExposureProgram.PRIORITY_SHUTTER.getId()) {
                        new ChangeSettingTask(getFragmentManager(),
                                SettingOptionsUtil.createMySettingOptionsWithShutterSpeed(currentOptions),
                                getActivity()).execute();
                    } else if (which == AppExposureProgram.PRIORITY_ISO.getId()) {
                        new ChangeSettingTask(getFragmentManager(),
                                SettingOptionsUtil.createMySettingOptionsWithIso(currentOptions),
                                getActivity()).execute();
                    } else if (which == AppExposureProgram.FULL_MANUAL.getId()) {
                        new ChangeSettingTask(getFragmentManager(),
                                SettingOptionsUtil.createMySettingOptionsWithManual(currentOptions),
                                getActivity()).execute();
                    }
                    dismissAllowingStateLoss();
                }
            });

            AlertDialog dialog = builder.create();
            return dialog;
        }
    }
}
