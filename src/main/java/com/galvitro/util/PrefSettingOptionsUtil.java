/*
 * Stores three separate groups of camera settings as Gson JSON strings under their own
 * SharedPreferences keys: movie, still-shooting and camera-wide settings. It also stores a
 * Bluetooth device id. Each load method reads its JSON, or builds defaults when the key is absent,
 * then fills null fields and adjusts others by model name or firmware checks. Each update method
 * first calls the matching load, copies over only the non-null fields of the given Options, and
 * writes the whole merged object back with a synchronous commit. createSetOptions turns the stored
 * shooting options into an Options shaped for the current exposure program, through
 * SettingOptionsUtil.
 */
package com.galvitro.util;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvitro.ThetaApplicationException;
import com.galvitro.camera.settingvalue.AppColorTemperature;
import com.galvitro.camera.settingvalue.AppExposureCompensation;
import com.galvitro.camera.settingvalue.AppExposureProgram;
import com.galvitro.camera.settingvalue.AppFilterOption;
import com.galvitro.camera.settingvalue.AppIsoSpeed;
import com.galvitro.camera.settingvalue.AppJPEGFileFormat;
import com.galvitro.camera.settingvalue.AppMaxRecordableTime;
import com.galvitro.camera.settingvalue.AppMicGain;
import com.galvitro.camera.settingvalue.AppShutterSpeed;
import com.galvitro.camera.settingvalue.AppShutterVolume;
import com.galvitro.camera.settingvalue.AppSleepDelay;
import com.galvitro.camera.settingvalue.AppVideoCodec;
import com.galvitro.camera.settingvalue.AppVideoSize;
import com.galvitro.camera.settingvalue.AppVideoStitching;
import com.galvitro.camera.settingvalue.AppWhiteBalance;
import com.galvitro.camera.settingvalue.AppWlanFrequency;
import com.galvitro.entity.CameraFirmVersion;
import com.galvitro.lib.http.entity.FileFormat;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.json.DateTimeZoneAdapter;

import java.util.Date;

/**
 * Static-only helper with no instance state; the only shared state is the SharedPreferences passed
 * in by callers and the GSON instance below.
 */
public class PrefSettingOptionsUtil {

    /**
     * Key for the still-shooting Options JSON, read by loadShootingOptions and written by
     * updateShootingOptions.
     */
    private static final String SHARED_PREFERENCE_KEY_OPTIONS = "SHARED_PREFERENCE_KEY_OPTIONS";
    /**
     * Key for the movie Options JSON; updateMovieOptions also writes a separate int key next to it
     * for the video size id.
     */
    private static final String SHARED_PREFERENCE_KEY_MOVIE_OPTIONS = "SHARED_PREFERENCE_KEY_MOVIE_OPTIONS";
    /**
     * Key for the camera-wide Options JSON (shutter volume, sleep and off delay, WLAN frequency).
     */
    private static final String SHARED_PREFERENCE_KEY_CAMERA_OPTIONS = "SHARED_PREFERENCE_KEY_CAMERA_OPTIONS";

