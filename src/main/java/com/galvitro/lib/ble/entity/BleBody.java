/*
 * Pairs a Characteristic with the raw bytes meant for it; both are fixed at construction and
 * returned as stored.
 */
package com.galvitro.lib.ble.entity;

public class BleBody {
    private Characteristic characteristicUUID;
    private byte[] value;


    public BleBody(Characteristic charaUUID, byte[] value) {
        this.characteristicUUID = charaUUID;
        this.value = value;
    }

    public Characteristic getCharacteristicUUID() {
        return characteristicUUID;
    }

    public byte[] getValue() {
        return value;
    }
}
