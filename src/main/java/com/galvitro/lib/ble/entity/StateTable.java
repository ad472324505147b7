/*
 * Enums that map the camera's one-byte status codes to constants and readable names: capture
 * status, battery level and state, power, camera errors and command errors. Most enums look up a
 * constant by byte code or by name by scanning values(), and return null when nothing matches.
 * BatteryLevel.valueOf instead sorts any byte into a level. CaptureStatus.getStatus turns
 * ExecuteTable status names into a capture status.
 */
package com.galvitro.lib.ble.entity;

public class StateTable {
    public enum CaptureStatus {
        IDLE((byte)0x0, "idle"),
        SHOOTING((byte)0x01, "shooting"),
        SELFTIMER_COUNTDOWN((byte)0x02, "self-timer countdown"),
        BRACKET_SHOOTING((byte)0x03, "bracket shooting"),
        CONVERTING((byte)0x04, "converting");

        private byte value;
        private String name;

        CaptureStatus(byte value, String name) {
            this.value = value;
            this.name = name;
        }

        public byte getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * Overloads the compiler-generated valueOf(String) and scans for an exact byte match, so
         * 0x02 gives SELFTIMER_COUNTDOWN and any code above 0x04 gives null.
         */
        public static CaptureStatus valueOf(byte value) {
            for(CaptureStatus content : values()) {
                if(content.getValue() == value) {
                    return content;
                }
            }
            return null;
        }

        /**
         * Matches the readable label, not the constant name, so "self-timer countdown" finds
         * SELFTIMER_COUNTDOWN while "SELFTIMER_COUNTDOWN" returns null; a null argument also
         * returns null, because getName() is the receiver of equals.
         */
        public static CaptureStatus nameOf(String name) {
            for(CaptureStatus content : values()) {
                if(content.getName().equals(name)) {
                    return content;
                }
            }
            return null;
        }

        /**
         * Maps an ExecuteTable status name to a capture status. The take-picture shooting name and
         * the video and interval continuous-shooting names all become SHOOTING, and any string
         * that matches none of the listed names falls through to IDLE. A null value throws
         * NullPointerException on the first equals call.
         */
        public static CaptureStatus getStatus(String value){
            CaptureStatus status;
            if(value.equals(ExecuteTable.TakePicture.SHOOTING.getName()) || value.equals(ExecuteTable.ContinuousShooting.VIDEO.getName()) || value.equals(ExecuteTable.ContinuousShooting.INTERVAL.getName())){
                status = SHOOTING;
            } else if(value.equals(ExecuteTable.CountdownStatus.COUNTDOWN.getName())){
                status = SELFTIMER_COUNTDOWN;
            } else if(value.equals(ExecuteTable.ContinuousShooting.BRACKET.getName())){
                status = BRACKET_SHOOTING;
            } else if(value.equals(ExecuteTable.ContinuousShooting.CONVERSION.getName())){
                status = CONVERTING;
            } else {
                status = IDLE;
            }
            return status;
        }
    }

    public enum BatteryLevel {
        /**
         * Each byte code is its id times 100, rounded, so 0x21 is 33 for 0.33 and 0x64 is 100 for
         * 1.00.
         */
        END((byte)0x0,0.00f,"END"),
        NEAR_END((byte)0x21,0.33f,"NEAR_END"),
        HALF((byte)0x43,0.67f,"HALF"),
        FULL((byte)0x64,1.00f,"FULL");

        private byte value;
        private Float id;
        private String name;

        BatteryLevel(byte value,Float id, String name) {
            this.value = value;
            this.id = id;
            this.name = name;
        }

        public byte getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public Float getId() {
            return id;
        }

        /**
         * Sorts the byte into a band by checking whether it is above the code of the level below,
         * rather than matching it exactly: 0x44..0x7F give FULL, 0x22..0x43 HALF, 0x01..0x21
         * NEAR_END and zero END. Java bytes are signed, so 0x80..0xFF arrive negative and also
         * give END. Example: 0x50 (80) is above HALF's 67, so FULL; 0x43 (67) is not above 67 but
         * is above 33, so HALF.
         */
        public static BatteryLevel valueOf(byte value) {
            if(HALF.value < value) {
                return FULL;
            } else if(NEAR_END.value < value) {
                return HALF;
            } else if(END.value < value) {
                return NEAR_END;
            } else {
                return END;
            }
        }

        /**
         * Exact lookup on the byte code, not on the Float id: only 0x00, 0x21, 0x43 and 0x64
         * match, and anything else returns null.
         */
        public static BatteryLevel idOf(byte id) {
            for(BatteryLevel mode : values()) {
                if(mode.getValue() == id) {
                    return mode;
                }
            }
            return null;
        }

        public static BatteryLevel nameOf(String name) {
            for(BatteryLevel mode : values()) {
                if(mode.getName().equals(name)) {
                    return mode;
                }
            }
            return null;
        }
    }

    public enum BatteryState {
        CHARGING((byte)0x00, "charging"),
        CHARGED((byte)0x01, "charged"),
        DISCONNECT((byte)0x02, "disconnect");

        private byte value;
        private String name;

