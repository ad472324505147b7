/*
 * Describes the two JPEG still-image sizes the app offers, each tied to an integer id from
 * JPEGFileFormatSupport, pixel dimensions and a display-name resource. It converts between those
 * ids, the FileFormat objects of the HTTP layer and the constants.
 */
package com.galvitro.camera.settingvalue;

import android.content.Context;

import com.galvitro.R;
import com.galvitro.lib.http.entity.FileFormat;

public enum AppJPEGFileFormat {
    JPEGFORMAT_2048_1024(JPEGFileFormatSupport.JPEGFORMAT_2048_1024, 2048, 1024, R.string.image_size_2048_1024),
    JPEGFORMAT_5376_2688(JPEGFileFormatSupport.JPEGFORMAT_5376_2688, 5376, 2688, R.string.image_size_5376_2688);


    public static final AppJPEGFileFormat DEFAULT = JPEGFORMAT_5376_2688;
    private Integer id;
    private int width;
    private int height;
    private int nameStringResourceId;


    /**
     * Holds the ids passed to the constructors; get(Integer) and getFileFormatById look constants
     * up by these numbers.
     */
    public class JPEGFileFormatSupport {
        public static final int JPEGFORMAT_2048_1024 = 0;
        public static final int JPEGFORMAT_5376_2688 = 1;

    }

    AppJPEGFileFormat(int id, int width, int height, int nameStringResourceId) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.nameStringResourceId = nameStringResourceId;
    }

    public static AppJPEGFileFormat get(Integer id) {
        for (AppJPEGFileFormat supportedValue : AppJPEGFileFormat.values()) {
            if (supportedValue.id == id) {
                return supportedValue;
            }
        }
        return null;
    }

    /**
     * Matches on width and height only; the type of fileFormat is not compared, and any other size
     * gives null.
     */
    public static AppJPEGFileFormat get(FileFormat fileFormat) {
        for (AppJPEGFileFormat supportedValue : AppJPEGFileFormat.values()) {
            if (fileFormat.getWidth() == supportedValue.getWidth()
                    && fileFormat.getHeight() == supportedValue.getHeight()) {
                return supportedValue;
            }
        }
        return null;
    }

    /**
     * The id must be one of the JPEGFileFormatSupport values, because the looked-up constant is
     * read directly. For example, id 1 yields type jpeg at 5376 by 2688.
     */
    public static FileFormat getFileFormatById(Integer id) {
        AppJPEGFileFormat appJPEGFileFormat = get(id);
        FileFormat fileFormat = new FileFormat();
        fileFormat.setType("jpeg");
        fileFormat.setWidth(appJPEGFileFormat.getWidth());
        fileFormat.setHeight(appJPEGFileFormat.getHeight());
        return fileFormat;
    }

    public Integer getId() {
        return id;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public String toString(Context context) {
        return context.getString(this.nameStringResourceId);
    }
}
