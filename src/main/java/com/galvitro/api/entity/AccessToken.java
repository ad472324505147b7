package com.galvitro.api.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class AccessToken implements Serializable {

    /**
     * accessTokenKey
     */
    private String accessKeyId;

    /**
     * accessTokenSecret
     */
    private String secretAccessKey;

    /**
     * expiresData
     */
    private long expiresDate;

    /**
     * userData
     */
    private Map<String, String> user;

    /**
     * get accessTokenKey
     *
     * @return accessTokenKey
     */
    public String getAccessKeyId() {
        return accessKeyId;
    }

    /**
     * set accessTokenKey
     *
     * @param accessKeyId
     */
    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    /**
     * get accessTokenSecret
     *
     * @return accessTokenSecret
     */
    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    /**
     * set accessTokenSecret
     *
     * @param secretAccessKey
     */
    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }

    /**
     * accessToken expiresDate
     *
     * @return expiresData
     */
    public long getExpiresDate() {
        return expiresDate;
    }

    /**
     * set accessToken expiresDate
     *
     * @param expiresDate
     */
    public void setExpiresDate(long expiresDate) {
        this.expiresDate = expiresDate;
    }

    /**
     * whether accessToken has expired
     * @return isExpired
     */
    public boolean isExpired() {
        // expiresDate is in seconds since the epoch and Date takes milliseconds, hence the factor
        // 1000 (e.g. 1000 s becomes 1,000,000 ms). An expiry exactly equal to now counts as
        // expired.
        return !new Date(expiresDate * 1000).after(new Date());
    }

    /**
     * get userName
     *
     * @return userName
     */
    public String getUserName() {
        // The user map is not created here. setUser must have been given a map before this or
        // setUserName is called.
        return user.get("name");
    }

    /**
     * set userName
     *
     * @param userName
     */
    public void setUserName(String userName) {
        // Writes into the map passed to setUser, so the caller's map sees the change.
        user.put("name", userName);
    }

    /**
     * set userData
     *
     * @param user userData
     */
    public void setUser(Map<String, String> user) {
        this.user = user;
    }
}