        BatteryState(byte value, String name) {
            this.value = value;
            this.name = name;
        }

        public byte getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * Linear scan for the code; only 0x00 to 0x02 match, and any other byte gives null.
         */
        public static BatteryState valueOf(byte value) {
            for(BatteryState content : values()) {
                if(content.getValue() == value) {
                    return content;
                }
            }
            return null;
        }

        public static BatteryState nameOf(String name) {
            for(BatteryState content : values()) {
                if(content.getName().equals(name)) {
                    return content;
                }
            }
            return null;
        }
    }

    public enum CameraPower {
        OFF((byte)0x0),
        ON((byte)0x01),
        SLEEP((byte)0x02);

        private byte value;

        CameraPower(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

        /**
         * Takes an int, so each byte code is widened before the comparison: 1 matches ON, while
         * 257 or -1 match nothing and return null.
         */
        public static CameraPower valueOf(int value) {
            for(CameraPower mode : values()) {
                if(mode.getValue() == value) {
                    return mode;
                }
            }
            return null;
        }

    }

    /**
     * Codes run from 0x00 to 0x12 with no gaps, and each label equals its constant name, so
     * nameOf("HIGH_TEMPERATURE") and valueOf((byte)0x12) return the same constant.
     */
    public enum CameraError{
        NO_MEMORY((byte)0x00, "NO_MEMORY"),
        WRITING_DATA((byte)0x01, "WRITING_DATA"),
        FILE_NUMBER_OVER((byte)0x02, "FILE_NUMBER_OVER"),
        NO_DATE_SETTING((byte)0x03, "NO_DATE_SETTING"),
        COMPASS_CALIBRATION((byte)0x04, "COMPASS_CALIBRATION"),
        NO_BATTERY_FOR_FW_UPDATE((byte)0x05, "NO_BATTERY_FOR_FW_UPDATE"),
        NO_FW_FILE((byte)0x06, "NO_FW_FILE"),
        INCORRECT_FW_FILE((byte)0x07, "INCORRECT_FW_FILE"),
        CARD_DETECT_FAIL((byte)0x08, "CARD_DETECT_FAIL"),
        CAPTURE_HW_FAILED((byte)0x09, "CAPTURE_HW_FAILED"),
        FW_UPDATE_FAIL((byte)0x0A, "FW_UPDATE_FAIL"),
        CANT_USE_THIS_CARD((byte)0x0B, "CANT_USE_THIS_CARD"),
        FORMAT_INTERNAL_MEM((byte)0x0C, "FORMAT_INTERNAL_MEM"),
        FORMAT_CARD((byte)0x0D, "FORMAT_CARD"),
        INTERNAL_MEM_ACCESS_FAIL((byte)0x0E, "INTERNAL_MEM_ACCESS_FAIL"),
        CARD_ACCESS_FAIL((byte)0x0F, "CARD_ACCESS_FAIL"),
        UNEXPECTED_ERROR((byte)0x10, "UNEXPECTED_ERROR"),
        BATTERY_CHARGE_FAIL((byte)0x11, "BATTERY_CHARGE_FAIL"),
        HIGH_TEMPERATURE((byte)0x12, "HIGH_TEMPERATURE");

        private byte value;
        private String name;

        CameraError(byte value, String name) {
            this.value = value;
            this.name = name;
        }

        public byte getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public static CameraError valueOf(byte value) {
            for(CameraError content : values()) {
                if(content.getValue() == value) {
                    return content;
                }
            }
            return null;
        }

        public static CameraError nameOf(String name) {
            for(CameraError content : values()) {
                if(content.getName().equals(name)) {
                    return content;
                }
            }
            return null;
        }
    }

    /**
     * Labels are camel case, unlike the constant names, so nameOf expects "DeviceBusy" rather than
     * "DEVICE_BUSY"; the codes 0x00 to 0x07 cover every constant.
     */
    public enum CommandErrorDescription{
        DISABLED_COMMAND((byte)0x00, "DisabledCommand"),
        MISSING_PARAMETER((byte)0x01, "MissingParameter"),
        INVALID_PARAMETER_VALUE((byte)0x02, "InvalidParameterValue"),
        POWER_OFF_SEQUENCE_RUNNING((byte)0x03, "PowerOffSequenceRunning"),
        INVALID_FILE_FORMAT((byte)0x04, "InvalidFileFormat"),
        SERVICE_UNAVAILABLE((byte)0x05, "ServiceUnavailable"),
        DEVICE_BUSY((byte)0x06, "DeviceBusy"),
        UNEXPECTED((byte)0x07, "Unexpected");
        private byte value;
        private String name;

        CommandErrorDescription(byte value,String name){
            this.value = value;
            this.name = name;
        }

        public byte getValue(){
            return value;
        }

        public String getName(){ return name; }

        public static CommandErrorDescription valueOf(byte value){
            for(CommandErrorDescription content : values()) {
                if(content.getValue() == value) {
                    return content;
                }
            }
            return null;
        }

        public static CommandErrorDescription nameOf(String name) {
            for(CommandErrorDescription content : values()) {
                if(content.getName().equals(name)) {
                    return content;
                }
            }
            return null;
        }
    }
}
