package com.galvitro.api.entity;

/**
 * Answer of POST /sphericalphotos: the credentials for the uploads, the targets of the
 * equirectangular image and of its metadata, and the "edit" URI that completes the upload.
 */
public class InitiateSphericalphotoUploadResult {

    private Credentials credentials;

    private EditMedia equirectangular;

    private EditMedia metadata;

    private String edit;

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public EditMedia getEquirectangular() {
        return equirectangular;
    }

    public void setEquirectangular(EditMedia equirectangular) {
        this.equirectangular = equirectangular;
    }

    public EditMedia getMetadata() {
        return metadata;
    }

    public void setMetadata(EditMedia metadata) {
        this.metadata = metadata;
    }

    public String getEdit() {
        return edit;
    }

    public void setEdit(String edit) {
        this.edit = edit;
    }
}
