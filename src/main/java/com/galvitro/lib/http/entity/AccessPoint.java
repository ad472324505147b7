/*
 * Holds one access point's settings, filled through its setters, and moves them between components
 * as a Parcel. writeToParcel and the Parcel constructor must list the nine fields in the same
 * order with matching types, because a Parcel is read back by position: a field added to one and
 * not the other shifts every later value. CREATOR is the hook Android calls to rebuild an instance
 * from a Parcel or to size an array of them.
 */
package com.galvitro.lib.http.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One access point the camera joins in client mode, as camera._listAccessPoints lists it.
 * Parcelable so that it can go into a dialog's arguments.
 */
public class AccessPoint implements Parcelable {

    private String ssid;
    private boolean ssidStealth;
    private String security;
    private String password;
    /**
     * Written and read as a plain int, with no range check in this class.
     */
    private int connectionPriority;
    private String ipAddressAllocation;
    private String ipAddress;
    private String subnetMask;
    private String defaultGateway;

    /**
     * Starts with every field at its Java default (null strings, false, 0), so an access point is
     * built field by field through the setters.
     */
    public AccessPoint() {
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public boolean getSsidStealth() {
        return ssidStealth;
    }

    public void setSsidStealth(boolean ssidStealth) {
        this.ssidStealth = ssidStealth;
    }

    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getConnectionPriority() {
        return connectionPriority;
    }

    public void setConnectionPriority(int connectionPriority) {
        this.connectionPriority = connectionPriority;
    }

    public String getIpAddressAllocation() {
        return ipAddressAllocation;
    }

    public void setIpAddressAllocation(String ipAddressAllocation) {
        this.ipAddressAllocation = ipAddressAllocation;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }

    public String getDefaultGateway() {
        return defaultGateway;
    }

    public void setDefaultGateway(String defaultGateway) {
        this.defaultGateway = defaultGateway;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.ssid);
        // The boolean goes into the Parcel as one byte, 1 for true and 0 for false; the
        // constructor turns it back with != 0, so any nonzero byte reads as true.
        dest.writeByte(this.ssidStealth ? (byte) 1 : (byte) 0);
        dest.writeString(this.security);
        dest.writeString(this.password);
        dest.writeInt(this.connectionPriority);
        dest.writeString(this.ipAddressAllocation);
        dest.writeString(this.ipAddress);
        dest.writeString(this.subnetMask);
        dest.writeString(this.defaultGateway);
    }

    /**
     * Reads the fields in writeToParcel's order.
     */
    protected AccessPoint(Parcel in) {
        this.ssid = in.readString();
        this.ssidStealth = in.readByte() != 0;
        this.security = in.readString();
        this.password = in.readString();
        this.connectionPriority = in.readInt();
        this.ipAddressAllocation = in.readString();
        this.ipAddress = in.readString();
        this.subnetMask = in.readString();
        this.defaultGateway = in.readString();
    }

    /**
     * Android looks this field up by the name CREATOR to rebuild instances, so it has to stay
     * public, static and named exactly this.
     */
    public static final Creator<AccessPoint> CREATOR = new Creator<AccessPoint>() {
        @Override
        public AccessPoint createFromParcel(Parcel source) {
            return new AccessPoint(source);
        }

        @Override
        public AccessPoint[] newArray(int size) {
            return new AccessPoint[size];
        }
    };
}