    /**
     * One Gson is used for both reading and writing, so Date fields pass through the same
     * DateTimeZoneAdapter in both directions; a built Gson instance can be shared across threads.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateTimeZoneAdapter())
            .create();

    /**
     * Returns movie options either parsed from stored JSON or built from model defaults, then
     * normalised for the model name and for firmware abilities reported by a CameraFirmVersion
     * built from info. The result always has the video capture mode set. Nothing is written back
     * here; only updateMovieOptions persists, so the normalisation reruns on every load.
     */
    public static Options loadMovieOptions(SharedPreferences pref, InfoResponseBody info) {

        String modelName = info.getModel();
        // A null result means nothing has been saved under this key yet, which selects the default
        // branch below.
        String prefOptions = pref.getString(SHARED_PREFERENCE_KEY_MOVIE_OPTIONS, null);
        CameraFirmVersion firm = new CameraFirmVersion(info);

        Options currentOptions;
        if (prefOptions == null) {
            currentOptions = new Options();

            AppExposureCompensation ev = AppExposureCompensation.DEFAULT_EXPOSURE;
            AppWhiteBalance wb = AppWhiteBalance.DEFAULT_WHITE_BALANCE;
            AppColorTemperature ctwb = AppColorTemperature.DEFAULT_COLOR_TEMPERATURE;
            AppVideoSize videoSize = AppVideoSize.getDefault(modelName);
            AppVideoCodec videoCodec = AppVideoCodec.getDefault(modelName);

            // The default file format is an mp4 whose width, height and codec all come from the
            // model's default video size and codec, so a fresh load already matches the model.
            FileFormat currentFileFormat = new FileFormat(
                    "mp4",
                    videoSize.getWidth(),
                    videoSize.getHeight(),
                    videoCodec.getCodec()
            );

            AppMaxRecordableTime maxRecordableTime = AppMaxRecordableTime.DEFAULT;

            AppMicGain mg = AppMicGain.DEFAULT;
            AppVideoStitching vs = AppVideoStitching.DEFAULT;

            currentOptions.setFileFormat(currentFileFormat)
                    .setWhiteBalance(wb.getValue())
                    .setExposureCompensation(ev.getValue())
                    .setColorTemperature(ctwb.getValue())
                    .setMaxRecordableTime(maxRecordableTime.getSeconds())
                    .setGain(mg.getValue())
                    .setVideoStitching(vs.getValue());

        } else {
            // POJO
            currentOptions = GSON.fromJson(prefOptions, Options.class);
        }

        // m_exposureCompensation
        if (currentOptions.getExposureCompensation() == null) {
            // The checks from here on run for both branches; they cover stored JSON that produced
            // no value for a field, filling it with the same default the fresh branch uses.
            currentOptions.setExposureCompensation(
                    AppExposureCompensation.DEFAULT_EXPOSURE.getValue());
        }

        // m_maxRecordableTime
        if (currentOptions.getMaxRecordableTime() == null) {
            currentOptions.setMaxRecordableTime(
                    AppMaxRecordableTime.DEFAULT.getSeconds());
        }

        // m_mic gain value update
        //Support of Audio Gain target model
        if (currentOptions.getGain() == null
                && "RICOH THETA V".equals(modelName)) {
            // Gain is normalised in both directions by model name: for the one model compared
            // here, a missing gain gets the default; for any other model, a stored gain is cleared
            // to null. For the matching model, a gain that is already set is left as it is.
            currentOptions.setGain(AppMicGain.DEFAULT.getValue());
        } else if (currentOptions.getGain() != null
                && !"RICOH THETA V".equals(modelName)) {
            currentOptions.setGain(null);
        }

        // m_videostitching
        try {
            // Stitching is defaulted only when the firmware reports support and no value is
            // stored; a false result leaves any stored value as it is. If the firmware check
            // throws, the value is cleared to null.
            if (firm.canSetVideoStitching() && currentOptions.getVideoStitching() == null) {
                currentOptions.setVideoStitching(AppVideoStitching.DEFAULT.getValue());
            }
        } catch (ThetaApplicationException e) {
            currentOptions.setVideoStitching(null);
        }

        // Color Temperature
        try {
            // With movie colour-temperature support, missing white balance and temperature are
            // filled with defaults. Without support, or when the check throws, the temperature is
            // cleared and white balance is forced to the default, discarding any stored white
            // balance.
            if (firm.canSetColorTemperatureMovie()) {
                if (currentOptions.getWhiteBalance() == null) {
                    currentOptions.setWhiteBalance(
                            AppWhiteBalance.DEFAULT_WHITE_BALANCE.getValue());
                }
                if (currentOptions.getColorTemperature() == null) {
                    currentOptions.setColorTemperature(
                            AppColorTemperature.DEFAULT_COLOR_TEMPERATURE.getValue());
                }
            } else {
                currentOptions.setColorTemperature(null);
                currentOptions.setWhiteBalance(
                        AppWhiteBalance.DEFAULT_WHITE_BALANCE.getValue());
            }
        } catch (ThetaApplicationException e) {
            currentOptions.setColorTemperature(null);
            currentOptions.setWhiteBalance(
                    AppWhiteBalance.DEFAULT_WHITE_BALANCE.getValue());
        }

        // Codec
        if (currentOptions.getFileFormat().getCodec() == null
                && "RICOH THETA V".equals(modelName)) {
            // getFileFormat() is dereferenced without a null check, so the stored or default
            // options must carry a file format. For the matching model with no codec, the whole
            // format is rebuilt from model defaults, which also replaces any stored width and
            // height.
            AppVideoSize videoSize = AppVideoSize.getDefault(modelName);
            AppVideoCodec videoCodec = AppVideoCodec.getDefault(modelName);

            FileFormat currentFileFormat = new FileFormat(
                    "mp4",
                    videoSize.getWidth(),
                    videoSize.getHeight(),
                    videoCodec.getCodec()
            );
            currentOptions.setFileFormat(currentFileFormat);
        } else if (currentOptions.getFileFormat().getCodec() != null
                && !"RICOH THETA V".equals(modelName) ){
            //codec parameter removed for models other than RICOH THETA V.
            AppVideoSize videoSize = AppVideoSize.getDefault(modelName);
            // For other models that have a codec, the format is rebuilt from the default video
            // size with a null codec, so a stored size is also reset to the model default.
            FileFormat currentFileFormat = new FileFormat(
                    "mp4",
                    videoSize.getWidth(),
                    videoSize.getHeight(),
                    null
            );
            currentOptions.setFileFormat(currentFileFormat);
        }

        //set captureMode
        currentOptions.setCaptureMode(ThetaLibUtil.CAPTURE_MODE_VIDEO);

        // Capture mode was forced to video just above, whatever the stored JSON held.
        return currentOptions;
    }

