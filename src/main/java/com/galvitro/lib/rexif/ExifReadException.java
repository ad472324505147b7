/*
 * Exception raised when reading Exif data fails, wrapping a message or a cause and optionally
 * carrying one of the STATUS codes below.
 */
package com.galvitro.lib.rexif;

public class ExifReadException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The status codes are distinct powers of two, from 1 to 128.
     */
    public static final int STATUS_UNMATCH_JPEG_SOI = 1;
    public static final int STATUS_UNMATCH_JPEG_APP1 = 2;
    public static final int STATUS_EXIF_ENTRY_FIELD_NOT_EXIST = 4;

    public static final int STATUS_MAKERNOTE_ENTRY_FIELD_NOT_EXIST = 8;
    public static final int STATUS_SPHERE_INFO_ENTRY_FIELD_NOT_EXIST = 16;
    public static final int STATUS_THUMB_SOI_ENTRY_FIELD_NOT_EXIST = 32;
    public static final int STATUS_THUMB_SIZE_ENTRY_FIELD_NOT_EXIST = 64;
    public static final int STATUS_CORRUPTED_FILE = 128;

    /**
     * Stays 0 unless the two-argument constructor is used.
     */
    private int status;

    /**
     * @return int.
     */
    public int getStatus() {
        return status;
    }

    /**
     * @param s String.
     */
    public ExifReadException(String s) {
        super(s);
    }

    /**
     * @param e Exception.
     */
    public ExifReadException(Exception e) {
        super(e);
    }

    /**
     * @param message String.
     * @param status  int.
     */
    public ExifReadException(String message, int status) {
        super(message);
        this.status = status;
    }
}
