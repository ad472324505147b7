package com.galvitro.lib.http.entity;

/**
 * Parameters of camera.setOptions (and of camera._setMySetting on OSC1).
 */
public class SetOptionParameters extends Parameters {

    private Options options;

    public void setOptions(Options options) {
        this.options = options;
    }
}
