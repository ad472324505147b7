/*
 * Holds the capture mode for a start-capture request, storing it in one of two fields picked by
 * the connection status read from ThetaController.
 */
package com.galvitro.lib.http.entity;

import com.galvitro.lib.ThetaController;

public class StartCaptureParameters extends Parameters {

    // OSC 1 connections use "mode"; other API levels use "_mode"
    private String mode;

    private String _mode;

    public StartCaptureParameters() {
    }

    public String getMode() {
        // Status is re-read on every call, so if it changes between setMode and getMode the other
        // field is read, which may still be null.
        if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.OSC1_CONNECTED) {
            return mode;
        } else {
            return _mode;
        }
    }

    public void setMode(String mode) {
        if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.OSC1_CONNECTED) {
            this.mode = mode;
        } else {
            this._mode = mode;
        }
    }
}
