package com.galvitro.entity;

/**
 * One entry of the news feed, as RSSUtil reads it: id, title, publication date (already formatted
 * for display), link, and whether the entry is marked important.
 */
public class News {

    private String id;

    private String title;

    private String published;

    private String link;

    private boolean isImportant;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPublished() {
        return published;
    }

    public void setPublished(String published) {
        this.published = published;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public boolean isImportant() {
        return isImportant;
    }

    public void setIsImportant(boolean isImportant) {
        this.isImportant = isImportant;
    }
}
