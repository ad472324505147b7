package com.galvitro.lib.http.entity;

/**
 * Reply of camera._setBluetoothDevice: the name of the camera's Bluetooth device.
 */
public class BluetoothDeviceResponseBody extends CommandsResponseBody {

    private Results results;

    public Results getResults() {
        return results;
    }

    public static class Results {

        private String deviceName;

        public String getDeviceName() {
            return deviceName;
        }
    }
}
