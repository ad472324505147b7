/*
 * Holds composite-time limits: an off value, a minimum of 600 also given as 10 minutes, a 24-hour
 * maximum, a minimum shot count and a default.
 */
package com.galvitro.camera.settingvalue;

public class AppCompositeTime {
    public static final int OUTPUT_OFF_VALUE = 0;
    public static final int MIN_VALUE = 600;
    public static final int MIN_VALUE_IN_MINUTES = 10;
    public static final int MAX_VALUE_IN_HOURS = 24;
    public static final int MIN_SHOOTHING_NUMBER = 1;
    public static final int DEFAULT_VALUE = 600;
}
