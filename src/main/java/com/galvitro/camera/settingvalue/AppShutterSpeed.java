/*
 * Fixed catalogue of shutter-speed settings, each pairing a numeric value with a display-name
 * string resource, the exposure programs it may be used under and the model-name strings it is
 * offered for. The constants run from 60.0 down to 0.00004, and every lookup walks values() in
 * that declaration order, so the lists built here come out slowest-first. Callers can resolve a
 * constant from a raw value (get) or from a localized display string (getFromName, which needs a
 * Context), or filter by program and model (getEnabledList, which applies isEnabled to each
 * constant). Fields are assigned only in the constructor and no shown method changes them.
 */
package com.galvitro.camera.settingvalue;

import android.content.Context;

import com.galvitro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Declaration order matters: getEnabledList and getNameStringResourceIdList return entries in this
 * order, so a new speed inserted out of descending sequence would reorder every list they build.
 */
public enum AppShutterSpeed {

    /**
     * The first 25 constants, down to SPEED_1_6 (0.16666666), are allowed only under FULL_MANUAL.
     * From SPEED_1_8 (0.125) onward PRIORITY_SHUTTER is allowed too, so a shutter-priority list
     * starts at 0.125. Repeating fractions are stored rounded to eight digits; for example,
     * SPEED_1_3 holds 0.33333333 rather than 1.0/3.
     */
    SPEED_60(60.0d, R.string.shutterspeed_60, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_30(30.0d, R.string.shutterspeed_30, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_25(25.0d, R.string.shutterspeed_25, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_20(20.0d, R.string.shutterspeed_20, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_15(15.0d, R.string.shutterspeed_15, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_13(13.0d, R.string.shutterspeed_13, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_10(10.0d, R.string.shutterspeed_10, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_8(8.0d, R.string.shutterspeed_8, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_6(6.0d, R.string.shutterspeed_6, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_5(5.0d, R.string.shutterspeed_5, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_4(4.0d, R.string.shutterspeed_4, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_16_5(3.2d, R.string.shutterspeed_16_5, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_5_2(2.5d, R.string.shutterspeed_5_2, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_2(2.0d, R.string.shutterspeed_2, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_8_5(1.6d, R.string.shutterspeed_8_5, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_13_10(1.3d, R.string.shutterspeed_13_10, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1(1.0d,R.string.shutterspeed_1,Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_10_13(0.76923076d, R.string.shutterspeed_10_13, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_5_8(0.625d, R.string.shutterspeed_5_8, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_2(0.5d, R.string.shutterspeed_1_2, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_2_5(0.4d, R.string.shutterspeed_2_5, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_3(0.33333333d, R.string.shutterspeed_1_3, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_4(0.25d, R.string.shutterspeed_1_4, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_5(0.2d, R.string.shutterspeed_1_5, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_6(0.16666666d, R.string.shutterspeed_1_6, Arrays.asList(AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_8(0.125d, R.string.shutterspeed_1_8, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL),Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_10(0.1d, R.string.shutterspeed_1_10, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_13(0.07692307d, R.string.shutterspeed_1_13, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_15(0.06666666d, R.string.shutterspeed_1_15, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_20(0.05d, R.string.shutterspeed_1_20, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_25(0.04d, R.string.shutterspeed_1_25, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_30(0.03333333d, R.string.shutterspeed_1_30, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_40(0.025d, R.string.shutterspeed_1_40, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_50(0.02d, R.string.shutterspeed_1_50, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_60(0.01666666d, R.string.shutterspeed_1_60, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_80(0.0125d, R.string.shutterspeed_1_80, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_100(0.01d, R.string.shutterspeed_1_100, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_125(0.008d, R.string.shutterspeed_1_125, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_160(0.00625d, R.string.shutterspeed_1_160, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_200(0.005d, R.string.shutterspeed_1_200, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_250(0.004d, R.string.shutterspeed_1_250, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_320(0.003125d, R.string.shutterspeed_1_320, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_400(0.0025d, R.string.shutterspeed_1_400, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_500(0.002d, R.string.shutterspeed_1_500, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_640(0.0015625d, R.string.shutterspeed_1_640, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_800(0.00125d, R.string.shutterspeed_1_800, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_1000(0.001d, R.string.shutterspeed_1_1000, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_1250(0.0008d, R.string.shutterspeed_1_1250, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_1600(0.000625d, R.string.shutterspeed_1_1600, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_2000(0.0005d, R.string.shutterspeed_1_2000, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_2500(0.0004d, R.string.shutterspeed_1_2500, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_3200(0.0003125d, R.string.shutterspeed_1_3200, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_4000(0.00025d, R.string.shutterspeed_1_4000, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_5000(0.0002d, R.string.shutterspeed_1_5000, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    SPEED_1_6400(0.00015625d, R.string.shutterspeed_1_6400, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA S","RICOH THETA SC","RICOH THETA V")),
    /**
     * From here the model list narrows. This entry drops the first model string, and the five
     * after it keep only the last one, so the fastest speeds are offered for that model alone.
     */
    SPEED_1_8000(0.000125d, R.string.shutterspeed_1_8000, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA SC","RICOH THETA V")),
    SPEED_1_10000(0.0001d, R.string.shutterspeed_1_10000, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA V")),
    SPEED_1_12500(0.00008d, R.string.shutterspeed_1_12500, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA V")),
    SPEED_1_16000(0.0000625d, R.string.shutterspeed_1_16000, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA V")),
    SPEED_1_20000(0.00005d, R.string.shutterspeed_1_20000, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA V")),
    SPEED_1_25000(0.00004d, R.string.shutterspeed_1_25000, Arrays.asList(AppExposureProgram.PRIORITY_SHUTTER, AppExposureProgram.FULL_MANUAL), Arrays.asList("RICOH THETA V"));

    /**
     * SPEED_1_250 (0.004) lists both exposure programs and all three model strings, so
     * getEnabledList includes it for any of those program and model pairs.
     */
    public static final AppShutterSpeed DEFAULT_SHUTTER_SPEED = SPEED_1_250;
    /**
     * Matched by exact double equality in get, so a caller's value must equal this stored value
     * bit for bit.
     */
    private double value;
    private int nameStringResourceId;
    /**
     * Both lists come from Arrays.asList, so they are fixed-size, and their contains() uses
     * equals, which makes model matching exact and case-sensitive.
     */
    private List<AppExposureProgram> enableExposurePrograms;
    private List<String> enabledDevices;

    AppShutterSpeed(double value, int nameStringResourceId,List<AppExposureProgram> enableExposurePrograms,List<String> enableDevices) {
        this.value = value;
        this.nameStringResourceId = nameStringResourceId;
        this.enableExposurePrograms = enableExposurePrograms;
        this.enabledDevices = enableDevices;
    }

    /**
     * Returns the constant whose value equals the argument exactly, or null for a null argument or
     * no match. No tolerance is applied: get(0.004) yields SPEED_1_250, but get(1.0/3) yields null
     * because the stored value is 0.33333333. The stored values are all distinct, so at most one
     * constant can match.
     */
    public static AppShutterSpeed get(Double value) {
        if (value == null) {
            return null;
        }
        for (AppShutterSpeed appShutterSpeed : AppShutterSpeed.values()) {
            if (value.doubleValue() == appShutterSpeed.getValue()) {
                return appShutterSpeed;
            }
        }
        // If the value has no match, return null
        return null;
    }

    /**
     * Reverses toString(Context) by resolving each constant's display string through the given
     * Context and returning the first one equal to name, or null. The strings are resolved at call
     * time, so a name saved under one locale may not match under another. A null name never
     * matches because equals(null) is false. The Context must be non-null, since it is
     * dereferenced on the first iteration.
     */
    public static AppShutterSpeed getFromName(String name, Context context) {
        AppShutterSpeed matchingAppShutterSpeed = null;
        for (AppShutterSpeed appShutterSpeed : AppShutterSpeed.values()) {
            if (context.getString(appShutterSpeed.nameStringResourceId).equals(name)) {
                matchingAppShutterSpeed = appShutterSpeed;
                break;
            }
        }
        return matchingAppShutterSpeed;
    }

    /**
     * Collects every constant's string resource id in declaration order, with no filtering by
     * program or model, so index i lines up with values()[i].
     */
    public static List<Integer> getNameStringResourceIdList() {
        List<Integer> resIdList = new ArrayList<Integer>();
        for (AppShutterSpeed appShutterSpeed : AppShutterSpeed.values()) {
            resIdList.add(appShutterSpeed.nameStringResourceId);
        }

        return resIdList;
    }

    public double getValue() {
        return value;
    }

    public int getNameStringResourceId() {
        return nameStringResourceId;
    }

    /**
     * Returns the stored list itself rather than a copy; because that list is fixed-size, callers
     * cannot add or remove models through it.
     */
    public List<String> getEnabledDevices( ) {
        return enabledDevices;
    }

    /**
     * Gives the localized display text for this speed; getFromName relies on this same lookup to
     * map text back to a constant.
     */
    public String toString(Context context) {
        return context.getString(nameStringResourceId);
    }

    /**
     * True only when both the program and the model are listed for this constant. For example,
     * SPEED_1_4 (0.25) with PRIORITY_SHUTTER is false for any model, and SPEED_1_10000 is true
     * only for the single model string it lists. A null program or an unlisted model yields false.
     */
    public boolean isEnabled(AppExposureProgram exposureProgram,String modelName) {
        return enableExposurePrograms.contains(exposureProgram) && enabledDevices.contains(modelName);
    }

    /**
     * Builds a new list of the constants that pass isEnabled, slowest first. For the model string
     * that SPEED_1_8000 drops, PRIORITY_SHUTTER yields 30 entries, SPEED_1_8 through SPEED_1_6400;
     * FULL_MANUAL adds the 25 slower ones before them. Any other program, or an unlisted model,
     * gives an empty list rather than null.
     */
    public static List<AppShutterSpeed> getEnabledList(AppExposureProgram exposureProgram,String modelName) {
        List<AppShutterSpeed> enabledList = new ArrayList<AppShutterSpeed>();
        for (AppShutterSpeed shutterSpeed : values()) {
            if (shutterSpeed.isEnabled(exposureProgram,modelName)) {
                enabledList.add(shutterSpeed);
            }
        }
        return enabledList;
    }

}
