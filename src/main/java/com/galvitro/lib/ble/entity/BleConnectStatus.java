package com.galvitro.lib.ble.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of the Bluetooth LE link to the camera: SCANNING while BleConnector looks for the device,
 * CONNECTED once its services are discovered. Parcelable so that the service can hand it over
 * AIDL; a parcel carries the ordinal and is read back as the same constant, so callers may compare
 * with ==.
 */
public enum BleConnectStatus implements Parcelable {
    UNCONNECTED,
    SCANNING,
    CONNECTED;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<BleConnectStatus> CREATOR = new Creator<BleConnectStatus>() {
        @Override
        public BleConnectStatus createFromParcel(Parcel source) {
            return values()[source.readInt()];
        }

        @Override
        public BleConnectStatus[] newArray(int size) {
            return new BleConnectStatus[size];
        }
    };
}