    /**
     * Merges updateOptions into the normalised result of loadMovieOptions and saves it. Only
     * non-null fields are copied, so passing null can never clear a stored value through this
     * method. Because the load runs first, model and firmware normalisation is also baked into
     * what gets saved.
     */
    public static void updateMovieOptions(SharedPreferences pref, Options updateOptions, InfoResponseBody info) {
        Options currentOptions = loadMovieOptions(pref, info);

        if (updateOptions.getExposureCompensation() != null) {
            currentOptions.setExposureCompensation(updateOptions.getExposureCompensation());
        }

        if (updateOptions.getWhiteBalance() != null) {
            currentOptions.setWhiteBalance(updateOptions.getWhiteBalance());
        }

        if (updateOptions.getFileFormat() != null) {
            // The file format is replaced as a whole object, not merged field by field.
            currentOptions.setFileFormat(updateOptions.getFileFormat());
        }
        if (updateOptions.getColorTemperature() != null) {
            currentOptions.setColorTemperature(updateOptions.getColorTemperature());
        }

        // m_maxRecordableTime
        if (updateOptions.getMaxRecordableTime() != null) {
            currentOptions.setMaxRecordableTime(updateOptions.getMaxRecordableTime());
        }

        // m_mic gain
        if (updateOptions.getGain() != null) {
            currentOptions.setGain(updateOptions.getGain());
        }

        // m_videostitching
        if (updateOptions.getVideoStitching() != null) {
            currentOptions.setVideoStitching(updateOptions.getVideoStitching());
        }

        SharedPreferences.Editor editor = pref.edit();

        // POJO
        editor.putString(SHARED_PREFERENCE_KEY_MOVIE_OPTIONS, GSON.toJson(currentOptions));
        // The video size is looked up from the merged file format and the model, and its id is
        // saved under its own int key; the lookup result is dereferenced, so the format must map
        // to a known size.
        AppVideoSize currentVideoSize = AppVideoSize.getByFileFormat(currentOptions.getFileFormat(), info.getModel());
        editor.putInt("SHARED_PREFERENCE_KEY_MOVIE_IMAGE_SIZE", currentVideoSize.getId());
        // commit() writes synchronously on the calling thread, so both keys are on disk when this
        // method returns.
        editor.commit();
    }

