package com.galvitro.api.entity;

/**
 * Session of GET /user/session: the session id and the nonce that signs the access token request.
 */
public class UserSession {

    private String sessionId;

    private String nonce;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getNonce() {
        return nonce;
    }
}
