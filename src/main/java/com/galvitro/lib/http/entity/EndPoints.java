/*
 * Holds four port values as strings: plain HTTP and HTTPS, each with a separate updates port. It
 * carries them through a Parcel, and writeToParcel and the Parcel constructor handle the fields in
 * the same order, httpPort, httpUpdatesPort, httpsPort, httpsUpdatesPort, which both must keep.
 */
package com.galvitro.lib.http.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class EndPoints implements Parcelable {

    /**
     * Ports are kept as strings, so no range or number check happens, and a null stays null
     * through the parcel.
     */
    private String httpPort;
    private String httpUpdatesPort;
    private String httpsPort;
    private String httpsUpdatesPort;

    public String getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(String httpPort) {
        this.httpPort = httpPort;
    }

    public String getHttpUpdatesPort() {
        return httpUpdatesPort;
    }

    public void setHttpUpdatesPort(String httpUpdatesPort) {
        this.httpUpdatesPort = httpUpdatesPort;
    }

    public String getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(String httpsPort) {
        this.httpsPort = httpsPort;
    }

    public String getHttpsUpdatesPort() {
        return httpsUpdatesPort;
    }

    public void setHttpsUpdatesPort(String httpsUpdatesPort) {
        this.httpsUpdatesPort = httpsUpdatesPort;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.httpPort);
        dest.writeString(this.httpUpdatesPort);
        dest.writeString(this.httpsPort);
        dest.writeString(this.httpsUpdatesPort);
    }

    /**
     * Leaves all four ports null until they are set.
     */
    public EndPoints() {
    }

    protected EndPoints(Parcel in) {
        this.httpPort = in.readString();
        this.httpUpdatesPort = in.readString();
        this.httpsPort = in.readString();
        this.httpsUpdatesPort = in.readString();
    }

    /**
     * Android uses this to rebuild instances, and both methods simply delegate.
     */
    public static final Creator<EndPoints> CREATOR = new Creator<EndPoints>() {
        @Override
        public EndPoints createFromParcel(Parcel source) {
            return new EndPoints(source);
        }

        @Override
        public EndPoints[] newArray(int size) {
            return new EndPoints[size];
        }
    };
}
