/*
 * Wraps one Options value; unset, it stays null and so out of the JSON.
 */
package com.galvitro.lib.http.entity;

/**
 * Parameters of camera._setMySetting on OSC2.
 */
public class MySettingSetOptionsParameters extends MySettingParameters {

    private Options options;

    public void setOptions(Options options) {
        this.options = options;
    }
}
