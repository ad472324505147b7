package com.galvitro.api.entity;

/**
 * Temporary session credentials for the object storage, returned by POST /sphericalphotos
 * ("credentials"). The uploads of the image and its metadata are signed with them.
 */
public class Credentials {

    private String accessKeyId;

    private String secretAccessKey;

    private String sessionToken;

    private String expiration;

    private long expiresDate;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public void setExpiresDate(long expiresDate) {
        this.expiresDate = expiresDate;
    }
}
