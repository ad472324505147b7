/*
 * Describes a video conversion request: a file URL plus size, projection, codec and top-bottom
 * correction, each kept as the exact string the request uses. Four nested enums tie each allowed
 * choice to one of the string constants, and their getFromValue methods map a string back to its
 * enum. The constructor takes enums but stores only their strings, so values outside the enums can
 * only arrive through a parcel. Two factories cover the equirectangular H.264 cases in 2K and 4K.
 */
package com.galvitro.lib.http.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ConvertVideoFormats extends Parameters implements Parcelable {

    private String fileUrl;

    private String size;

    private String projectionType;

    private String codec;

    private String topBottomCorrection;

    public static final String MOVIE_SIZE_4K = "3840x1920";
    public static final String MOVIE_SIZE_2K = "1920x960";

    public static final String PROJECTION_TYPE_EQUIRECTANGULAR = "Equirectangular";
    public static final String PROJECTION_TYPE_DUAL_FISHEYE = "Dual-Fisheye";

    public static final String MOVIE_CODEC_H264 = "H.264/MPEG-4 AVC";
    public static final String MOVIE_CODEC_H265 = "H.265/HEVC";

    public static final String TOP_BOTTOM_CORRECTION_APPLY = "Apply";
    public static final String TOP_BOTTOM_CORRECTION_DISAPPLY = "Disapply";

    public enum MovieSize {
        SIZE_4K(MOVIE_SIZE_4K),
        SIZE_2K(MOVIE_SIZE_2K);

        MovieSize(final String size) {
            this.size = size;
        }

        private String size;

        /**
         * size値の取得
         *
         * @return size値
         */
        public String getSize() {
            return this.size;
        }

        /**
         * Searches values() in order, matching exactly and case-sensitively. It returns null for
         * an unknown string or for null, since equals(null) is false. For example, "1920x960"
         * gives SIZE_2K, but "1920X960" gives null.
         */
        public static MovieSize getFromValue(String value) {
            for (MovieSize movieSize : values()) {
                if (movieSize.getSize().equals(value)) {
                    return movieSize;
                }
            }
            return null;
        }
    }

    public enum ProjectionType {
        EQUIRECTANGULAR(PROJECTION_TYPE_EQUIRECTANGULAR),
        DUAL_FISHEYE(PROJECTION_TYPE_DUAL_FISHEYE);

        private String projectionType;

        ProjectionType(final String projectionType) {
            this.projectionType = projectionType;
        }

        public String getProjectionType() {
            return this.projectionType;
        }

        /**
         * Same lookup for projection strings. Callers must handle null for anything other than the
         * two constants.
         */
        public static ProjectionType getFromValue(String value) {
            for (ProjectionType type : values()) {
                if (type.getProjectionType().equals(value)) {
                    return type;
                }
            }
            return null;
        }


    }

    public enum Codec {
        H264(MOVIE_CODEC_H264),
        H265(MOVIE_CODEC_H265);

        private String codec;

        Codec(final String codec) {
            this.codec = codec;
        }

        public String getCodec() {
            return this.codec;
        }

        /**
         * Same exact-match lookup for codec strings, returning null when nothing matches.
         */
        public static Codec getFromValue(String value) {
            for (Codec code : values()) {
                if (code.getCodec().equals(value)) {
                    return code;
                }
            }
            return null;
        }
    }

    public enum TopBottomCorrection {
        APPLY(TOP_BOTTOM_CORRECTION_APPLY),
        DISAPPLY(TOP_BOTTOM_CORRECTION_DISAPPLY);

        private String correction;

        TopBottomCorrection(final String correction) {
            this.correction = correction;
        }

        public String getCorrection() {
            return this.correction;
        }

        /**
         * Same exact-match lookup for correction strings, returning null when nothing matches.
         */
        public static TopBottomCorrection getFromValue(String value) {
            for (TopBottomCorrection correction : values()) {
                if (correction.getCorrection().equals(value)) {
                    return correction;
                }
            }
            return null;
        }

    }


    /**
     * Each enum argument must be non-null, because its getter is called right away. url is stored
     * as given, null included.
     */
    public ConvertVideoFormats(String url, MovieSize movieSize, ProjectionType type, Codec codec, TopBottomCorrection correction) {
        this.fileUrl = url;
        this.size = movieSize.getSize();
        this.projectionType = type.getProjectionType();
        this.codec = codec.getCodec();
        this.topBottomCorrection = correction.getCorrection();

    }

    /**
     * 2K Equirectangular H.264動画変換用フォーマットを生成する
     */
    public static ConvertVideoFormats create2kFormats(String url, TopBottomCorrection correction) {
        // Only the correction varies. Size, projection and codec are fixed to 1920x960,
        // Equirectangular and H.264/MPEG-4 AVC.
        return new ConvertVideoFormats(url, MovieSize.SIZE_2K, ProjectionType.EQUIRECTANGULAR,
                Codec.H264, correction);
    }

    /**
     * 4K Equirectangular H.264動画変換用フォーマットを生成する
     */
    public static ConvertVideoFormats create4kFormats(String url, TopBottomCorrection correction) {
        // Same as create2kFormats, except that the size string is 3840x1920.
        return new ConvertVideoFormats(url, MovieSize.SIZE_4K, ProjectionType.EQUIRECTANGULAR,
                Codec.H264, correction);
    }

    /**
     * Only the URL has a getter; the other four strings have none in this class.
     */
    public String getFileUrl() {
        return fileUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order URL, size, projection, codec, correction, and the Parcel
        // constructor reads in the same order. Because the strings themselves are stored, the
        // enums are not needed to rebuild the object.
        dest.writeString(this.fileUrl);
        dest.writeString(this.size);
        dest.writeString(this.projectionType);
        dest.writeString(this.codec);
        dest.writeString(this.topBottomCorrection);
    }

    protected ConvertVideoFormats(Parcel in) {
        this.fileUrl = in.readString();
        this.size = in.readString();
        this.projectionType = in.readString();
        this.codec = in.readString();
        this.topBottomCorrection = in.readString();
    }

    public static final Creator<ConvertVideoFormats> CREATOR = new Creator<ConvertVideoFormats>() {
        @Override
        public ConvertVideoFormats createFromParcel(Parcel source) {
            return new ConvertVideoFormats(source);
        }

        @Override
        public ConvertVideoFormats[] newArray(int size) {
            return new ConvertVideoFormats[size];
        }
    };
}
