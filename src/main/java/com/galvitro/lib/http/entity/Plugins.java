/*
 * Carries one plugin's identity (name, package, version, type), its run and boot flags, boot
 * options, exit status and message, filled from an Applications object, through setters, or from a
 * Parcel. The four identity strings drive equal(), while the flags and texts travel along
 * unchanged. writeToParcel and the Parcel constructor must list fields in the same order and with
 * the same encodings, since a Parcel carries no field names; CREATOR is how Android rebuilds
 * instances from that stream.
 */
package com.galvitro.lib.http.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Plugins implements Parcelable {

    private String pluginName;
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
     * Copies all twelve fields from an Applications object one to one, with the application name
     * becoming pluginName. The source is read once, so later changes to it are not reflected here.
     */
    public Plugins(Applications applications){
        this.pluginName = applications.getApplicationName();
        this.packageName = applications.getPackageName();
        this.version = applications.getVersion();
        this.type = applications.getType();
        this.running = applications.isRunning();
        this.foreground = applications.isForeground();
        this.boot = applications.isBoot();
        this.force = applications.isForce();
        this.bootOptions = applications.getBootOptions();
        this.webServer =applications.isWebServer();
        this.exitStatus = applications.getExitStatus();
        this.message = applications.getMessage();
    }

    /**
     * Identity check on pluginName, packageName, version and type only; running, boot, options,
     * status and message are ignored, so two snapshots of one plugin in different states compare
     * true. A null identity field on this object, or a null target, throws NullPointerException,
     * while a null field on the target just yields false.
     */
    public boolean equal(Plugins target){
        return this.pluginName.equals(target.getPluginName()) &&
                this.packageName.equals(target.getPackageName()) &&
                this.version.equals(target.getVersion()) &&
                this.type.equals(target.getType());
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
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
     * Leaves every String null and every flag false, so equal() on such an instance throws until
     * the identity fields are set.
     */
    public Plugins() {
    }

    @Override
    public int describeContents() {
        // Zero: no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.pluginName);
        dest.writeString(this.packageName);
        dest.writeString(this.version);
        dest.writeString(this.type);
        // Booleans travel as one byte, 1 or 0; the reader maps any non-zero byte back to true.
        dest.writeByte(this.running ? (byte) 1 : 0);
        dest.writeByte(this.foreground ? (byte) 1 : 0);
        dest.writeByte(this.boot ? (byte) 1 : 0);
        dest.writeByte(this.force ? (byte) 1 : 0);
        dest.writeString(this.bootOptions);
        dest.writeByte(this.webServer ? (byte) 1 : 0);
        dest.writeString(this.exitStatus);
        dest.writeString(this.message);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; swapping two reads would shift
     * values, e.g. version landing in packageName.
     */
    protected Plugins(Parcel in) {
        this.pluginName = in.readString();
        this.packageName = in.readString();
        this.version = in.readString();
        this.type = in.readString();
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
     * Android uses this static CREATOR to unmarshal Plugins from a Parcel and to size arrays of
     * them.
     */
    public static final Creator<Plugins> CREATOR = new Creator<Plugins>() {

        @Override
        public Plugins createFromParcel(Parcel source) {
            return new Plugins(source);
        }

        @Override
        public Plugins[] newArray(int size) {
            return new Plugins[size];
        }
    };


}
