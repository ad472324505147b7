/*
 * Lists the ISO sensitivities the app can set, each with its numeric value, a display-name string
 * resource and the camera model names that support it. getFromValue turns a numeric value from the
 * camera back into a constant, and getFromName does the same for a localized UI label.
 * getEnabledList and getNameStringResourceIdList build the per-model choices in ascending ISO
 * order. Thirteen entries, ISO100 through ISO1600, list all three model names. ISO64, ISO80 and
 * ISO2000 through ISO3200 list only one.
 */
package com.galvitro.camera.settingvalue;

import android.content.Context;

import com.galvitro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum AppIsoSpeed {
    ISO64(
            64,
            R.string.isospeed_64,
            Arrays.asList(
                    "RICOH THETA V"
            )
    ),

    ISO80(
            80,
            R.string.isospeed_80,
            Arrays.asList(
                    "RICOH THETA V"
            )
    ),

    ISO100(
            100,
            R.string.isospeed_100,
            Arrays.asList(
                    "RICOH THETA S",
                    "RICOH THETA SC",
                    "RICOH THETA V"
            )
    ),

    ISO125(
            125,
            R.string.isospeed_125,
            Arrays.asList(
                    "RICOH THETA S",
                    "RICOH THETA SC",
                    "RICOH THETA V"
            )
    ),

    ISO160(
            160,
            R.string.isospeed_160,
            Arrays.asList(
                    "RICOH THETA S",
                    "RICOH THETA SC",
                    "RICOH THETA V"
            )
    ),

    ISO200(
            200,
            R.string.isospeed_200,
            Arrays.asList(
                    "RICOH THETA S",
                    "RICOH THETA SC",
                    "RICOH THETA V"
            )
    ),

    ISO250(
            250,
            R.string.isospeed_250,
            Arrays.asList(
                    "RICOH THETA S",
                    "RICOH THETA SC",
                    "RICOH THETA V"
            )
    ),

    ISO320(
            320,
            R.string.isospeed_320,
            Arrays.asList(
                    "RICOH THETA S",
                    "RICOH THETA SC",
                    "RICOH THETA V"
            )
    ),

    ISO400(
            400,
            R.string.isospeed_400,
            Arrays.asList(
                    "RICOH THETA S",
                    "RICOH THETA SC",
                    "RICOH THETA V"
            )
    ),

    ISO500(
            500,
            R.string.isospeed_500,
            Arrays.asList(
                    "RICOH THETA S",
                    "RICOH THETA SC",
                    "RICOH THETA V"
            )
    ),

    ISO640(
            640,
            R.string.isospeed_640,
            Arrays.asList(
                    "RICOH THETA S",
                    "RICOH THETA SC",
                    "RICOH THETA V"
            )
    ),

    ISO800(
            800,
            R.string.isospeed_800,
            Arrays.asList(
                    "RICOH THETA S",
                    "RICOH THETA SC",
                    "RICOH THETA V"
            )
    ),

    ISO1000(
            1000,
            R.string.isospeed_1000,
            Arrays.asList(
                    "RICOH THETA S",
                    "RICOH THETA SC",
                    "RICOH THETA V"
            )
    ),

    ISO1250(
            1250,
            R.string.isospeed_1250,
            Arrays.asList(
                    "RICOH THETA S",
                    "RICOH THETA SC",
                    "RICOH THETA V"
            )
    ),

    ISO1600(
            1600,
            R.string.isospeed_1600,
            Arrays.asList(
                    "RICOH THETA S",
                    "RICOH THETA SC",
                    "RICOH THETA V"
            )
    ),

    ISO2000(
            2000,
            R.string.isospeed_2000,
            Arrays.asList(
                    "RICOH THETA V"
            )
    ),

    ISO2500(
            2500,
            R.string.isospeed_2500,
            Arrays.asList(
                    "RICOH THETA V"
            )
    ),

    ISO3200(
            3200,
            R.string.isospeed_3200,
            Arrays.asList(
                    "RICOH THETA V"
            )
    );

    /**
     * ISO400 lies in the shared range, so the default is enabled for each of the three listed
     * model names.
     */
    public static final AppIsoSpeed DEFAULT_ISO_SPEED = ISO400;

    private int isoSpeed;
    private int nameStringResourceId;
    private List<String> enabledDevices;

    AppIsoSpeed(int isoSpeed, int nameStringResourceId, List<String> enabledDevices) {
        this.isoSpeed = isoSpeed;
        this.nameStringResourceId = nameStringResourceId;
        this.enabledDevices = enabledDevices;
    }

    /**
     * Compares the text the context returns for each constant, so the name must be in the
     * context's current locale; no match gives null.
     */
    public static AppIsoSpeed getFromName(String name, Context context) {
        for (AppIsoSpeed iso : AppIsoSpeed.values()) {
            if (context.getString(iso.nameStringResourceId).equals(name)) {
                return iso;
            }
        }
        return null;
    }

    /**
     * A null argument returns null before the loop, where isoSpeed is unboxed in each comparison.
     * The match must be exact: 1600 gives ISO1600, while 1500 gives null.
     */
    public static AppIsoSpeed getFromValue(Integer isoSpeed) {
        if (isoSpeed == null) return null;
        for (AppIsoSpeed iso : AppIsoSpeed.values()) {
            if (iso.getIsoSpeed() == isoSpeed) {
                return iso;
            }
        }
        return null;
    }

    /**
     * Order follows getEnabledList, so for a model with thirteen entries, index 0 holds the
     * resource for ISO100 and index 12 the one for ISO1600.
     */
    public static List<Integer> getNameStringResourceIdList(String modelName) {
        List<AppIsoSpeed> enabledList = getEnabledList(modelName);
        List<Integer> resIdList = new ArrayList<>();
        for (AppIsoSpeed appIsoSpeed : enabledList) {
            resIdList.add(appIsoSpeed.nameStringResourceId);
        }
        return resIdList;
    }

    public int getIsoSpeed() {
        return this.isoSpeed;
    }

    public int getNameStringResourceId() {
        return nameStringResourceId;
    }

    public String toString(Context context) {
        return context.getString(nameStringResourceId);
    }

    /**
     * The int is boxed for getFromValue. It must be one of the listed ISO values, because the
     * result is used without a check.
     */
    public static boolean isEnabledValue(String modelName, int value) {
        AppIsoSpeed target = AppIsoSpeed.getFromValue(value);
        return target.isEnabled(modelName);
    }

    /**
     * Membership is exact and case-sensitive, so a model name with different spacing or case
     * matches no entry.
     */
    public boolean isEnabled(String modelName) {
        return enabledDevices.contains(modelName);
    }
    /**
     * Declaration order is ascending ISO, so the result runs from lowest to highest. A model that
     * appears in no list gets an empty list.
     */
    public static List<AppIsoSpeed> getEnabledList(String modelName) {
        List<AppIsoSpeed> enabledList = new ArrayList<>();
        for (AppIsoSpeed appShutterSpeed : AppIsoSpeed.values()) {
            if (appShutterSpeed.isEnabled(modelName)) {
                enabledList.add(appShutterSpeed);
            }
        }
        return enabledList;
    }
}
