/*
 * Keeps a camera's last known fingerprint, State and Options, and compares or merges them with a
 * newer snapshot. A snapshot is built from a StateResponseBody plus separately obtained Options.
 * checkCameraStatus reports the first kind of change it finds, and update folds the newer snapshot
 * into this one. The three fields also travel through a Parcel, written and read in the order
 * fingerprint, state, options.
 */
package com.galvitro.lib.http.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CameraState implements Parcelable {

    private String fingerprint;
    private State state;
    private Options options;
    private static final long serialVersionUID = -7329057529870397269L;

    /**
     * Each constant names one kind of difference that checkCameraStatus can report. Only one is
     * returned per call, even when several differ.
     */
    public enum ChangedStatus {
        NO_CHANGED,
        CHANGE_SESSION_ID,
        CHANGE_BATTERY_LEVEL,
        CHANGE_CAPTURE_STATUS,
        CHANGE_RECORDED_TIME,
        CHANGE_RECORDABLE_TIME,
        CHANGE_CAPTURED_PICTURES,
        CHANGE_LATEST_FILE_URI,
        CHANGE_BATTERY_STATE,
        CHANGE_COMPOSITE_SHOOTING_ELAPSED_TIME,
        CHANGE_CAPTURE_MODE,
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setState(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * response supplies the fingerprint and state, and _options is stored as given. response must
     * be non-null.
     */
    public CameraState(StateResponseBody response, Options _options) {
        this.fingerprint = response.getFingerprint();
        this.state = response.getState();
        this.options = _options;

    }

    /**
     * Checks run in a fixed priority order and the first hit wins. For example, if the session ID
     * and battery level both differ, only CHANGE_SESSION_ID is returned. A matching fingerprint
     * with an unchanged capture mode ends the check at once, even when other state values differ.
     * The session ID, capture status and latest file URI checks are skipped when this side's value
     * is null. Battery state and capture mode are compared without that guard, so they must be set
     * once earlier checks fall through.
     */
    public ChangedStatus checkCameraStatus(CameraState checkTarget) {
        State targetState = checkTarget.getState();
        Options targetOptions = checkTarget.getOptions();

        // fingerprintが同じでかつCaptureModeが変化していなければステータス変更なし
        if (this.fingerprint != null
                && this.fingerprint.equals(checkTarget.getFingerprint())
                && this.options.getCaptureMode() != null
                && this.options.getCaptureMode().equals(targetOptions.getCaptureMode())) {
            return ChangedStatus.NO_CHANGED;
        }
        // SessionIdが異なればSessionIDが変化しているため再起動されたと判断
        if (this.state.getSessionId() != null
                && !this.state.getSessionId().equals(targetState.getSessionId())) {
            return ChangedStatus.CHANGE_SESSION_ID;
        }
        // バッテリー残量が変化している
        if (this.state.getBatteryLevel() != targetState.getBatteryLevel()) {
            return ChangedStatus.CHANGE_BATTERY_LEVEL;
        }
        // 撮影ステータスが変化している
        if (this.state.getCaptureStatus() != null
                && !this.state.getCaptureStatus().equals(targetState.getCaptureStatus())) {
            return ChangedStatus.CHANGE_CAPTURE_STATUS;
        }
        // 録画時間が変化している
        if (this.state.getRecordedTime() != targetState.getRecordedTime()) {
            return ChangedStatus.CHANGE_RECORDED_TIME;
        }
        // 録画可能時間が変化している
        if (this.state.getRecordableTime() != targetState.getRecordableTime()) {
            return ChangedStatus.CHANGE_RECORDABLE_TIME;
        }
        // 撮影枚数が変化している
        if (this.state.getCapturedPictures() != targetState.getCapturedPictures()) {
            return ChangedStatus.CHANGE_CAPTURED_PICTURES;
        }
        // 最新のファイルが変化している
        if (this.state.getLatestFileUri() != null
                && !this.state.getLatestFileUri().equals(targetState.getLatestFileUri())) {
            return ChangedStatus.CHANGE_LATEST_FILE_URI;
        }
        // バッテリーの状態が変化している
        if (!this.state.getBatteryState().equals(targetState.getBatteryState())) {
            return ChangedStatus.CHANGE_BATTERY_STATE;
        }
        // 合成撮影の経過時間が変化している
        if (this.state.getCompositeShootingElapsedTime() != targetState.getCompositeShootingElapsedTime()) {
            return ChangedStatus.CHANGE_COMPOSITE_SHOOTING_ELAPSED_TIME;
        }
        // CaptureModeが変化している場合
        if (!this.options.getCaptureMode().equals(targetOptions.getCaptureMode())) {
            return ChangedStatus.CHANGE_CAPTURE_MODE;
        }

        // Reached when the fingerprint differs, or the capture mode is null, but none of the
        // listed fields differ.
        return ChangedStatus.NO_CHANGED;
    }


    // fingerprint・State・Optionsを更新する
    public void update(CameraState updateState) {
        // The fingerprint is replaced, while State and Options are merged in place through their
        // own update methods. This object's State and Options must therefore already exist.
        this.fingerprint = updateState.fingerprint;
        this.getState().update(updateState.getState());
        this.getOptions().update(updateState.getOptions());
    }

    /**
     * Leaves all three fields null. update and checkCameraStatus need them set first, for example
     * through readFromParcel.
     */
    public CameraState() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Refills an existing instance with the same reads, in the same order, as the Parcel
     * constructor.
     */
    public void readFromParcel(Parcel in) {
        this.fingerprint = in.readString();
        this.state = in.readParcelable(State.class.getClassLoader());
        this.options = in.readParcelable(Options.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order written here is the order both readers expect.
        dest.writeString(this.fingerprint);
        dest.writeParcelable(this.state, flags);
        dest.writeParcelable(this.options, flags);
    }

    protected CameraState(Parcel in) {
        this.fingerprint = in.readString();
        this.state = in.readParcelable(State.class.getClassLoader());
        this.options = in.readParcelable(Options.class.getClassLoader());
    }

    public static final Creator<CameraState> CREATOR = new Creator<CameraState>() {
        @Override
        public CameraState createFromParcel(Parcel source) {
            return new CameraState(source);
        }

        @Override
        public CameraState[] newArray(int size) {
            return new CameraState[size];
        }
    };
}
