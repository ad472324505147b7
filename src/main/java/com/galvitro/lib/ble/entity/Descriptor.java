/*
 * Lists the characteristics that carry a descriptor entry, each constant wrapping one
 * Characteristic. hasDescriptor answers whether a given characteristic is among them.
 * Characteristics absent from this list, such as the camera information entries, report false.
 */
package com.galvitro.lib.ble.entity;

public enum Descriptor {
    CAMERA_POWER_PERMISSION(Characteristic.CAMERA_POWER_CHARA_UUID),
    BATTERY_LEVEL_CHARA_PERMISSION(Characteristic.BATTERY_LEVEL_CHARA_UUID),
    BATTERY_STATUS_CHARA_PERMISSION(Characteristic.BATTERY_STATUS_CHARA_UUID),
    COMMAND_ERROR_DESCRIPTION_CHARA_PERMISSION(Characteristic.COMMAND_ERROR_DESCRIPTION_CHARA_UUID),
    BOOT_EXTENDED_APPLICATION_PERMISSION(Characteristic.BOOT_EXTENDED_APPLICATION_CHARA_UUID),

    RECORDED_TIME_CHARA_PERMISSION(Characteristic.RECORDED_TIME_CHARA_UUID),
    CAMERA_ERROR_CHARA_PERMISSION(Characteristic.CAMERA_ERROR_CHARA_UUID),
    TAKE_PICTURE_CHARA_PERMISSION(Characteristic.TAKE_PICTURE_CHARA_UUID),
    CONTINUOUS_SHOOTING_CHARA_PERMISSION(Characteristic.CONTINUOUS_SHOOTING_CHARA_UUID),
    COUNTDOWN_STATUS_CHARA_PERMISSION(Characteristic.COUNTDOWN_STATUS_CHARA_UUID),
    CAPTURE_MODE_CHARA_PERMISSION(Characteristic.CAPTURE_MODE_CHARA_UUID),
    NETWORK_TYPE_CHARA_PERMISSION(Characteristic.NETWORK_TYPE_CHARA_UUID);

    private Characteristic mCharacteristic;

    Descriptor(Characteristic characteristic) {
        this.mCharacteristic = characteristic;
    }

    /**
     * Stops at the first constant whose characteristic matches, and enum equals is identity, so
     * the result is true only for listed constants. A null argument gives false rather than an
     * exception, because each stored characteristic is non-null and equals(null) is false.
     */
    static public boolean hasDescriptor(Characteristic characteristic) {
        boolean ret = false;
        for (Descriptor d : Descriptor.values()) {
            if ( d.getCharacteristic().equals(characteristic) ) {
                ret =true;
                break;
            }
        }
        return ret;
    }

    public Characteristic getCharacteristic() {
        return mCharacteristic;
    }
}
