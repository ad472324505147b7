/*
 * Holds one shared constant, a selected frequency index of zero.
 */
package com.galvitro.util;

public class WlanFrequencySupport {

    public static final int FREQUENCY_SELECTED_INDEX = 0;

}
