/*
 * Lets the user view and edit two interval-shooting options, the time between shots and the number
 * of shots, kept as shooting options in private shared preferences. onCreateView loads the saved
 * options, raises the interval above the shutter time under full manual exposure, shows both
 * values in status rows and opens one of two dialogs when a row is tapped. The dialogs read the
 * static preferences and shutter speed that onCreateView sets, so they rely on the view having
 * been created first. Each dialog saves its choice on OK, reports it to analytics and writes the
 * new value straight into the activity's status view.
 */
package com.galvitro.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.galvitro.R;
import com.galvitro.ThetaApplication;
import com.galvitro.ThetaServiceInterface;
import com.galvitro.camera.settingvalue.AppExposureProgram;
import com.galvitro.camera.settingvalue.AppJPEGFileFormat;
import com.galvitro.camera.settingvalue.AppShutterSpeed;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.http.entity.FileFormat;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.PrefSettingOptionsUtil;

public class IntervalCaptureSettingFragment extends Fragment {
    /**
     * Shared by the fragment and both static nested dialogs; it is assigned in onCreateView and
     * read by the dialogs, so it stays null until a view has been created.
     */
    private static SharedPreferences sharedPreferences;
    /**
     * Replaced from the application's service each time the view is created.
     */
    public static ThetaServiceInterface theta;
    /**
     * Shutter speed in seconds as loaded in onCreateView; the interval dialog reads this static
     * copy, not freshly loaded options, in one of its minimum-seconds checks.
     */
    private static Double currentShutterSpeed;

    private static String TAG = IntervalCaptureSettingFragment.class.getSimpleName();

    /**
     * Returns a fresh fragment on every call; no instance is cached.
     */
    public static IntervalCaptureSettingFragment getInstance() {
        return new IntervalCaptureSettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_interval_capture_setting, container, false);
        View timelapseIntervalSetting = mainView.findViewById(R.id.setting_row_timelapse_interval);
        View timelapseNumberSetting = mainView.findViewById(R.id.setting_row_timelapse_number);

        // Stored in a static field so the dialog fragments, which are static nested classes, can
        // reach the same preferences.
        sharedPreferences = getActivity().getSharedPreferences(
                "RICOH_THETA", Context.MODE_PRIVATE);
        ThetaApplication.getInstance();
        theta = ThetaApplication.getThetaService();
        // The model name is null when no camera info is known; it is passed along whenever options
        // are saved.
        String modelName = ThetaController.info == null ? null : ThetaController.info.getModel();
        //Load Options
        Options options = PrefSettingOptionsUtil.loadShootingOptions(sharedPreferences);


        Integer currentTimelapseInterval = options.getCaptureInterval();
        currentShutterSpeed = options.getShutterSpeed();

        //full manualの時の対応　撮影間隔の時間が秒数以下の場合、interval時間を変更する
        int shutterSpeedTime = (int) Math.ceil(currentShutterSpeed);
        if (options.getExposureProgram() == AppExposureProgram.FULL_MANUAL.getExposureProgram() && currentTimelapseInterval <= shutterSpeedTime) {
            currentTimelapseInterval = shutterSpeedTime + 1;
            Options updateCaptureIntervalOption = new Options().setCaptureInterval(currentTimelapseInterval);
            PrefSettingOptionsUtil.updateShootingOptions(sharedPreferences, updateCaptureIntervalOption, modelName);
        }

        timelapseIntervalSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntervalCaptureSettingFragment.TimelapseIntervalDialog timelapseIntervalDialog = new IntervalCaptureSettingFragment.TimelapseIntervalDialog();
                timelapseIntervalDialog.showAllowingStateLoss(getFragmentManager());
            }
        });
        FormattedTimeTextView timelapseIntervalStatus = (FormattedTimeTextView) mainView
                .findViewById(R.id.timelapse_interval_status);
        timelapseIntervalStatus.setValue(currentTimelapseInterval);
        Integer currentTimelapseNumber = options.getCaptureNumber();
        timelapseNumberSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntervalCaptureSettingFragment.TimelapseNumberDialog numberDialog = new IntervalCaptureSettingFragment.TimelapseNumberDialog();
                numberDialog.showAllowingStateLoss(getFragmentManager());
            }
        });

        TextView timelapseNumberStatus = (TextView) mainView.findViewById(R.id.timelapse_number_status);
        // A stored count of 0 or 1 both mean no fixed count and show the not-selected text; any
        // other count, such as 10, is shown followed by the unit string.
        if (currentTimelapseNumber == 1 || currentTimelapseNumber == 0) {
            timelapseNumberStatus.setText(getString(R.string.not_selected));
        } else {
            timelapseNumberStatus.setText(currentTimelapseNumber + getString(R.string.timelapse_number_unit));
        }

        return mainView;

    }


    /**
     * Edits the interval with a minutes picker and a seconds picker, keeping the seconds range
     * valid for the chosen minutes and the current exposure settings.
     */
    public static class TimelapseIntervalDialog extends ThetaDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String modelName = ThetaController.info == null ? null : ThetaController.info.getModel();
            //インターバルタイマー設定
            Options options = PrefSettingOptionsUtil.loadShootingOptions(sharedPreferences);
            Integer currentTimelapseInterval = options.getCaptureInterval();
            // An interval of 125 s splits into 2 minutes and 5 seconds.
            final int currentMinutes = currentTimelapseInterval / 60;
            final int currentseconds = currentTimelapseInterval % 60;

            LayoutInflater inflater = getActivity().getLayoutInflater();
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
            @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.dialog_timelapse_interval, null);

            final NumberPicker minutesPicker = (NumberPicker) view.findViewById(R.id.timelapse_interval_minutes_picker);

            final NumberPicker secondsPicker = (NumberPicker) view.findViewById(R.id.timelapse_interval_seconds_picker);

            // Minutes run from 0 to 60, or from 1 when the longest shutter speed is set, so no
            // zero-minute interval is offered in that case.
            minutesPicker.setMaxValue(60);
            //shutterSpeedがMAXの値の時は,1:00がminimumになる
            if (isShuterSpeedMAX(options)) {
                minutesPicker.setMinValue(1);
            } else {
                minutesPicker.setMinValue(0);
            }
            minutesPicker.setValue(currentMinutes);
            // The seconds range is set before the seconds value so that the stored seconds are
            // placed within the bounds for the current minutes.
            setValidSecondsRange(currentMinutes, secondsPicker);
            secondsPicker.setValue(currentseconds);

            minutesPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    setValidSecondsRange(newVal, secondsPicker);
                }
            });

            builder.setTitle(R.string.timelapse_interval);
            builder.setView(view);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    final int newMinutes = minutesPicker.getValue();
                    final int newSeconds = secondsPicker.getValue();
                    // 2 minutes and 5 seconds are saved as 125; only the capture interval is set
                    // on the options passed to the update.
                    final int newTimelapseInterval = newMinutes * 60 + newSeconds;
                    Options updateOptions = new Options();
                    updateOptions.setCaptureInterval(newTimelapseInterval);
                    PrefSettingOptionsUtil.updateShootingOptions(sharedPreferences, updateOptions, modelName);
                    GoogleAnalyticsTracking.track(getActivity().getApplicationContext(),
                            "uiAction",
                            "change_timelapse_interval",
                            GoogleAnalyticsTracking.makeIntervalTimeLabel(
                                    Integer.toString(newMinutes),
                                    Integer.toString(newSeconds)));

                    // The status view belongs to the fragment's layout, so it is found through the
                    // activity rather than the dialog's own inflated view.
                    FormattedTimeTextView timelapseIntervalStatus = (FormattedTimeTextView) getActivity()
                            .findViewById(R.id.timelapse_interval_status);
                    timelapseIntervalStatus.setValue(newTimelapseInterval);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // do nothing
                }
            });

            return builder.create();

        }

        /**
         * Sets the seconds bounds for a minute count: 60 minutes allows only 0 seconds, capping
         * the interval at 60:00; 0 minutes enforces a minimum from file format, model and shutter
         * speed; 1 minute starts at 1 second when the longest shutter is set, giving 61 s; any
         * other count allows 0 to 59.
         */
        private void setValidSecondsRange(int currentMinutes, NumberPicker secondsPicker) {

            Options currentOptions = PrefSettingOptionsUtil.loadShootingOptions(sharedPreferences);
            //インターバルタイマー設定
            if (currentMinutes == 60) {
                secondsPicker.setMaxValue(0);
                secondsPicker.setMinValue(0);
            } else if (currentMinutes == 0) {
                secondsPicker.setMaxValue(59);
                // A missing file format falls back to the default JPEG format before the size
                // check.
                FileFormat fileFormat = currentOptions.getFileFormat();
                if (fileFormat == null) {
                    fileFormat = AppJPEGFileFormat.getFileFormatById(AppJPEGFileFormat.DEFAULT.getId());
                }
                int minValue;

                // For the 5376x2688 JPEG format the minimum is 4 s on the model named below and 8
                // s on any other; every other format gets 5 s.
                if (AppJPEGFileFormat.get(fileFormat) == AppJPEGFileFormat.JPEGFORMAT_5376_2688) {
                    if (ThetaController.info != null && "RICOH THETA V".equals(ThetaController.info.getModel())) {
                        minValue = 4;
                        //full manual check
                        if (currentOptions.getExposureProgram() == AppExposureProgram.FULL_MANUAL.getExposureProgram() && minValue < (currentShutterSpeed + 1)) {
                            minValue++;
                        }
                    } else {
                        minValue = 8;
                    }
                } else {
                    minValue = 5;
                }

                //full manual check
                minValue = getMaxValueWithFullManual(currentOptions, minValue);
                secondsPicker.setMinValue(minValue);
            } else if (currentMinutes == 1) {
                secondsPicker.setMaxValue(59);
                //shutterSpeedがMAXの値の時は,1:00がminimumになる
                if (isShuterSpeedMAX(currentOptions)) {
                    secondsPicker.setMinValue(1);
                } else {
                    secondsPicker.setMinValue(0);
                }

            } else {
                secondsPicker.setMaxValue(59);
                secondsPicker.setMinValue(0);
            }
        }

        /**
         * Returns minValue unchanged unless the exposure program, or the default when unset, is
         * full manual; then returns the larger of minValue and the shutter time rounded down plus
         * one, using the default shutter speed when none is stored.
         */
        private int getMaxValueWithFullManual(Options options, int minValue) {
            Integer appExposureProgramValue = options.getExposureProgram();
            if (appExposureProgramValue == null) {
                appExposureProgramValue = AppExposureProgram.DEFAULT_EXPOSURE_PROGRAM.getExposureProgram();
            }

            Integer appExposureProgramId = AppExposureProgram.get(appExposureProgramValue).getId();
            if (appExposureProgramId == AppExposureProgram.FULL_MANUAL.getId()) {
                Double shutterSpeedValue = options.getShutterSpeed();
                if (shutterSpeedValue == null) {
                    shutterSpeedValue = AppShutterSpeed.DEFAULT_SHUTTER_SPEED.getValue();
                }
                //秒の最小値をshutterspeedよりも大きくする
                int shutterMinValue = (int) Math.floor(shutterSpeedValue) + 1;
                minValue = Math.max(minValue, shutterMinValue);
            }
            return minValue;

        }

        /**
         * True only when the exposure program resolves to full manual and the stored shutter
         * speed, or the default when unset, maps to SPEED_60; every other case returns false.
         */
        private boolean isShuterSpeedMAX(Options options) {
            boolean shutterSpeedMAXFlag = false;

            Integer appExposureProgramValue = options.getExposureProgram();
            if (appExposureProgramValue == null) {
                appExposureProgramValue = AppExposureProgram.DEFAULT_EXPOSURE_PROGRAM.getExposureProgram();
            }

            Integer appExposureProgramId = AppExposureProgram.get(appExposureProgramValue).getId();
            if (appExposureProgramId == AppExposureProgram.FULL_MANUAL.getId()) {
                Double shutterSpeedValue = options.getShutterSpeed();
                if (shutterSpeedValue == null) {
                    shutterSpeedValue = AppShutterSpeed.DEFAULT_SHUTTER_SPEED.getValue();
                }
                AppShutterSpeed shutterSpeed = AppShutterSpeed.get(shutterSpeedValue);
                if (shutterSpeed == AppShutterSpeed.SPEED_60) {
                    //MAX
                    shutterSpeedMAXFlag = true;
                }
            }
            return shutterSpeedMAXFlag;
        }
    }

    /**
     * Picks the number of shots from picker values 1 to 200, where value 1 stands for no fixed
     * count.
     */
    public static class TimelapseNumberDialog extends ThetaDialogFragment {
        private static final int UNLIMITED = 1;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            String modelName = ThetaController.info == null ? null : ThetaController.info.getModel();
            //インターバルタイマー設定
            Options options = PrefSettingOptionsUtil.loadShootingOptions(sharedPreferences);
            Integer currentTimelapseNumber = options.getCaptureNumber();

            //もし0の場合
            if (currentTimelapseNumber == 0) {
                currentTimelapseNumber = 1;
            }

            LayoutInflater inflater = getActivity().getLayoutInflater();
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
            @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.dialog_timelapse_number, null);

            final NumberPicker timelapseNumberPicker = (NumberPicker) view.findViewById(R.id.timelapse_number_picker);
            // Picker values run 1 to 200 and displayed index i shows i + 1, so value 1 shows the
            // not-selected label and any value v of 2 or more shows v itself; the maximum equals
            // the array length because the picker needs one label per value.
            final String[] displayedValues = new String[200];
            displayedValues[0] = getString(R.string.not_selected);
            for (int i = 1; i < displayedValues.length; i++) {
                displayedValues[i] = String.valueOf(i + 1);
            }
            timelapseNumberPicker.setMaxValue(displayedValues.length);
            timelapseNumberPicker.setMinValue(1);
            timelapseNumberPicker.setDisplayedValues(displayedValues);
            // The unit label is hidden while the not-selected entry is shown and made visible
            // again only when leaving it.
            timelapseNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    if (newVal == 1) {
                        view.findViewById(R.id.timelapse_number_unit).setVisibility(View.INVISIBLE);
                    } else if (oldVal == 1) {
                        view.findViewById(R.id.timelapse_number_unit).setVisibility(View.VISIBLE);
                    }
                }
            });
            // setValue does not fire the change listener, so the unit's visibility for a starting
            // value of 1 is set by hand below.
            timelapseNumberPicker.setValue(currentTimelapseNumber);
            if (currentTimelapseNumber == 1) {
                view.findViewById(R.id.timelapse_number_unit).setVisibility(View.INVISIBLE);
            }

            builder.setTitle(R.string.timelapse_number);
            builder.setView(view);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    int newTimelapseNumber = timelapseNumberPicker.getValue();
                    // Uses the activity captured when the dialog was built to reach the fragment's
                    // status row.
                    TextView timelapseNumberStatus = (TextView) activity.findViewById(R.id.timelapse_number_status);
                    Options updateOptions = new Options();
                    // Picker value 1 is saved as 0, the stored form of no fixed count that
                    // onCreateView and this dialog read back, so the analytics label is then 0.
                    if (newTimelapseNumber == 1) {
                        updateOptions.setCaptureNumber(0);
                        timelapseNumberStatus.setText(displayedValues[0]);
                    } else {
                        updateOptions.setCaptureNumber(newTimelapseNumber);
                        timelapseNumberStatus.setText(newTimelapseNumber + getString(R.string.timelapse_number_unit));
                    }
                    PrefSettingOptionsUtil.updateShootingOptions(sharedPreferences, updateOptions, modelName);
                    GoogleAnalyticsTracking.track(getActivity().getApplicationContext(),
                            "uiAction",
                            "change_timelapse_number",
                            updateOptions.getCaptureNumber().toString());
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // do nothing
                }
            });

            return builder.create();

        }
    }

}
