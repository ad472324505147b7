/*
 * Builds new Options objects for the camera's setOptions request, one exposure program per result.
 * Each method copies from a source Options only the fields that program uses, and replaces
 * unsupported or unset values with enum defaults. adjustSetOptions picks the branch from the
 * source's exposure program, while the create methods force a program. The variants that take a
 * model check shutter speed and ISO against that model, and the MySetting variants only replace
 * null or zero values. adjustOtherSettingOptions carries settings that do not depend on the
 * exposure program, and two factories give the default and bracket starting sets.
 */
package com.galvitro.util;

import com.galvitro.ThetaApplicationException;
import com.galvitro.camera.settingvalue.AppColorTemperature;
import com.galvitro.camera.settingvalue.AppExposureCompensation;
import com.galvitro.camera.settingvalue.AppExposureProgram;
import com.galvitro.camera.settingvalue.AppFilterOption;
import com.galvitro.camera.settingvalue.AppIsoSpeed;
import com.galvitro.camera.settingvalue.AppJPEGFileFormat;
import com.galvitro.camera.settingvalue.AppShutterSpeed;
import com.galvitro.camera.settingvalue.AppWhiteBalance;
import com.galvitro.entity.CameraFirmVersion;
import com.galvitro.lib.http.entity.Options;

public class SettingOptionsUtil {

    /**
     * Create adjusted Options for setOptions API
     *
     * @param baseOptions base options
     * @return adjusted Options
     */
    public static Options adjustSetOptions(Options baseOptions, String model) {
        // The result is a new object rather than the input edited, so any field the chosen program
        // does not set stays unset in the result.
        Options options = new Options();
        options.setExposureProgram(baseOptions.getExposureProgram());

        AppShutterSpeed shutterSpeed = AppShutterSpeed.get(baseOptions.getShutterSpeed());
        AppIsoSpeed iso = AppIsoSpeed.getFromValue(baseOptions.getIso());

        // The branch is chosen from the exposure program just copied, and each branch fills a
        // different subset of fields.
        switch (AppExposureProgram.get(options.getExposureProgram())) {
            case AUTO:
                options.setExposureCompensation(baseOptions.getExposureCompensation());
                AppFilterOption filterOption = AppFilterOption.getFromValue(
                        baseOptions.getFilter());
                try {
                    // An HDR filter is kept only when the firmware check allows it; other filter
                    // values are copied without a check.
                    if (filterOption == AppFilterOption.FILTER_HDR) {
                        if (new CameraFirmVersion().canSetFilterOptionHDR()) {
                            options.setFilter(baseOptions.getFilter());
                        } else {
                            options.setFilter(AppFilterOption.DEFAULT_FILTER_OPTION.getValue());
                        }
                    } else {
                        options.setFilter(baseOptions.getFilter());
                    }
                } catch (ThetaApplicationException e) {
                    options.setFilter(AppFilterOption.DEFAULT_FILTER_OPTION.getValue());
                }
                // Auto mode always sets auto white balance, whatever the source held, but still
                // copies the colour temperature.
                options.setWhiteBalance(AppWhiteBalance.AUTO.getValue());
                options.setColorTemperature(baseOptions.getColorTemperature());
                break;
            // In shutter priority, a shutter speed the model does not support for this program is
            // replaced by the default, and the filter is forced off.
            case PRIORITY_SHUTTER:
                if (shutterSpeed.isEnabled(AppExposureProgram.PRIORITY_SHUTTER, model)) {
                    options.setShutterSpeed(baseOptions.getShutterSpeed());
                } else {
                    options.setShutterSpeed(AppShutterSpeed.DEFAULT_SHUTTER_SPEED.getValue());
                }
                options.setWhiteBalance(baseOptions.getWhiteBalance());
                options.setColorTemperature(baseOptions.getColorTemperature());
                options.setExposureCompensation(baseOptions.getExposureCompensation());
                options.setFilter(AppFilterOption.FILTER_OFF.getValue());
                break;
            // ISO priority follows the same pattern, with the ISO value checked against the model.
            case PRIORITY_ISO:
                if (iso.isEnabled(model)) {
                    options.setIso(baseOptions.getIso());
                } else {
                    options.setIso(AppIsoSpeed.DEFAULT_ISO_SPEED.getIsoSpeed());
                }
                options.setWhiteBalance(baseOptions.getWhiteBalance());
                options.setColorTemperature(baseOptions.getColorTemperature());
                options.setExposureCompensation(baseOptions.getExposureCompensation());
                options.setFilter(AppFilterOption.FILTER_OFF.getValue());
                break;
            // Manual mode checks both shutter speed and ISO against the model and sets no exposure
            // compensation.
            case FULL_MANUAL:
                if (shutterSpeed.isEnabled(AppExposureProgram.FULL_MANUAL, model)) {
                    options.setShutterSpeed(baseOptions.getShutterSpeed());
                } else {
                    options.setShutterSpeed(AppShutterSpeed.DEFAULT_SHUTTER_SPEED.getValue());
                }
                if (iso.isEnabled(model)) {
                    options.setIso(baseOptions.getIso());
                } else {
                    options.setIso(AppIsoSpeed.DEFAULT_ISO_SPEED.getIsoSpeed());
                }
                options.setWhiteBalance(baseOptions.getWhiteBalance());
                options.setColorTemperature(baseOptions.getColorTemperature());
                options.setFilter(AppFilterOption.FILTER_OFF.getValue());
                break;
            // For any other program only the exposure program itself is copied.
            default:
                break;
        }
        return options;
    }

