package com.galvitro.lib.http.entity;

/**
 * Parameters of camera._deleteAccessPoint: the SSID to forget.
 */
public class DeleteAccessPointParameter extends Parameters {

    private String ssid;

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
