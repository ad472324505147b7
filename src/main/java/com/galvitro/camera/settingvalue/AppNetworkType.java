/*
 * Maps the network operating mode strings AP and CL to constants, and checks whether a list of
 * supported modes includes CL.
 */
package com.galvitro.camera.settingvalue;

import java.util.Arrays;
import java.util.List;

/**
 * Network Operating Mode Camera Object
 */
public enum AppNetworkType {
    AP("AP"),
    CL("CL");


    public static final AppNetworkType DEFAULT = AP;
    private String value;


    AppNetworkType(String value) {
        this.value = value;
    }

    /**
     * Exact, case-sensitive match; any other string gives null.
     */
    public static AppNetworkType getFromValue(String networkMode) {
        for (AppNetworkType result : AppNetworkType.values()) {
            if (result.getValue().equals(networkMode)) {
                return result;
            }
        }
        return null;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Returns true only when the array holds the exact string CL. The array must not be null,
     * since Arrays.asList wraps it directly.
     */
    public static boolean isClModeSupport(String[] networkTypeSupport){
        List<String> support;
        support = Arrays.asList(networkTypeSupport);
        if (support.contains(AppNetworkType.CL.getValue())) {
            return true;
        }
        return false;
    }
}