    /**
     * Create adjusted Options for setOptions API
     *
     * @param currentOptions Options
     * @return Adjusted Options
     */
    public static Options adjustOtherSettingOptions(Options currentOptions, String model) {
        // Copies settings that do not depend on the exposure program; the exposure program,
        // compensation, shutter speed and ISO are left unset.
        Options options = new Options();

        options.setShutterVolume(currentOptions.getShutterVolume());
        options.setCaptureNumber(currentOptions.getCaptureNumber());
        // for composite
        options.setCompositeShootingTime(currentOptions.getCompositeShootingTime());
        // for composite
        options.setCompositeShootingOutputInterval(currentOptions.getCompositeShootingOutputInterval());
        
        options.setWhiteBalance(currentOptions.getWhiteBalance());

        // The model string must match exactly; for that model the file format is reset to the
        // default JPEG format and no capture interval is set, and for every other model the
        // current format is kept.
        if (model.equals("RICOH THETA V")) {
            options.setFileFormat(AppJPEGFileFormat.getFileFormatById(
                    AppJPEGFileFormat.DEFAULT.getId()));
        } else {
            options.setFileFormat(currentOptions.getFileFormat());
            int currentTimelapseInterval = currentOptions.getCaptureInterval();
            // Intervals below 8 are raised to 8: a current value of 5 is set as 8, while 10 stays
            // 10.
            if (currentTimelapseInterval < 8) {
                options.setCaptureInterval(8);
            } else {
                options.setCaptureInterval(currentTimelapseInterval);
            }
        }

        return options;
    }

    /**
     * Creates default options.
     *
     * @return Default Options
     */
    public static Options createDefaultOptions() {
        // The auto-mode starting set has default compensation, filter and colour temperature with
        // auto white balance; shutter speed and ISO are not set.
        Options options = new Options();
        options.setExposureProgram(AppExposureProgram.AUTO.getExposureProgram());
        options.setExposureCompensation(AppExposureCompensation.DEFAULT_EXPOSURE.getValue());
        options.setFilter(AppFilterOption.DEFAULT_FILTER_OPTION.getValue());
        options.setWhiteBalance(AppWhiteBalance.AUTO.getValue());
        options.setColorTemperature(AppColorTemperature.DEFAULT_COLOR_TEMPERATURE.getValue());
        return options;
    }

    /**
     * Creates Bracket Default Options
     *
     * @return Default Options
     */
    public static Options createBracketDefaultOptions() {
        // The bracket starting set uses full manual with colour-temperature white balance, and
        // fills shutter speed, ISO and colour temperature with their defaults.
        Options options = new Options();
        options.setExposureProgram(AppExposureProgram.FULL_MANUAL.getExposureProgram());
        options.setWhiteBalance(AppWhiteBalance.COLOR_TEMPERATURE.getValue());
        options.setShutterSpeed(AppShutterSpeed.DEFAULT_SHUTTER_SPEED.getValue());
        options.setIso(AppIsoSpeed.DEFAULT_ISO_SPEED.getIsoSpeed());
        options.setColorTemperature(AppColorTemperature.DEFAULT_COLOR_TEMPERATURE.getValue());
        return options;
    }

