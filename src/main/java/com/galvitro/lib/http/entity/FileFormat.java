/*
 * Holds the fileFormat option's fields, set through the constructors or setters, and moves them
 * across a Parcel. The four fields go out in the order type, width, height, codec, and the Parcel
 * constructor reads them back in that order for CREATOR.
 */
package com.galvitro.lib.http.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The fileFormat option: type ("jpeg" or "mp4"), width and height in pixels, and the video codec
 * (_codec, e.g. "H.264/MPEG-4 AVC"; null on models without a codec choice).
 */
public class FileFormat implements Parcelable {

    private String type;
    private Integer width;
    private Integer height;
    private String _codec;

    /**
     * Leaves all four fields null; the four-argument constructor fills them at once.
     */
    public FileFormat() {
    }

    public FileFormat(String type, Integer width, Integer height, String codec) {
        this.type = type;
        this.width = width;
        this.height = height;
        this._codec = codec;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public String getCodec() {
        return _codec;
    }

    public void setCodec(String codec) {
        this._codec = codec;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        // writeValue tags the value with its type and handles null, so an absent width or height
        // stays null after the round trip; writeInt would unbox the Integer and throw on null.
        dest.writeValue(this.width);
        dest.writeValue(this.height);
        dest.writeString(this._codec);
    }

    /**
     * Reads the fields in writeToParcel's order.
     */
    protected FileFormat(Parcel in) {
        this.type = in.readString();
        // readValue gives null back for a null written by writeValue, and an Integer otherwise.
        this.width = (Integer) in.readValue(Integer.class.getClassLoader());
        this.height = (Integer) in.readValue(Integer.class.getClassLoader());
        this._codec = in.readString();
    }

    public static final Creator<FileFormat> CREATOR = new Creator<FileFormat>() {
        @Override
        public FileFormat createFromParcel(Parcel source) {
            return new FileFormat(source);
        }

        @Override
        public FileFormat[] newArray(int size) {
            return new FileFormat[size];
        }
    };
}
