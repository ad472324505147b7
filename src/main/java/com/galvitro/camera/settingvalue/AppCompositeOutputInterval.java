/*
 * Holds fixed limits for the composite output interval: off, minimum, ten-minute maximum and
 * default.
 */
package com.galvitro.camera.settingvalue;

public class AppCompositeOutputInterval {
    public static final int OFF_VALUE = 0;
    public static final int MIN_VALUE = 60;
    public static final int MAX_VALUE_IN_MINUTES = 10;
    public static final int DEFAULT_VALUE = 60;
}
