/*
 * Immutable summary of how the app is linked to the camera: model, Wi-Fi mode, OSC API status, BLE
 * link, 5 GHz support, capture mode and power, all set once in the constructor. The predicates
 * combine these into connection answers.
 */
package com.galvitro.lib.http.entity;

import com.galvitro.lib.ble.entity.StateTable;

public class ThetaConnectStatus {

    private String modelName;
    private WifiConnectionMode connectionMode;
    private ConnectOscApiStatus oscApiStatus;

    private boolean isConnectedBle;

    private boolean isSupport5g;

    private String captureMode;

    private StateTable.CameraPower cameraPower;

    public ThetaConnectStatus(String modelName, WifiConnectionMode connectionMode, ConnectOscApiStatus oscApiStatus, boolean isConnectedBle, boolean isSupport5g, String captureMode, StateTable.CameraPower cameraPower ) {
        this.modelName = modelName;
        this.connectionMode = connectionMode;
        this.oscApiStatus = oscApiStatus;
        this.isConnectedBle = isConnectedBle;
        this.isSupport5g = isSupport5g;
        this.captureMode = captureMode;
        this.cameraPower = cameraPower;
    }

    public String getModelName() {return modelName;}

    public WifiConnectionMode getConnectionMode() {return connectionMode;}

    public ConnectOscApiStatus getOscApiStatus() {return oscApiStatus;}

    public boolean isConnectedTheta() {
        // True if the OSC API is anything but UNCONNECTED, if Wi-Fi is in client mode, or if BLE
        // is linked; e.g. AP_MODE with UNCONNECTED and no BLE gives false, the same with BLE gives
        // true.
        return oscApiStatus != ConnectOscApiStatus.UNCONNECTED || connectionMode == WifiConnectionMode.CL_MODE || isConnectedBle;
    }

    public boolean isConnectedWiFi() {
        // Same test without BLE, so a BLE-only link reports false here.
        return oscApiStatus != ConnectOscApiStatus.UNCONNECTED || connectionMode == WifiConnectionMode.CL_MODE;
    }

    /**
     * Looks only at the Wi-Fi mode, not at whether the OSC API answered.
     */
    public boolean isConnectedApMode() {
        return connectionMode == WifiConnectionMode.AP_MODE;
    }

    public boolean isConnectedClMode() {
        return connectionMode == WifiConnectionMode.CL_MODE;
    }

    public boolean isConnectedBle() {
        return isConnectedBle;
    }

    public boolean isSupport5g() { return isSupport5g; }

    public String getCaptureMode() {
        return captureMode;
    }

    public StateTable.CameraPower getCameraPower() { return cameraPower; }
}
