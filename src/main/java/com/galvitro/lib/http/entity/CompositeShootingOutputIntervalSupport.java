/*
 * Carries the minimum, maximum and step of the output interval across a Parcel as three ints,
 * written by writeToParcel and read back by the protected constructor that CREATOR calls.
 */
package com.galvitro.lib.http.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The range and step of _compositeShootingOutputInterval (seconds), as camera.getOptions reports it.
 */
public class CompositeShootingOutputIntervalSupport implements Parcelable {

    private int minInterval;
    private int maxInterval;
    private int stepSize;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order min, max, step is the Parcel layout; the constructor reads by position, so
        // changing the order here without changing it there would read each value into the wrong
        // field.
        dest.writeInt(this.minInterval);
        dest.writeInt(this.maxInterval);
        dest.writeInt(this.stepSize);
    }

    protected CompositeShootingOutputIntervalSupport(Parcel in) {
        this.minInterval = in.readInt();
        this.maxInterval = in.readInt();
        this.stepSize = in.readInt();
    }

    public static final Creator<CompositeShootingOutputIntervalSupport> CREATOR = new Creator<CompositeShootingOutputIntervalSupport>() {
        @Override
        public CompositeShootingOutputIntervalSupport createFromParcel(Parcel source) {
            return new CompositeShootingOutputIntervalSupport(source);
        }

        @Override
        public CompositeShootingOutputIntervalSupport[] newArray(int size) {
            return new CompositeShootingOutputIntervalSupport[size];
        }
    };
}
