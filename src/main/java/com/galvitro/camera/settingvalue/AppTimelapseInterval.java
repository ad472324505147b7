/*
 * Constants for the time-lapse interval setting: a maximum in minutes, several minimums in
 * seconds, and a default.
 */
package com.galvitro.camera.settingvalue;

public class AppTimelapseInterval {
    public final static int MAX_VALUE_IN_MINUTES = 60;
    public final static int MIN_VALUE_IN_SECONDS_WITH_FINE = 8;
    public final static int MIN_VALUE_IN_SECONDS_WITH_NORMAL = 5;
    public final static int MIN_VALUE_IN_THETA_V_SECONDS_WITH_FINE = 4;

    public final static int DEFAULT_VALUE = 8;
}
