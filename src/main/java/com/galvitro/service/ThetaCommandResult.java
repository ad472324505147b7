/*
 * Lists the outcomes a camera command can report and makes them Parcelable by writing each
 * constant's ordinal as one int, which CREATOR maps back to the constant through values().
 */
package com.galvitro.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Enum for shooting result
 */
public enum ThetaCommandResult implements Parcelable {
    SUCCESS,
    SUCCESS_INTERVAL,
    CANCEL,
    FAIL_CAMERA_DISCONNECTED,
    FAIL_STORE_FULL,
    FAIL_SAVE_IMAGE,
    FAIL_DEVICE_BUSY,
    FAIL_ILLEGAL_STATE,
    FAIL_MODE_MISMATCH,
    FAIL_INVALID_PARAMETER,
    SUCCESS_COMPOSITE,SUCCESS_SELFTIMER,
    FAIL_BLE_CAMERA_ERROR;

    public static final Creator<ThetaCommandResult> CREATOR = new Creator<ThetaCommandResult>() {
        @Override
        public ThetaCommandResult createFromParcel(Parcel in) {
            // Both sides need the same constant order, e.g. CANCEL travels as 2; an int outside
            // the range throws ArrayIndexOutOfBoundsException.
            return values()[in.readInt()];
        }

        @Override
        public ThetaCommandResult[] newArray(int size) {
            return new ThetaCommandResult[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
