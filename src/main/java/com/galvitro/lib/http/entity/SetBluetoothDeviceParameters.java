package com.galvitro.lib.http.entity;

/**
 * Parameters of camera._setBluetoothDevice: the UUID the phone registers under.
 */
public class SetBluetoothDeviceParameters extends Parameters {

    private String uuid;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
