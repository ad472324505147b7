/*
 * Holds one application's description as plain fields with getters and setters, and moves it
 * across Android component or process boundaries through Parcelable. writeToParcel and the Parcel
 * constructor form a pair: each writes or reads the fields in the same fixed order, with strings
 * as strings and booleans as single bytes, so adding or reordering a field means changing both in
 * step. CREATOR is what Android calls to rebuild instances from a parcel. isExtended is the only
 * method with logic of its own.
 */
package com.galvitro.lib.http.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Applications implements Parcelable {
    public static final String APPLICATION_TYPE_EXTENDED = "extended";

    private String applicationName;
    private String packageName;
    private String version;
    private String type;
    private boolean running;
    private boolean foreground;
    private boolean boot;
    private boolean force;
    private String bootOptions;
    private boolean webServer;
    private String exitStatus;
    private String message;

    /**
     * True only when type is exactly "extended", and case matters. type must be set first, because
     * equals is called on the field and a null type throws NullPointerException.
     */
    public boolean isExtended() {
        return type.equals(APPLICATION_TYPE_EXTENDED);
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public boolean isBoot() {
        return boot;
    }

    public void setBoot(boolean boot) {
        this.boot = boot;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public String getBootOptions() {
        return bootOptions;
    }

    public void setBootOptions(String bootOptions) {
        this.bootOptions = bootOptions;
    }

    public boolean isWebServer() {
        return webServer;
    }

    public void setWebServer(boolean webServer) {
        this.webServer = webServer;
    }

    public String getExitStatus() {
        return exitStatus;
    }

    public void setExitStatus(String exitStatus) {
        this.exitStatus = exitStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }


    /**
     * Leaves every string null and every flag false, so isExtended cannot be called until setType
     * has run.
     */
    public Applications() {
    }

    @Override
    public int describeContents() {
        // Only strings and bytes are written, with no file descriptors, so there are no special
        // content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format: applicationName, packageName, version, type, four
        // flag bytes, bootOptions, the webServer byte, exitStatus, message. The Parcel constructor
        // must read in exactly this order.
        dest.writeString(this.applicationName);
        dest.writeString(this.packageName);
        dest.writeString(this.version);
        dest.writeString(this.type);
        // Each boolean becomes one byte, 1 for true and 0 for false.
        dest.writeByte(this.running ? (byte) 1 : (byte) 0);
        dest.writeByte(this.foreground ? (byte) 1 : (byte) 0);
        dest.writeByte(this.boot ? (byte) 1 : (byte) 0);
        dest.writeByte(this.force ? (byte) 1 : (byte) 0);
        dest.writeString(this.bootOptions);
        dest.writeByte(this.webServer ? (byte) 1 : (byte) 0);
        dest.writeString(this.exitStatus);
        dest.writeString(this.message);
    }

    /**
     * Must mirror writeToParcel field by field. Reading a byte where a string was written shifts
     * every later field.
     */
    protected Applications(Parcel in) {
        this.applicationName = in.readString();
        this.packageName = in.readString();
        this.version = in.readString();
        this.type = in.readString();
        // Any non-zero byte reads back as true, so a written 1 restores true and a written 0
        // restores false.
        this.running = in.readByte() != 0;
        this.foreground = in.readByte() != 0;
        this.boot = in.readByte() != 0;
        this.force = in.readByte() != 0;
        this.bootOptions = in.readString();
        this.webServer = in.readByte() != 0;
        this.exitStatus = in.readString();
        this.message = in.readString();
    }

    /**
     * Android calls createFromParcel to rebuild an instance and newArray to size arrays of them,
     * and both simply delegate.
     */
    public static final Creator<Applications> CREATOR = new Creator<Applications>() {
        @Override
        public Applications createFromParcel(Parcel source) {
            return new Applications(source);
        }

        @Override
        public Applications[] newArray(int size) {
            return new Applications[size];
        }
    };
}
