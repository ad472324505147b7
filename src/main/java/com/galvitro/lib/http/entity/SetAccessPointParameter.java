/*
 * Gathers one access point's settings through independent setters; no setter checks its value or
 * relates it to the others, so each field goes into the JSON as set.
 */
package com.galvitro.lib.http.entity;

/**
 * Parameters of camera._setAccessPoint. Every field stays null, and out of the JSON, until it is
 * set; an empty one is also what camera._listAccessPoints is sent.
 */
public class SetAccessPointParameter extends Parameters {

    private String ssid;
    /**
     * Boxed rather than boolean so an unset flag stays null; a primitive would always send false.
     */
    private Boolean ssidStealth;
    private String security;
    private String password;
    /**
     * Integer rather than int for the same reason: unset means null, not a priority of 0.
     */
    private Integer connectionPriority;
    private String ipAddressAllocation;
    private String ipAddress;
    private String subnetMask;
    private String defaultGateway;

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * Takes a primitive, so once called the field can no longer go back to null.
     */
    public void setSsidStealth(boolean ssidStealth) {
        this.ssidStealth = ssidStealth;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setConnectionPriority(int connectionPriority) {
        this.connectionPriority = connectionPriority;
    }

    public void setIpAddressAllocation(String ipAddressAllocation) {
        this.ipAddressAllocation = ipAddressAllocation;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }

    public void setDefaultGateway(String defaultGateway) {
        this.defaultGateway = defaultGateway;
    }
}