    /**
     * Returns still-shooting options from stored JSON or from defaults, then fills missing fields.
     * Fresh defaults include capture interval 8, capture number 0, composite time 600, composite
     * output interval 60 and exposure delay 0. The same numbers are reused by the back-fill checks
     * below, so both places need changing together. The result is not persisted.
     */
    public static Options loadShootingOptions(SharedPreferences pref) {
        String prefOptions = pref.getString(SHARED_PREFERENCE_KEY_OPTIONS, null);
        Options currentOptions;
        if (prefOptions == null) {
            // Shutter speed, file format and ISO are not set here; the validation steps below fill
            // them.
            currentOptions = new Options()
                    .setExposureCompensation(AppExposureCompensation.DEFAULT_EXPOSURE.getValue())
                    .setExposureProgram(AppExposureProgram.AUTO.getExposureProgram())
                    .setFilter(AppFilterOption.FILTER_OFF.getValue())
                    .setCaptureInterval(8)
                    .setCaptureNumber(0)
                    .setCompositeShootingTime(600)
                    .setCompositeShootingOutputInterval(60)
                    .setWhiteBalance(AppWhiteBalance.DEFAULT_WHITE_BALANCE.getValue())
                    .setColorTemperature(AppColorTemperature.DEFAULT_COLOR_TEMPERATURE.getValue())
                    .setExposureDelay(0);

        } else {
            // POJO
            currentOptions = GSON.fromJson(prefOptions, Options.class);
        }

        // m_exposureProgram
        Integer exposureProgramValue = currentOptions.getExposureProgram();
        // The back-fill uses DEFAULT_EXPOSURE_PROGRAM, while a fresh load uses AUTO.
        if (exposureProgramValue == null) {
            currentOptions.setExposureProgram(
                    AppExposureProgram.DEFAULT_EXPOSURE_PROGRAM.getExposureProgram());
        }

        // m_shutterSpeed
        AppShutterSpeed shutterSpeed = AppShutterSpeed.get(
                currentOptions.getShutterSpeed()
        );
        // Shutter speed is validated, not just null-checked: any value that AppShutterSpeed.get
        // does not map to an entry is replaced by the default.
        if (shutterSpeed == null) {
            currentOptions.setShutterSpeed(
                    AppShutterSpeed.DEFAULT_SHUTTER_SPEED.getValue());

        }

        // m_whiteBalance
        String whiteBalanceValue = currentOptions.getWhiteBalance();
        if (whiteBalanceValue == null) {
            currentOptions.setWhiteBalance(
                    AppWhiteBalance.DEFAULT_WHITE_BALANCE.getValue());
        }

        // m_fileFormat
        FileFormat currentFileFormat = currentOptions.getFileFormat();
        // The format is replaced when it is missing or its type is "mp4", so a movie format never
        // survives in still settings; getType() must be non-null when a format is present.
        if (currentFileFormat == null
                || currentFileFormat.getType().equals("mp4")) {
            currentOptions.setFileFormat(
                    AppJPEGFileFormat.getFileFormatById(AppJPEGFileFormat.DEFAULT.getId()));
        }

        // m_captureInterval
        Integer captureIntervalValue = currentOptions.getCaptureInterval();
        if (captureIntervalValue == null) {
            // Same default of 8 as the fresh branch.
            currentOptions.setCaptureInterval(8);

        }

        // m_captureNumber
        Integer captureNumValue = currentOptions.getCaptureNumber();
        if (captureNumValue == null) {
            // Same default of 0 as the fresh branch.
            currentOptions.setCaptureNumber(0);

        }

        // m_compositeShootingTime
        Integer compositeShootingTimeValue = currentOptions.getCompositeShootingTime();
        if (compositeShootingTimeValue == null) {
            // Same default of 600 as the fresh branch.
            currentOptions.setCompositeShootingTime(600);

        }

        // m_compositeShootingOutputInterval
        Integer compositeShootingOutputIntervalValue
                = currentOptions.getCompositeShootingOutputInterval();
        if (compositeShootingOutputIntervalValue == null) {
            // Same default of 60 as the fresh branch.
            currentOptions.setCompositeShootingOutputInterval(60);

        }


        // Color Temperature
        Integer colorTemperature = currentOptions.getColorTemperature();
        if (colorTemperature == null) {
            currentOptions.setColorTemperature(
                    AppColorTemperature.DEFAULT_COLOR_TEMPERATURE.getValue());
        }

        // m_iso
        AppIsoSpeed appIsoSpeed = AppIsoSpeed.getFromValue(
                currentOptions.getIso());
        // ISO is validated through the lookup like shutter speed, so an unknown stored value
        // becomes the default ISO.
        if (appIsoSpeed == null) {
            currentOptions.setIso(
                    AppIsoSpeed.DEFAULT_ISO_SPEED.getIsoSpeed());
        }

        return currentOptions;
    }