    /**
     * Creates Auto Options
     *
     * @return Auto Options
     */
    public static Options createMySettingOptionsWithAuto(Options currentOptions) {
        // Unlike createOptionsWithAuto, this keeps only the exposure compensation from the input
        // and resets the filter and colour temperature to their defaults.
        Options options = new Options();
        options.setExposureProgram(AppExposureProgram.AUTO.getExposureProgram());
        options.setExposureCompensation(currentOptions.getExposureCompensation());
        options.setFilter(AppFilterOption.DEFAULT_FILTER_OPTION.getValue());
        options.setWhiteBalance(AppWhiteBalance.AUTO.getValue());
        options.setColorTemperature(AppColorTemperature.DEFAULT_COLOR_TEMPERATURE.getValue());
        return options;
    }

    /**
     * Creates Auto Options
     *
     * @return Auto Options
     */
    public static Options createOptionsWithAuto(Options currentOptions) {
        // Keeps the input's compensation and filter and forces auto white balance, leaving colour
        // temperature unset; the filter is copied without the HDR firmware check used in
        // adjustSetOptions.
        Options options = new Options();
        options.setExposureProgram(AppExposureProgram.AUTO.getExposureProgram());
        options.setExposureCompensation(currentOptions.getExposureCompensation());
        options.setFilter(currentOptions.getFilter());
        options.setWhiteBalance(AppWhiteBalance.AUTO.getValue());
        return options;
    }

    /**
     * Creates Shutter Speed Priority Options
     *
     * @return SSP Options
     */
    public static Options createMySettingOptionsWithShutterSpeed(Options currentOptions) {
        Options options = new Options();
        options.setExposureProgram(AppExposureProgram.PRIORITY_SHUTTER.getExposureProgram());
        // A missing or zero shutter speed falls back to the default.
        if ((currentOptions.getShutterSpeed() == null) ||
                (currentOptions.getShutterSpeed() == 0.0f)) {
            options.setShutterSpeed(AppShutterSpeed.DEFAULT_SHUTTER_SPEED.getValue());
        } else if (currentOptions.getShutterSpeed() > AppShutterSpeed.SPEED_1_8.getValue()) {
            options.setShutterSpeed(AppShutterSpeed.DEFAULT_SHUTTER_SPEED.getValue());
        } else {
            options.setShutterSpeed(currentOptions.getShutterSpeed());
        }
        options.setWhiteBalance(currentOptions.getWhiteBalance());
        options.setColorTemperature(currentOptions.getColorTemperature());
        options.setExposureCompensation(currentOptions.getExposureCompensation());
        options.setFilter(AppFilterOption.FILTER_OFF.getValue());
        return options;
    }

    /**
     * Creates Shutter Speed Priority Options
     *
     * @return SSP Options
     */
    public static Options createOptionsWithShutterSpeed(
            Options currentOptions, String model) {
        // Sets the same fields as createMySettingOptionsWithShutterSpeed, but checks the speed
        // against the model for shutter priority instead of applying the null, zero and
        // upper-bound checks.
        Options options = new Options();
        options.setExposureProgram(AppExposureProgram.PRIORITY_SHUTTER.getExposureProgram());
        Double shutterSpeed = currentOptions.getShutterSpeed();
        AppShutterSpeed appShutterSpeed = AppShutterSpeed.get(shutterSpeed);
        if (appShutterSpeed.isEnabled(AppExposureProgram.PRIORITY_SHUTTER, model)) {
            options.setShutterSpeed(shutterSpeed);
        } else {
            options.setShutterSpeed(AppShutterSpeed.DEFAULT_SHUTTER_SPEED.getValue());
        }
        options.setWhiteBalance(currentOptions.getWhiteBalance());
        options.setColorTemperature(currentOptions.getColorTemperature());
        options.setExposureCompensation(currentOptions.getExposureCompensation());
        options.setFilter(AppFilterOption.FILTER_OFF.getValue());
        return options;
    }

