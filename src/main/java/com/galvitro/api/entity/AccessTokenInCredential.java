package com.galvitro.api.entity;

import java.util.Map;

/**
 * Answer of POST /access_token, read by Gson with lower-case-underscore names. The keys sit in a
 * "credentials" object beside the user:
 * {"credentials": {"access_key_id": ..., "secret_access_key": ..., "expires_date": ...},
 * "user": {"name": ...}}.
 */
public class AccessTokenInCredential {

    private Credential credentials;

    private Map<String, String> user;

    private static class Credential {

        private String accessKeyId;

        private String secretAccessKey;

        /**
         * Seconds since the epoch.
         */
        private long expiresDate;
    }

    public String getAccessKeyId() {
        return credentials.accessKeyId;
    }

    public String getSecretAccessKey() {
        return credentials.secretAccessKey;
    }

    public long getExpiresDate() {
        return credentials.expiresDate;
    }

    public Map<String, String> getUser() {
        return user;
    }
}
