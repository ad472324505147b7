/*
 * Carries the minimum, maximum and step of the shooting time across a Parcel as three ints:
 * writeToParcel writes minTime, maxTime and stepSize, and the protected constructor, used by
 * CREATOR, reads them in that order.
 */
package com.galvitro.lib.http.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The range and step of _compositeShootingTime (seconds), as camera.getOptions reports it.
 */
public class CompositeShootingTimeSupport implements Parcelable {

    private int minTime;
    private int maxTime;
    private int stepSize;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.minTime);
        dest.writeInt(this.maxTime);
        dest.writeInt(this.stepSize);
    }

    /**
     * This is the class's only constructor; because a Parcel is read by position, it must mirror
     * writeToParcel line for line.
     */
    protected CompositeShootingTimeSupport(Parcel in) {
        this.minTime = in.readInt();
        this.maxTime = in.readInt();
        this.stepSize = in.readInt();
    }

    public static final Creator<CompositeShootingTimeSupport> CREATOR = new Creator<CompositeShootingTimeSupport>() {
        @Override
        public CompositeShootingTimeSupport createFromParcel(Parcel source) {
            return new CompositeShootingTimeSupport(source);
        }

        @Override
        public CompositeShootingTimeSupport[] newArray(int size) {
            return new CompositeShootingTimeSupport[size];
        }
    };
}
