package com.galvitro.lib.http.entity;

/**
 * The "parameters" object of a command. Null fields are left out of the JSON, so a command with
 * no session id set sends {}.
 */
public class Parameters {

    private String sessionId;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
