package com.galvitro.api.entity;

/**
 * One upload target of POST /sphericalphotos ("edit-media"): the URI the file is put to, and
 * whether the upload is required.
 */
public class EditMedia {

    private String uri;

    private boolean required;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
