/*
 * Holds the eleven fields of an info response body as a bean with getters and setters:
 * manufacturer, model, serial number, WLAN MAC address, firmware version, support URL, endpoints,
 * GPS and gyro flags, uptime and an array of api strings. It also implements Parcelable so an
 * instance can be passed between Android components. writeToParcel and the Parcel constructor move
 * those same eleven fields in the same order, and CREATOR is the entry point Android uses to
 * rebuild it.
 */
package com.galvitro.lib.http.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class InfoResponseBody extends CommandsResponseBody implements Parcelable {
    private String manufacturer;
    private String model;
    private String serialNumber;
    private String _wlanMacAddress;
    private String firmwareVersion;
    private String supportUrl;
    private EndPoints endpoints;
    private boolean gps;
    private boolean gyro;
    private int uptime;
    private String[] api;

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getWlanMacAddress() {
        return _wlanMacAddress;
    }

    public void setWlanMacAddress(String wlanMacAddress) {
        this._wlanMacAddress = wlanMacAddress;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getSupportUrl() {
        return supportUrl;
    }

    public void setSupportUrl(String supportUrl) {
        this.supportUrl = supportUrl;
    }

    public EndPoints getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(EndPoints endpoints) {
        this.endpoints = endpoints;
    }

    public boolean isGps() {
        return gps;
    }

    public void setGps(boolean gps) {
        this.gps = gps;
    }

    public boolean isGyro() {
        return gyro;
    }

    public void setGyro(boolean gyro) {
        this.gyro = gyro;
    }

    public int getUptime() {
        return uptime;
    }

    public void setUptime(int uptime) {
        this.uptime = uptime;
    }

    public String[] getApi() {
        return api;
    }

    public void setApi(String[] api) {
        this.api = api;
    }

    /**
     * Kept because declaring the Parcel constructor removes the implicit no-argument constructor.
     */
    public InfoResponseBody() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the eleven fields declared here are written, with nothing from CommandsResponseBody;
     * the constructor must read the same fields in the same order and types.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.manufacturer);
        dest.writeString(this.model);
        dest.writeString(this.serialNumber);
        dest.writeString(this._wlanMacAddress);
        dest.writeString(this.firmwareVersion);
        dest.writeString(this.supportUrl);
        // writeParcelable records the concrete class before its data and accepts null, which
        // readParcelable later returns as null.
        dest.writeParcelable(this.endpoints, flags);
        // Booleans travel as one byte each, 1 for true and 0 for false; the constructor treats any
        // non-zero byte as true.
        dest.writeByte(this.gps ? (byte) 1 : (byte) 0);
        dest.writeByte(this.gyro ? (byte) 1 : (byte) 0);
        dest.writeInt(this.uptime);
        // writeStringArray also handles a null array, which createStringArray in the constructor
        // turns back into null rather than an empty array.
        dest.writeStringArray(this.api);
    }

    protected InfoResponseBody(Parcel in) {
        this.manufacturer = in.readString();
        this.model = in.readString();
        this.serialNumber = in.readString();
        this._wlanMacAddress = in.readString();
        this.firmwareVersion = in.readString();
        this.supportUrl = in.readString();
        // The EndPoints class loader is passed so the class name recorded by writeParcelable can
        // be resolved when reading.
        this.endpoints = in.readParcelable(EndPoints.class.getClassLoader());
        this.gps = in.readByte() != 0;
        this.gyro = in.readByte() != 0;
        this.uptime = in.readInt();
        this.api = in.createStringArray();
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances and arrays; createFromParcel
     * delegates to the protected constructor.
     */
    public static final Parcelable.Creator<InfoResponseBody> CREATOR = new Parcelable.Creator<InfoResponseBody>() {
        @Override
        public InfoResponseBody createFromParcel(Parcel source) {
            return new InfoResponseBody(source);
        }

        @Override
        public InfoResponseBody[] newArray(int size) {
            return new InfoResponseBody[size];
        }
    };
}
