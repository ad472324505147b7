/*
 * Carries the accepted minimum and maximum interval across a Parcel: writeToParcel writes
 * minInterval, then maxInterval, and the protected constructor, called by CREATOR, reads them in
 * that order.
 */
package com.galvitro.lib.http.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The range of _captureInterval (seconds) the camera accepts, as camera.getOptions reports it.
 */
public class CaptureIntervalSupport implements Parcelable {

    private int minInterval;
    private int maxInterval;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.minInterval);
        dest.writeInt(this.maxInterval);
    }

    /**
     * This is the only constructor, so every instance of this class is rebuilt from a Parcel;
     * swapping the two reads would exchange the minimum and maximum.
     */
    protected CaptureIntervalSupport(Parcel in) {
        this.minInterval = in.readInt();
        this.maxInterval = in.readInt();
    }

    public static final Creator<CaptureIntervalSupport> CREATOR = new Creator<CaptureIntervalSupport>() {
        @Override
        public CaptureIntervalSupport createFromParcel(Parcel source) {
            return new CaptureIntervalSupport(source);
        }

        @Override
        public CaptureIntervalSupport[] newArray(int size) {
            return new CaptureIntervalSupport[size];
        }
    };
}
