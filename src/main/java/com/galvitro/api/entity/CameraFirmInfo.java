/*
 * Holds the model, firmware version and serial number as three strings, and carries them across a
 * Parcel so they can be handed between components.
 */
package com.galvitro.api.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model, firmware version and serial number that the connected camera reports. It is handed to
 * the firmware fragments as a Parcelable argument.
 */
public class CameraFirmInfo implements Parcelable {

    private String modelName;

    private String firmwareVersion;

    private String serialNumber;

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public CameraFirmInfo() {
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no special contents are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in CameraFirmInfo(Parcel).
        dest.writeString(this.modelName);
        dest.writeString(this.firmwareVersion);
        dest.writeString(this.serialNumber);
    }

    /**
     * Reads the strings in the order writeToParcel wrote them: model, then firmware version, then
     * serial number; a null written is read back as null.
     */
    protected CameraFirmInfo(Parcel in) {
        this.modelName = in.readString();
        this.firmwareVersion = in.readString();
        this.serialNumber = in.readString();
    }

    /**
     * The Parcelable machinery uses this creator to rebuild instances from a Parcel and to size
     * arrays of them.
     */
    public static final Creator<CameraFirmInfo> CREATOR = new Creator<CameraFirmInfo>() {
        @Override
        public CameraFirmInfo createFromParcel(Parcel source) {
            return new CameraFirmInfo(source);
        }

        @Override
        public CameraFirmInfo[] newArray(int size) {
            return new CameraFirmInfo[size];
        }
    };
}
