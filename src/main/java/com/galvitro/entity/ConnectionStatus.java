/*
 * Defines string labels for the camera connection state: Wi-Fi plus Bluetooth, Wi-Fi alone,
 * Bluetooth alone, or offline.
 */
package com.galvitro.entity;

/**
 * This class is connection state
 */
public class ConnectionStatus
{
    public static final String  WIFI_BLE      = "WIFI_BLUETOOTH";
    public static final String  WIFI          = "WIFI";
    public static final String  BLUETOOTH     = "BLUETOOTH";
    public static final String  OFFLINE       = "OFFLINE";
}
