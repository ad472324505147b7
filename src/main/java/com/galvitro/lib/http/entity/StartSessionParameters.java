package com.galvitro.lib.http.entity;

/**
 * Parameters of camera.startSession (OSC1).
 */
public class StartSessionParameters extends Parameters {

    /**
     * Session timeout in seconds.
     */
    private int timeout;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