    /**
     * Merges updateOptions into the loaded shooting options and saves them. The exposure program
     * in the update decides which exposure fields are accepted. AUTO takes exposure compensation
     * and filter; shutter priority takes shutter speed, compensation and white balance. ISO
     * priority takes ISO, compensation and white balance; full manual takes ISO, shutter speed and
     * white balance. For example, an update carrying PRIORITY_ISO and a shutter speed drops the
     * shutter speed.
     */
    public static void updateShootingOptions(
            SharedPreferences pref,
            Options updateOptions,
            String modelName) {

        Options currentOptions = loadShootingOptions(pref);

        Integer exposureProgramValue = updateOptions.getExposureProgram();
        if (exposureProgramValue != null) {
            currentOptions.setExposureProgram(exposureProgramValue);

            AppExposureProgram exposureProgram = AppExposureProgram.get(exposureProgramValue);

            // The program value must map to an AppExposureProgram entry, because switching on a
            // null enum throws NullPointerException.
            switch (exposureProgram) {
                case AUTO:
                    if (updateOptions.getExposureCompensation() != null) {
                        currentOptions.setExposureCompensation(updateOptions.getExposureCompensation());
                    }
                    if (updateOptions.getFilter() != null) {
                        currentOptions.setFilter(updateOptions.getFilter());
                    }
                    break;
                case PRIORITY_SHUTTER:
                    if (updateOptions.getShutterSpeed() != null) {
                        // The requested speed is checked against both program and model; a speed
                        // that is not enabled becomes the default, not the previous value. The
                        // lookup must find an entry, since its result is dereferenced.
                        AppShutterSpeed shutterSpeed = AppShutterSpeed.get(updateOptions.getShutterSpeed());
                        if (shutterSpeed.isEnabled(exposureProgram, modelName)) {
                            currentOptions.setShutterSpeed(updateOptions.getShutterSpeed());
                        } else {
                            currentOptions.setShutterSpeed(
                                    AppShutterSpeed.DEFAULT_SHUTTER_SPEED.getValue());
                        }
                    }
                    if (updateOptions.getExposureCompensation() != null) {
                        currentOptions.setExposureCompensation(updateOptions.getExposureCompensation());
                    }
                    if (updateOptions.getWhiteBalance() != null) {
                        // White balance is accepted only when canSetColorTemperatureImage returns
                        // true; a false result, or an exception (which is logged), forces the
                        // default white balance instead.
                        CameraFirmVersion firm = new CameraFirmVersion();
                        try {
                            if (firm.canSetColorTemperatureImage()) {
                                currentOptions.setWhiteBalance(updateOptions.getWhiteBalance());
                            } else {
                                currentOptions.setWhiteBalance(
                                        AppWhiteBalance.DEFAULT_WHITE_BALANCE.getValue());
                            }
                        } catch (ThetaApplicationException e) {
                            Log.d("THETA_LOG", "ThetaApplicationException:"
                                    + "PrefImageOptionsUtil:colorTemperature:", e);
                            currentOptions.setWhiteBalance(
                                    AppWhiteBalance.DEFAULT_WHITE_BALANCE.getValue());
                        }
                    }
                    break;
                case PRIORITY_ISO:
                    if (updateOptions.getIso() != null) {
                        // The requested ISO is checked against the model; an ISO that is not
                        // enabled becomes the default ISO, not the previous value.
                        AppIsoSpeed isoSpeed = AppIsoSpeed.getFromValue(updateOptions.getIso());
                        if (isoSpeed.isEnabled(modelName)) {
                            currentOptions.setIso(updateOptions.getIso());
                        } else {
                            currentOptions.setIso(
                                    AppIsoSpeed.DEFAULT_ISO_SPEED.getIsoSpeed());
                        }
                    }
                    if (updateOptions.getExposureCompensation() != null) {
                        currentOptions.setExposureCompensation(updateOptions.getExposureCompensation());
                    }
                    if (updateOptions.getWhiteBalance() != null) {
                        CameraFirmVersion firm = new CameraFirmVersion();
                        try {
                            if (firm.canSetColorTemperatureImage()) {
                                currentOptions.setWhiteBalance(updateOptions.getWhiteBalance());
                            } else {
                                currentOptions.setWhiteBalance(
                                        AppWhiteBalance.DEFAULT_WHITE_BALANCE.getValue());
                            }
                        } catch (ThetaApplicationException e) {
                            Log.d("THETA_LOG", "ThetaApplicationException:"
                                    + "PrefImageOptionsUtil:colorTemperature:", e);
                            currentOptions.setWhiteBalance(
                                    AppWhiteBalance.DEFAULT_WHITE_BALANCE.getValue());
                        }
                    }
                    break;
                // Full manual accepts no exposure compensation or filter from the update.
                case FULL_MANUAL:
                    if (updateOptions.getIso() != null) {
                        AppIsoSpeed isoSpeed = AppIsoSpeed.getFromValue(updateOptions.getIso());
                        if (isoSpeed.isEnabled(modelName)) {
                            currentOptions.setIso(updateOptions.getIso());
                        } else {
                            currentOptions.setIso(
                                    AppIsoSpeed.DEFAULT_ISO_SPEED.getIsoSpeed());
                        }
                    }
                    if (updateOptions.getShutterSpeed() != null) {
                        AppShutterSpeed shutterSpeed = AppShutterSpeed.get(updateOptions.getShutterSpeed());
                        if (shutterSpeed.isEnabled(exposureProgram, modelName)) {
                            currentOptions.setShutterSpeed(updateOptions.getShutterSpeed());
                        } else {
                            currentOptions.setShutterSpeed(
                                    AppShutterSpeed.DEFAULT_SHUTTER_SPEED.getValue());
                        }
                    }
                    if (updateOptions.getWhiteBalance() != null) {
                        CameraFirmVersion firm = new CameraFirmVersion();
                        try {
                            if (firm.canSetColorTemperatureImage()) {
                                currentOptions.setWhiteBalance(updateOptions.getWhiteBalance());
                            } else {
                                currentOptions.setWhiteBalance(
                                        AppWhiteBalance.DEFAULT_WHITE_BALANCE.getValue());
                            }
                        } catch (ThetaApplicationException e) {
                            Log.d("THETA_LOG", "ThetaApplicationException:"
                                    + "PrefImageOptionsUtil:colorTemperature:", e);
                            currentOptions.setWhiteBalance(
                                    AppWhiteBalance.DEFAULT_WHITE_BALANCE.getValue());
                        }
                    }
                    break;
                // Any other program only records the program value set above.
                default:
                    break;
            }

        } else {
            // With no program in the update, white balance is the only exposure-group field
            // considered, under the same firmware gate; compensation, filter, shutter speed and
            // ISO are ignored.
            if (updateOptions.getWhiteBalance() != null) {
                CameraFirmVersion firm = new CameraFirmVersion();
                try {
                    if (firm.canSetColorTemperatureImage()) {
                        currentOptions.setWhiteBalance(updateOptions.getWhiteBalance());
                    } else {
                        currentOptions.setWhiteBalance(
                                AppWhiteBalance.DEFAULT_WHITE_BALANCE.getValue());
                    }
                } catch (ThetaApplicationException e) {
                    Log.d("THETA_LOG", "ThetaApplicationException:"
                            + "PrefImageOptionsUtil:colorTemperature:", e);
                    currentOptions.setWhiteBalance(
                            AppWhiteBalance.DEFAULT_WHITE_BALANCE.getValue());
                }
            } 
        }

        // m_captureMode
        if (updateOptions.getCaptureMode() != null) {
            // Fields from here on are merged whatever the exposure program, whenever they are
            // non-null.
            currentOptions.setCaptureMode(updateOptions.getCaptureMode());
        }

        // m_exposureDelay
        if (updateOptions.getExposureDelay() != null) {
            currentOptions.setExposureDelay(updateOptions.getExposureDelay());
        }

        // ColorTemperature
        if (updateOptions.getColorTemperature() != null) {
            // Colour temperature is merged without the firmware check that gates white balance.
            currentOptions.setColorTemperature(updateOptions.getColorTemperature());
        }

        // m_captureInterval
        if (updateOptions.getCaptureInterval() != null) {
            currentOptions.setCaptureInterval(updateOptions.getCaptureInterval());
        }

        // m_captureNumber
        if (updateOptions.getCaptureNumber() != null) {
            currentOptions.setCaptureNumber(updateOptions.getCaptureNumber());
        }

        // m_fileFormat
        if (updateOptions.getFileFormat() != null) {
            // The format is replaced whole; an mp4 type saved here is swapped back to the JPEG
            // default on the next loadShootingOptions.
            currentOptions.setFileFormat(updateOptions.getFileFormat());
        }

        // m_compositeShootingTime
        if (updateOptions.getCompositeShootingTime() != null) {
            currentOptions.setCompositeShootingTime(updateOptions.getCompositeShootingTime());
        }

        // m_compositeShootingOutputInterval
        if (updateOptions.getCompositeShootingOutputInterval() != null) {
            currentOptions.setCompositeShootingOutputInterval(updateOptions.getCompositeShootingOutputInterval());
        }

        // m_autoBracket
        if (updateOptions.getAutoBracket() != null) {
            currentOptions.setAutoBracket(updateOptions.getAutoBracket());
        }


        // The fully merged object is serialised and committed synchronously under the shooting
        // key.
        SharedPreferences.Editor editor = pref.edit();

        // POJO
        editor.putString(SHARED_PREFERENCE_KEY_OPTIONS, GSON.toJson(currentOptions));
        editor.commit();
    }

