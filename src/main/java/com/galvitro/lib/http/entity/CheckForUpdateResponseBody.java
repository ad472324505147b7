/*
 * Response body holding a state fingerprint, a throttle timeout and an error code, each with a
 * plain getter and setter and no checks.
 */
package com.galvitro.lib.http.entity;

public class CheckForUpdateResponseBody {
    private String stateFingerprint;

    /**
     * Stays 0 when never set.
     */
    private int throttleTimeout;

    public String getStateFingerprint() {
        return stateFingerprint;
    }

    public void setStateFingerprint(String stateFingerPrint) {
        this.stateFingerprint = stateFingerPrint;
    }

    public int getThrottleTimeout() {
        return throttleTimeout;
    }

    public void setThrottleTimeout(int throttleTimeout) {
        this.throttleTimeout = throttleTimeout;
    }


    private String errorCode;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
