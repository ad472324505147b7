package com.galvitro.lib.http.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which Open Spherical Camera API level the Wi-Fi connection to the camera speaks. OSC1 commands
 * carry a session id; OSC2 commands do not. Parcelable so that the service can hand it over AIDL;
 * a parcel carries the ordinal and is read back as the same constant, so callers may compare with
 * ==.
 */
public enum ConnectOscApiStatus implements Parcelable {
    UNCONNECTED,
    OSC1_CONNECTED,
    OSC2_CONNECTED;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<ConnectOscApiStatus> CREATOR = new Creator<ConnectOscApiStatus>() {
        @Override
        public ConnectOscApiStatus createFromParcel(Parcel source) {
            return values()[source.readInt()];
        }

        @Override
        public ConnectOscApiStatus[] newArray(int size) {
            return new ConnectOscApiStatus[size];
        }
    };
}
