/*
 * Wi-Fi link states; ThetaConnectStatus treats CL_MODE by itself as connected.
 */
package com.galvitro.lib.http.entity;

public enum WifiConnectionMode {
    OFF,
    AP_MODE,
    CL_MODE,
}
