/*
 * Holds one camera status snapshot: session, battery, capture progress, latest file, errors and
 * plugin flags. Gson fills it from JSON, by default matching the underscore-prefixed field names
 * as keys, and latestFileUri under any of three spellings; getters hide the underscores. update()
 * copies another snapshot's values into this instance in place, and the Parcelable methods move it
 * between Android components with a fixed field order shared by writeToParcel and the Parcel
 * constructor.
 */
package com.galvitro.lib.http.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class State implements Parcelable {

    private String sessionId;

    private float batteryLevel;

    private String _captureStatus;

    private int _recordedTime;

    private int _recordableTime;

    /**
     * Boxed Integer so a missing value stays null instead of becoming 0; the parcel code keeps
     * that null.
     */
    private Integer _capturedPictures;

    /**
     * Gson accepts any of these three JSON keys for this one field, so responses using either
     * spelling land here.
     */
    @SerializedName(value = "latestFileUri", alternate = {"_latestFileUri", "_latestFileUrl"})
    private String latestFileUri;

    private String _batteryState;

    /**
     * May be null when the JSON has no such key; the parcel methods carry null through.
     */
    private String[] _cameraError;

    private int _compositeShootingElapsedTime;

    private int cameraPower;

    private boolean _pluginRunning;

    private boolean _pluginWebServer;

    public State() {
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public float getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public String getCaptureStatus() {
        return _captureStatus;
    }

    public void setCaptureStatus(String _CaptureStatus) {
        this._captureStatus = _CaptureStatus;
    }

    public int getRecordedTime() {
        return _recordedTime;
    }

    public void setRecordedTime(int _RecordedTime) {
        this._recordedTime = _RecordedTime;
    }

    public int getRecordableTime() {
        return _recordableTime;
    }

    public void setRecordableTime(int _RecordableTime) {
        this._recordableTime = _RecordableTime;
    }

    /**
     * May return null; unboxing the result into an int throws NullPointerException in that case.
     */
    public Integer getCapturedPictures() {
        return _capturedPictures;
    }

    /**
     * Takes a primitive int, so this setter cannot restore the null state that getCapturedPictures
     * can report.
     */
    public void setCapturedPictures(int _capturedPictures) {
        this._capturedPictures = _capturedPictures;
    }

    public String getLatestFileUri() {
        return latestFileUri;
    }

    public void setLatestFileUri(String latestFileUri) {
        this.latestFileUri = latestFileUri;
    }

    public String getBatteryState() {
        return _batteryState;
    }

    public void setBatteryState(String _batteryState) {
        this._batteryState = _batteryState;
    }

    public String[] getCameraError() {
        return _cameraError;
    }

    public void setCameraError(String[] _cameraError) {
        this._cameraError = _cameraError;
    }

    public int getCompositeShootingElapsedTime() {
        return _compositeShootingElapsedTime;
    }

    public void setCompositeShootingElapsedTime(int _compositeShootingElapsedTime) {
        this._compositeShootingElapsedTime = _compositeShootingElapsedTime;
    }

    public int getCameraPower() {
        return cameraPower;
    }

    public void setCameraPower(int cameraPower) {
        this.cameraPower = cameraPower;
    }

    public boolean isPluginRunning() {
        return _pluginRunning;
    }

    public void setPluginRunning(boolean _pluginRunning) {
        this._pluginRunning = _pluginRunning;
    }

    public boolean isPluginWebServer() {
        return _pluginWebServer;
    }

    public void setPluginWebServer(boolean _pluginWebServer) {
        this._pluginWebServer = _pluginWebServer;
    }

    /**
     * Overwrites this snapshot with another's values so existing references to this object see the
     * new state. cameraPower is not copied and keeps its current value, and _cameraError shares
     * the source's array rather than a copy of it.
     */
    protected void update(State state) {
        sessionId = state.sessionId;
        batteryLevel = state.batteryLevel;
        _captureStatus = state._captureStatus;
        _recordedTime = state._recordedTime;
        _recordableTime = state._recordableTime;
        _capturedPictures = state._capturedPictures;
        latestFileUri = state.latestFileUri;
        _batteryState = state._batteryState;
        _cameraError = state._cameraError;
        _compositeShootingElapsedTime = state._compositeShootingElapsedTime;
        _pluginRunning = state._pluginRunning;
        _pluginWebServer = state._pluginWebServer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sessionId);
        // Order and types here must match the Parcel constructor field for field, since values are
        // read back by position.
        dest.writeFloat(this.batteryLevel);
        dest.writeString(this._captureStatus);
        dest.writeInt(this._recordedTime);
        dest.writeInt(this._recordableTime);
        // writeValue stores a type tag, so a null Integer round-trips as null; readValue in the
        // constructor pairs with it.
        dest.writeValue(this._capturedPictures);
        dest.writeString(this.latestFileUri);
        dest.writeString(this._batteryState);
        // writeStringArray also records null, which createStringArray turns back into null.
        dest.writeStringArray(this._cameraError);
        dest.writeInt(this._compositeShootingElapsedTime);
        dest.writeInt(this.cameraPower);
        // Flags go as single bytes, 1 for true and 0 for false, read back as != 0.
        dest.writeByte(this._pluginRunning ? (byte) 1 : 0);
        dest.writeByte(this._pluginWebServer ? (byte) 1 : 0);
    }

    protected State(Parcel in) {
        this.sessionId = in.readString();
        this.batteryLevel = in.readFloat();
        this._captureStatus = in.readString();
        this._recordedTime = in.readInt();
        this._recordableTime = in.readInt();
        // The class loader argument lets readValue resolve the tagged type; the cast accepts null.
        this._capturedPictures = (Integer) in.readValue(Integer.class.getClassLoader());
        this.latestFileUri = in.readString();
        this._batteryState = in.readString();
        this._cameraError = in.createStringArray();
        this._compositeShootingElapsedTime = in.readInt();
        this.cameraPower = in.readInt();
        this._pluginRunning = in.readByte() != 0;
        this._pluginWebServer = in.readByte() != 0;
    }

    public static final Creator<State> CREATOR = new Creator<State>() {

        @Override
        public State createFromParcel(Parcel source) {
            return new State(source);
        }

        @Override
        public State[] newArray(int size) {
            return new State[size];
        }
    };
}
