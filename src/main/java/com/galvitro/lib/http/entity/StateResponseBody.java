package com.galvitro.lib.http.entity;

/**
 * Reply of /osc/state: the state fingerprint and the camera state. A new instance starts with an
 * empty State, which the BLE path fills one characteristic at a time.
 */
public class StateResponseBody {

    private String fingerprint;

    private State state = new State();

    public String getFingerprint() {
        return fingerprint;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
}
