/*
 * Maps each image filter option to its string value, a display-name string resource and the camera
 * model names that offer it. getFromValue turns a stored value back into a constant, and
 * getFromName does the same for a localized label. getEnabledList and getNameStringResourceIdList
 * build the per-model choice lists, keeping declaration order. The HDR entry is gated twice: by
 * model name and by a firmware check made while the list is built.
 */
package com.galvitro.camera.settingvalue;

import android.content.Context;

import com.galvitro.R;
import com.galvitro.ThetaApplicationException;
import com.galvitro.entity.CameraFirmVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum AppFilterOption {
    FILTER_OFF(
            "off",
            R.string.filter_off,
            Arrays.asList(
                    "RICOH THETA S",
                    "RICOH THETA SC",
                    "RICOH THETA V"
            )
    ),

    FILTER_MULTISHOT(
            "Noise Reduction",
            R.string.filter_multiShot,
            Arrays.asList(
                    "RICOH THETA S",
                    "RICOH THETA SC",
                    "RICOH THETA V"
            )
    ),

    FILTER_DR(
            "DR Comp",
            R.string.filter_dr_comp,
            Arrays.asList(
                    "RICOH THETA S",
                    "RICOH THETA SC",
                    "RICOH THETA V"
            )
    ),

    FILTER_HDR(
            "hdr",
            R.string.filter_hdr_auto,
            Arrays.asList(
                    "RICOH THETA S",
                    "RICOH THETA SC",
                    "RICOH THETA V"
            )
    );

    /**
     * FILTER_OFF has no firmware gate, so it appears in getEnabledList for any model in its list.
     */
    public static final AppFilterOption DEFAULT_FILTER_OPTION = FILTER_OFF;

    private String value;
    private int nameStringResourceId;
    private List<String> enabledDevices;

    AppFilterOption(String value, int nameStringResourceId, List<String> enabledDevices) {
        this.value = value;
        this.nameStringResourceId = nameStringResourceId;
        this.enabledDevices = enabledDevices;
    }

    public static AppFilterOption getFromValue(String value) {
        AppFilterOption[] filterOption = AppFilterOption.values();
        for (int i = 0; i < filterOption.length; i++) {
            if (filterOption[i].getValue().equals(value)) {
                return filterOption[i];
            }
        }
        return null;
    }

    /**
     * The name is compared with the text the context returns, so it must be in the context's
     * current locale; an unknown label or one in another language gives null.
     */
    public static AppFilterOption getFromName(String name, Context context) {
        AppFilterOption[] filterOption = AppFilterOption.values();
        for (int i = 0; i < filterOption.length; i++) {
            if (context.getString(filterOption[i].nameStringResourceId).equals(name)) {
                return filterOption[i];
            }
        }
        return null;
    }

    /**
     * The IDs follow the order of getEnabledList, so position i in a picker built from this list
     * matches position i of getEnabledList for the same model.
     */
    public static List<Integer> getNameStringResourceIdList(String modelName) {
        List<AppFilterOption> enabledList = getEnabledList(modelName);
        List<Integer> resIdList = new ArrayList<>();
        for (AppFilterOption appFilterOption : enabledList) {
            resIdList.add(appFilterOption.nameStringResourceId);
        }
        return resIdList;
    }

    public String getValue() {
        return this.value;
    }

    public int getNameStringResourceId() {
        return nameStringResourceId;
    }

    public String toString(Context context) {
        return context.getString(nameStringResourceId);
    }

    /**
     * The value must match one of the constants' values, because the looked-up constant is used
     * directly.
     */
    public static boolean isEnabledValue(String modelName, String value) {
        AppFilterOption target = AppFilterOption.getFromValue(value);
        return target.isEnabled(modelName);
    }

    public boolean isEnabled(String modelName) {
        return enabledDevices.contains(modelName);
    }
    /**
     * Walks the constants in declaration order and keeps those whose device list holds the exact
     * model string. For a listed model on firmware without HDR support, the result is FILTER_OFF,
     * FILTER_MULTISHOT, FILTER_DR.
     */
    public static List<AppFilterOption> getEnabledList(String modelName) {
        List<AppFilterOption> enabledList = new ArrayList<>();
        for (AppFilterOption appFilterOption : AppFilterOption.values()) {
            if (appFilterOption.isEnabled(modelName)) {
                try {
                    // HDR is offered only when the camera firmware supports it
                    if(appFilterOption == FILTER_HDR) {
                        // A new CameraFirmVersion is consulted on each call. If this throws
                        // ThetaApplicationException, the catch drops only HDR instead of failing
                        // the whole list.
                        if(new CameraFirmVersion().canSetFilterOptionHDR()) {
                            enabledList.add(appFilterOption);
                        }
                    } else {
                        enabledList.add(appFilterOption);
                    }
                } catch (ThetaApplicationException e) {
                    continue;
                }
            }
        }
        return enabledList;
    }
}