    /**
     * Returns camera-wide options from stored JSON or from defaults. The off delay is always
     * recomputed from the sleep delay and the model, overwriting whatever off delay was stored.
     * Fresh defaults use the MAX shutter volume, while a missing volume in stored JSON gets
     * DEFAULT.
     */
    public static Options loadCameraOptions(SharedPreferences pref, String modelName) {
        String prefOptions = pref.getString(SHARED_PREFERENCE_KEY_CAMERA_OPTIONS, null);

        Options currentOptions;
        if (prefOptions == null) {
            currentOptions = new Options()
                    .setShutterVolume(AppShutterVolume.MAX.getShutterVolume())
                    .setSleepDelay(AppSleepDelay.DEFAULT.getSleepDelay())
                    .setOffDelay(AppSleepDelay.DEFAULT.getOffDelay(modelName))
                    .setWlanFrequency(AppWlanFrequency.DEFAULT.getValue());
        } else {
            currentOptions = GSON.fromJson(prefOptions, Options.class);
        }

        // m_shutterVolume
        if (currentOptions.getShutterVolume() == null) {
            // Reached only for stored JSON without a volume, since the fresh branch always sets
            // one.
            currentOptions.setShutterVolume(
                    AppShutterVolume.DEFAULT.getShutterVolume());
        }

        // m_sleepDelay
        Integer sleepDelayValue = currentOptions.getSleepDelay();
        if (sleepDelayValue == null) {
            currentOptions.setSleepDelay(
                    AppSleepDelay.DEFAULT.getSleepDelay());
        }

        // m_offDelay
        AppSleepDelay sleepDelay = AppSleepDelay.getFromValue(currentOptions.getSleepDelay());
        // The stored sleep delay must map to an AppSleepDelay entry, since the lookup result is
        // dereferenced; an off delay saved through updateCameraOptions is replaced here on each
        // load.
        currentOptions.setOffDelay(sleepDelay.getOffDelay(modelName));

        // WlanFrequency
        if (currentOptions.getWlanFrequency() == null) {
            currentOptions.setWlanFrequency(AppWlanFrequency.DEFAULT.getValue());
        }

        return currentOptions;
    }

