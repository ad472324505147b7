package com.galvitro.api.entity;

/**
 * The post created by POST /posts: its id, note, privacy and the URIs of the published sphere
 * page and its thumbnail.
 */
public class CreatePostResult {

    private long id;

    private String note;

    private String privacy;

    private String sphereUri;

    private String thumbnailUri;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    public String getSphereUri() {
        return sphereUri;
    }

    public void setSphereUri(String sphereUri) {
        this.sphereUri = sphereUri;
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    public void setThumbnailUri(String thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }
}
