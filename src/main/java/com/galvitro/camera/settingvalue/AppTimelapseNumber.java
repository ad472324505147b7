/*
 * Default of 0 and upper bound of 200 for the time-lapse number setting.
 */
package com.galvitro.camera.settingvalue;

public class AppTimelapseNumber {
    public final static int DEFAULT_VALUE = 0;
    public final static int MAX_VALUE = 200;
}