    /**
     * Creates ISO Priority Options
     *
     * @return ISO Options
     */
    public static Options createMySettingOptionsWithIso(Options currentOptions) {
        Options options = new Options();
        options.setExposureProgram(AppExposureProgram.PRIORITY_ISO.getExposureProgram());
        // A null or zero ISO is replaced by the default; any other value is kept without a model
        // check.
        if ((currentOptions.getIso() == null) || (currentOptions.getIso() == 0)) {
            options.setIso(AppIsoSpeed.DEFAULT_ISO_SPEED.getIsoSpeed());
        } else {
            options.setIso(currentOptions.getIso());
        }
        options.setWhiteBalance(currentOptions.getWhiteBalance());
        options.setColorTemperature(currentOptions.getColorTemperature());
        options.setExposureCompensation(currentOptions.getExposureCompensation());
        options.setFilter(AppFilterOption.FILTER_OFF.getValue());
        return options;
    }

    /**
     * Creates ISO Priority Options
     *
     * @return ISO Options
     */
    public static Options createOptionsWithIso(Options currentOptions, String model) {
        // The ISO is kept only if the model supports it; otherwise the default ISO is used.
        Options options = new Options();
        options.setExposureProgram(AppExposureProgram.PRIORITY_ISO.getExposureProgram());
        Integer iso = currentOptions.getIso();
        AppIsoSpeed appIsoSpeed = AppIsoSpeed.getFromValue(iso);
        if (appIsoSpeed.isEnabled(model)) {
            options.setIso(iso);
        } else {
            options.setIso(AppIsoSpeed.DEFAULT_ISO_SPEED.getIsoSpeed());
        }
        options.setWhiteBalance(currentOptions.getWhiteBalance());
        options.setColorTemperature(currentOptions.getColorTemperature());
        options.setExposureCompensation(currentOptions.getExposureCompensation());
        options.setFilter(AppFilterOption.FILTER_OFF.getValue());
        return options;
    }

    /**
     * Creates Manual Options
     *
     * @return Manual Options
     */
    public static Options createMySettingOptionsWithManual(Options currentOptions) {
        Options options = new Options();
        options.setExposureProgram(AppExposureProgram.FULL_MANUAL.getExposureProgram());
        // Uses the same null-or-zero fallbacks as the priority variants, without the upper bound
        // on shutter speed; exposure compensation is not set in manual mode.
        if ((currentOptions.getShutterSpeed() == null) ||
                (currentOptions.getShutterSpeed() == 0.0f)) {
            options.setShutterSpeed(AppShutterSpeed.DEFAULT_SHUTTER_SPEED.getValue());
        } else {
            options.setShutterSpeed(currentOptions.getShutterSpeed());
        }
        if ((currentOptions.getIso() == null) || (currentOptions.getIso() == 0)) {
            options.setIso(AppIsoSpeed.DEFAULT_ISO_SPEED.getIsoSpeed());
        } else {
            options.setIso(currentOptions.getIso());
        }
        options.setWhiteBalance(currentOptions.getWhiteBalance());
        options.setColorTemperature(currentOptions.getColorTemperature());
        options.setFilter(AppFilterOption.FILTER_OFF.getValue());
        return options;
    }

    /**
     * Creates Manual Options
     *
     * @return Manual Options
     */
    public static Options createOptionsWithManual(Options currentOptions, String model) {
        // Model-checked counterpart of createMySettingOptionsWithManual: shutter speed is checked
        // for FULL_MANUAL and ISO for the model, and each falls back to its default.
        Options options = new Options();
        options.setExposureProgram(AppExposureProgram.FULL_MANUAL.getExposureProgram());
        Double shutterSpeed = currentOptions.getShutterSpeed();
        AppShutterSpeed appShutterSpeed = AppShutterSpeed.get(shutterSpeed);
        if (appShutterSpeed.isEnabled(AppExposureProgram.FULL_MANUAL, model)) {
            options.setShutterSpeed(shutterSpeed);
        } else {
            options.setShutterSpeed(AppShutterSpeed.DEFAULT_SHUTTER_SPEED.getValue());
        }
        Integer iso = currentOptions.getIso();
        AppIsoSpeed appIsoSpeed = AppIsoSpeed.getFromValue(iso);
        if (appIsoSpeed.isEnabled(model)) {
            options.setIso(iso);
        } else {
            options.setIso(AppIsoSpeed.DEFAULT_ISO_SPEED.getIsoSpeed());
        }
        options.setWhiteBalance(currentOptions.getWhiteBalance());
        options.setColorTemperature(currentOptions.getColorTemperature());
        options.setFilter(AppFilterOption.FILTER_OFF.getValue());
        return options;
    }
}
