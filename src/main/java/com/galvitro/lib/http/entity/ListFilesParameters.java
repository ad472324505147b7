/*
 * Holds the parameters of a file-listing request. The constructor fixes file type, entry count and
 * maximum thumbnail size; detail defaults to true and sort to "oldest". The start position and
 * start file URL stay null until set. The IMAGE, VIDEO and ALL constants are the type strings
 * callers can pass.
 */
package com.galvitro.lib.http.entity;

public class ListFilesParameters extends Parameters {
    public static final String IMAGE = "image";
    public static final String VIDEO = "video";
    public static final String ALL   = "all";

    private String _startFileUrl;
    /**
     * Boxed so it can stay null until setStartPosition is called.
     */
    private Integer startPosition;
    private int entryCount = 0;
    private boolean detail = true;
    private String sort = "oldest";
    private String fileType;
    private int maxThumbSize;

    public ListFilesParameters(String type, int entryCount, int maxThumbSize) {
        this.fileType    = type;
        this.entryCount  = entryCount;
        this.maxThumbSize = maxThumbSize;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileType() {
        return fileType;
    }

    /**
     * Unboxes the Integer, so calling this before setStartPosition throws NullPointerException.
     */
    public int getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public String getStartFileUrl() {
        return _startFileUrl;
    }

    public void setStartFileUrl(String _startFileUrl) {
        this._startFileUrl = _startFileUrl;
    }

    public int getEntryCount() {
        return entryCount;
    }

    public void setEntryCount(int entryCount) {
        this.entryCount = entryCount;
    }

    public int getMaxThumbSize() {
        return maxThumbSize;
    }

    public void setMaxThumbSize(int maxThumbSize) {
        this.maxThumbSize = maxThumbSize;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    public boolean getDetail() {
        return this.detail;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getSort() {
        return this.sort;
    }
}
