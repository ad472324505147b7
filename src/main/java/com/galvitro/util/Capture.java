package com.galvitro.util;

/**
 * Integer constants for capture modes, plus interval-count bounds, where 0 stands for unlimited
 * shots and 1 is the smallest finite count.
 */
public class Capture {

    public static final int INTERVAL_NUMBER_INFINITY = 0; // infinity
    public static final int INTERVAL_NUMBER_MIN = 1;

    public static final int SINGLE_PHOTO = 0;
    public static final int INTERVAL = 1;
    public static final int COMPOSITE = 2;
    public static final int SELF_TIMER = 3;
    public static final int BRACKET = 4;
}
