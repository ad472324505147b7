/*
 * Carries the accepted minimum and maximum shot count across a Parcel as two ints, minNumber
 * first, written by writeToParcel and read back in that order by the constructor that CREATOR
 * calls.
 */
package com.galvitro.lib.http.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The range of _captureNumber the camera accepts, as camera.getOptions reports it.
 */
public class CaptureNumberSupport implements Parcelable {

    private int minNumber;
    private int maxNumber;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.minNumber);
        dest.writeInt(this.maxNumber);
    }

    /**
     * As the class's only constructor, it is the one way to make an instance here; its read order
     * must match the write order.
     */
    protected CaptureNumberSupport(Parcel in) {
        this.minNumber = in.readInt();
        this.maxNumber = in.readInt();
    }

    public static final Creator<CaptureNumberSupport> CREATOR = new Creator<CaptureNumberSupport>() {
        @Override
        public CaptureNumberSupport createFromParcel(Parcel source) {
            return new CaptureNumberSupport(source);
        }

        @Override
        public CaptureNumberSupport[] newArray(int size) {
            return new CaptureNumberSupport[size];
        }
    };
}
