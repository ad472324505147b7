/*
 * Holds two lookup tables for camera-reported errors: CommandError pairs a small code with a
 * numeric status, and CameraError pairs a byte key with a label. Each offers a static lookup that
 * scans its constants and falls back to a catch-all constant instead of returning null.
 */
package com.galvitro.lib.ble.entity;

public class ErrorTable {
    public enum CommandError {
        DISABLED_COMMAND(0, 1002),
        MISSING_PARAMETER(1, 1004),
        INVALID_PARAMETER_VALUE(2, 1006),
        POWER_OFF_SEQUENCE_RUNNING(3, 1017),
        INVALID_FILE_FORMAT(4, 1014),
        SERVICE_UNAVAILABLE(5, 1007),
        DEVICE_BUSY(6, 1018),
        /**
         * Shares status 1006 with INVALID_PARAMETER_VALUE, so a status does not identify a single
         * constant.
         */
        UNEXPECTED(7, 1006),
        BLE_CAMERA_ERROR(99, 9999);

        private int value;
        private int status;

        public int getValue() {
            return this.value;
        }

        public int getStatus() {
            return this.status;
        }

        /**
         * The argument is matched against value, not status, despite its name. For example,
         * valueOf(3) gives POWER_OFF_SEQUENCE_RUNNING, while valueOf(1017) matches nothing and
         * gives BLE_CAMERA_ERROR. This method overloads the implicit valueOf(String).
         */
        static public CommandError valueOf(int status) {
            for (CommandError e : CommandError.values()) {
                if (e.value == status) {
                    return e;
                }
            }
            return BLE_CAMERA_ERROR;
        }

        private CommandError(int value, int status) {
            this.value = value;
            this.status = status;
        }
    }

    public enum CameraError {
        NO_MEMORY((byte) 0x00, "NO_MEMORY"),
        FILE_NUMBER_OVER((byte) 0x02, "FILE_NUMBER_OVER"),
        NO_DATE_SETTING((byte) 0x03, "NO_DATE_SETTING"),
        COMPASS_CALIBRATION((byte) 0x04, "COMPASS_CALIBRATION"),
        CAPTURE_HW_FAILED((byte) 0x09, "CAPTURE_HW_FAILED"),
        INTERNAL_MEM_ACCESS_FAIL((byte) 0x0e, "INTERNAL_MEM_ACCESS_FAIL"),
        UNEXPECTED_ERROR((byte) 0x10, "UNEXPECTED_ERROR"),
        BATTERY_CHARGE_FAIL((byte) 0x11, "BATTERY_CHARGE_FAIL"),
        HIGH_TEMPERATURE((byte) 0x12, "HIGH_TEMPERATURE");

        private byte key;
        private String value;

        public byte getKey() {
            return this.key;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Key 0x01 is not listed, so keyOf((byte) 0x01) returns UNEXPECTED_ERROR, the same
         * constant as the listed key 0x10, and the lookup never yields null.
         */
        static public CameraError keyOf(byte key) {
            for (CameraError e : CameraError.values()) {
                if (e.key == key) {
                    return e;
                }
            }
            return UNEXPECTED_ERROR;
        }

        private CameraError(byte key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
