package com.galvitro.lib.http.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One file in a camera._listAll or camera.listFiles reply. OSC1 names the file's address "uri",
 * OSC2 "fileUrl"; both land in uri.
 */
public class Entry {

    private String name;

    @SerializedName(value = "uri", alternate = {"fileUrl"})
    private String uri;

    private long size;

    @SerializedName(value = "dateTimeZone", alternate = {"dateTime"})
    private Date dateTime;

    private int width;

    /**
     * Length of a video in seconds; null for a still image.
     */
    @SerializedName(value = "_recordTime", alternate = {"recordTime"})
    private Integer recordTime;

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public long getSize() {
        return size;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public int getWidth() {
        return width;
    }

    public Integer getRecordTime() {
        return recordTime;
    }

    /**
     * The extension of the file name, e.g. "JPG" for "R0010001.JPG"; the whole name when it has
     * none.
     */
    public String getFileFormat() {
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