    /**
     * Merges only the non-null fields of updateOptions into the loaded camera options and commits
     * the result synchronously under the camera key.
     */
    public static void updateCameraOptions(SharedPreferences pref, Options updateOptions, String modelName) {
        Options currentOptions = loadCameraOptions(pref, modelName);

        // m_shutterVolume
        if (updateOptions.getShutterVolume() != null) {
            currentOptions.setShutterVolume(updateOptions.getShutterVolume());
        }

        // m_sleepDelay
        if (updateOptions.getSleepDelay() != null) {
            currentOptions.setSleepDelay(updateOptions.getSleepDelay());
        }

        // m_offDelay
        if (updateOptions.getOffDelay() != null) {
            currentOptions.setOffDelay(updateOptions.getOffDelay());
        }

        // m_wlanFrequency
        if (updateOptions.getWlanFrequency() != null) {
            currentOptions.setWlanFrequency(updateOptions.getWlanFrequency());
        }

        SharedPreferences.Editor editor = pref.edit();

        // POJO
        editor.putString(SHARED_PREFERENCE_KEY_CAMERA_OPTIONS, GSON.toJson(currentOptions));
        editor.commit();
    }

    /**
     * Overrides the exposure program only on the loaded copy before building; the override is not
     * persisted.
     */
    public static Options createSetOptions(SharedPreferences pref, int newExposureProgram, String modelName) {
        Options currentOptions = loadShootingOptions(pref);
        currentOptions.setExposureProgram(newExposureProgram);
        return createOptions(currentOptions, modelName);
    }

