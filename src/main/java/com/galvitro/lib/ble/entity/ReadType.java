/*
 * Names the read categories attached to each Characteristic constant.
 */
package com.galvitro.lib.ble.entity;

public enum ReadType {
    INFO,
    STATE,
    COMMANDS_EXECUTE,
    COMMANDS_OPTIONS,
    CAMERA_ERROR,
    APPLICATIONS,
    SINGLE_VALUE
};
