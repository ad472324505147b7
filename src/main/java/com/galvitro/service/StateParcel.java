/*
 * Holds a snapshot of the camera state taken from a StateResponseBody so it can be passed between
 * components as a Parcelable. setState copies each field from the response's state object;
 * writeToParcel and the Parcel constructor then flatten and rebuild those same fields. The two
 * must keep exactly the same order and types, since a Parcel is read back in sequence with no
 * field names.
 */
package com.galvitro.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvitro.lib.http.entity.StateResponseBody;

public class StateParcel implements Parcelable {

    /**
     * Android rebuilds instances through this; createFromParcel delegates to the Parcel
     * constructor.
     */
    public static final Creator<StateParcel> CREATOR = new Creator<StateParcel>() {
        @Override
        public StateParcel createFromParcel(Parcel in) {
            return new StateParcel(in);
        }

        @Override
        public StateParcel[] newArray(int size) {
            return new StateParcel[size];
        }
    };
    private String sessionId;
    private float batteryLevel;
    private String _captureStatus;
    private int _recordedTime;
    private int _recordableTime;
    private String _latestFileUri;
    private String _batteryState;
    private String[] _cameraError;
    private int _compositeShootingElapsedTime;


    @Override
    public int describeContents() {
        // Zero declares that no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(sessionId);
        parcel.writeFloat(batteryLevel);
        parcel.writeString(_captureStatus);
        parcel.writeInt(_recordedTime);
        parcel.writeInt(_recordableTime);
        parcel.writeString(_latestFileUri);
        parcel.writeString(_batteryState);
        // writeStringArray records the length before the entries, or a null marker, which
        // createStringArray reads back, so a null error list stays null.
        parcel.writeStringArray(_cameraError);
        parcel.writeInt(_compositeShootingElapsedTime);
    }

    public StateParcel() {
    }

    protected StateParcel(Parcel parcel) {
        sessionId = parcel.readString();
        batteryLevel = parcel.readFloat();
        _captureStatus = parcel.readString();
        _recordedTime = parcel.readInt();
        _recordableTime = parcel.readInt();
        _latestFileUri = parcel.readString();
        _batteryState = parcel.readString();
        _cameraError = parcel.createStringArray();
        _compositeShootingElapsedTime = parcel.readInt();
    }

    /**
     * Calls getState() afresh for every field; a response whose state is null throws
     * NullPointerException on the first line, before any field changes.
     */
    public void setState(StateResponseBody stateResponseBody) {
        this.sessionId = stateResponseBody.getState().getSessionId();
        this.batteryLevel = stateResponseBody.getState().getBatteryLevel();
        this._captureStatus = stateResponseBody.getState().getCaptureStatus();
        this._recordedTime = stateResponseBody.getState().getRecordedTime();
        this._recordableTime = stateResponseBody.getState().getRecordableTime();
        this._latestFileUri = stateResponseBody.getState().getLatestFileUri();
        this._batteryState = stateResponseBody.getState().getBatteryState();
        this._cameraError = stateResponseBody.getState().getCameraError();
        this._compositeShootingElapsedTime = stateResponseBody.getState().getCompositeShootingElapsedTime();
    }
}