    /**
     * Builds from the stored exposure program as it stands after loadShootingOptions has filled
     * defaults.
     */
    public static Options createSetOptions(SharedPreferences pref, String modelName) {
        Options currentOptions = loadShootingOptions(pref);
        return createOptions(currentOptions, modelName);
    }

    /**
     * Chooses the SettingOptionsUtil builder that matches the exposure program. After the builder
     * runs, exposure delay, capture interval, capture number and both composite-shooting fields
     * are copied from the loaded options, overwriting any value the builder set.
     */
    private static Options createOptions(Options currentOptions, String modelName) {
        Options newOptions = null;
        // As in updateShootingOptions, the stored program must map to an enum entry for the switch
        // to run.
        switch (AppExposureProgram.get(currentOptions.getExposureProgram())) {
            case AUTO:
                newOptions = SettingOptionsUtil.createOptionsWithAuto(currentOptions);
                break;
            case PRIORITY_SHUTTER:
                newOptions = SettingOptionsUtil.createOptionsWithShutterSpeed(currentOptions, modelName);
                break;
            case PRIORITY_ISO:
                newOptions = SettingOptionsUtil.createOptionsWithIso(currentOptions, modelName);
                break;
            case FULL_MANUAL:
                newOptions = SettingOptionsUtil.createOptionsWithManual(currentOptions, modelName);
                break;
            default:
                break;
        }

        // These copies run for every program, so interval and composite settings carry over
        // whichever builder was used.
        newOptions.setExposureDelay(currentOptions.getExposureDelay());
        newOptions.setCaptureInterval(currentOptions.getCaptureInterval());
        newOptions.setCaptureNumber(currentOptions.getCaptureNumber());

        newOptions.setCompositeShootingOutputInterval(currentOptions.getCompositeShootingOutputInterval());
        newOptions.setCompositeShootingTime(currentOptions.getCompositeShootingTime());

        return newOptions;
    }

    /**
     * Saves the device id under its own key with a synchronous commit; in SharedPreferences,
     * putting a null string removes the key.
     */
    public static void setBluetoothDevicePref(SharedPreferences pref, String deviceId) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("SHARED_PREFERENCE_KEY_SET_BLUETOOTH_DEVICE", deviceId);
        editor.commit();
    }

    public static String getBluetoothDevicePref(SharedPreferences pref) {
        // Returns null when no device id has been saved.
        String deviceId = pref.getString("SHARED_PREFERENCE_KEY_SET_BLUETOOTH_DEVICE", null);
        return deviceId;
    }

    /**
     * Writes one debug log entry listing the capture-related fields. Exposure program and shutter
     * speed are shown as enum names through their lookups, only when non-null; other fields are
     * concatenated as they are, so unset ones print as "null". Camera-wide and movie-only fields
     * are not included.
     */
    public static void loggingOptions(Options options, String className, String funcName) {
        String strExposure = null;

        Integer exposureProgram = options.getExposureProgram();

        if (exposureProgram != null) {
            strExposure = AppExposureProgram.get(options.getExposureProgram()).toString();
        }

        String strShutterSpd = null;

        Double shutterSpeed = options.getShutterSpeed();

        if (shutterSpeed != null) {
            strShutterSpd = AppShutterSpeed.get(options.getShutterSpeed()).toString();
        }

        Log.d("THETA_LOG", className + "." + funcName + "\n"
                + "CaptureMode, " + options.getCaptureMode() + "\n"
                + "ExposureProgram, " + strExposure + "\n"
                + "Filter, " + options.getFilter() + "\n"
                + "WhiteBalance, " + options.getWhiteBalance() + "\n"
                + "ShutterSpeed, " + strShutterSpd + "\n"
                + "Iso, " + options.getIso() + "\n"
                + "Exposure, " + options.getExposureCompensation() + "\n"
                + "FileFormat, " + options.getFileFormat() + "\n"
                + "CaptureInterval, " + options.getCaptureInterval() + "\n"
                + "CaptureNumber, " + options.getCaptureNumber() + "\n"
                + "CompositeShootingTime, " + options.getCompositeShootingTime() + "\n"
                + "CompositeShootingOutputInterval, " + options.getCompositeShootingOutputInterval());
    }
}
