package com.galvitro.lib.http.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The gpsInfo option: position and time the camera writes into the files it takes. A latitude
 * and longitude of 65535 turn the camera's position recording off.
 */
public class GpsInfo implements Parcelable {

    /**
     * Position recording off.
     */
    public static final GpsInfo DISABLED_GPS = new GpsInfo(65535, 65535, 0, null);

    private double lat;
    private double lng;
    private double _altitude;
    private Date _dateTimeZone;

    public GpsInfo(double lat, double lng, double altitude, Date dateTimeZone) {
        this.lat = lat;
        this.lng = lng;
        this._altitude = altitude;
        this._dateTimeZone = dateTimeZone;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public double getAltitude() {
        return _altitude;
    }

    public Date getDateTimeZone() {
        return _dateTimeZone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lng);
        dest.writeDouble(this._altitude);
        // null is written as -1 ms, as Options does for its dateTimeZone.
        dest.writeLong(this._dateTimeZone != null ? this._dateTimeZone.getTime() : -1);
    }

    /**
     * Reads the fields in writeToParcel's order.
     */
    protected GpsInfo(Parcel in) {
        this.lat = in.readDouble();
        this.lng = in.readDouble();
        this._altitude = in.readDouble();
        long time = in.readLong();
        this._dateTimeZone = time == -1 ? null : new Date(time);
    }

    public static final Creator<GpsInfo> CREATOR = new Creator<GpsInfo>() {
        @Override
        public GpsInfo createFromParcel(Parcel source) {
            return new GpsInfo(source);
        }

        @Override
        public GpsInfo[] newArray(int size) {
            return new GpsInfo[size];
        }
    };
}
