/*
 * Maps the byte codes of three sets of states to enum constants that each carry a display string.
 * Each enum converts in both directions: valueOf(byte) works from a raw byte and nameOf(String)
 * from the display string. Both scan the constants and return null when nothing matches, so
 * callers must check for null. The three enums share this shape but do not refer to one another.
 */
package com.galvitro.lib.ble.entity;

public class ExecuteTable {

    public enum CountdownStatus {
        DONE((byte) 0x00, "Done"),
        COUNTDOWN((byte) 0x01, "Countdown"),
        CANCELED_SHOOTING((byte) 0x02, "CanceledShooting");

        private byte value;
        /**
         * This field is separate from Enum.name(). For example, CANCELED_SHOOTING.getName() is
         * "CanceledShooting" while name() is "CANCELED_SHOOTING".
         */
        private String name;

        private CountdownStatus(byte v, String s) {
            this.value = v;
            this.name = s;
        }

        public byte getValue() {
            return this.value;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Takes a byte and overloads the implicit valueOf(String), so an int argument must be
         * cast. An unlisted byte such as 0x03 returns null.
         */
        static public CountdownStatus valueOf(byte v) {
            for (CountdownStatus e : CountdownStatus.values()) {
                if (e.getValue() == v) {
                    return e;
                }
            }
            return null;
        }

        static public CountdownStatus nameOf(String s) {
            for (CountdownStatus e : CountdownStatus.values()) {
                if (e.getName().equals(s)) {
                    return e;
                }
            }
            return null;
        }
    }

    public enum ContinuousShooting {
        IDLE((byte) 0x00, "idle"),
        VIDEO((byte) 0x01, "video"),
        INTERVAL((byte) 0x02, "interval"),
        BRACKET((byte) 0x03, "bracket"),
        CONVERSION((byte) 0x04, "conversion");

        private byte value;
        private String name;

        private ContinuousShooting(byte v, String s) {
            this.value = v;
            this.name = s;
        }

        public byte getValue() {
            return this.value;
        }

        public String getName() {
            return this.name;
        }

        static public ContinuousShooting valueOf(byte v) {
            for (ContinuousShooting e : ContinuousShooting.values()) {
                if (e.getValue() == v) {
                    return e;
                }
            }
            return null;
        }

        /**
         * Matching is exact and case-sensitive: nameOf("video") finds VIDEO, but nameOf("VIDEO")
         * returns null, as does a null argument.
         */
        static public ContinuousShooting nameOf(String s) {
            for (ContinuousShooting e : ContinuousShooting.values()) {
                if (e.getName().equals(s)) {
                    return e;
                }
            }
            return null;
        }
    }

    public enum TakePicture {
        IDLE((byte) 0x00, "idle"),
        SHOOTING((byte) 0x01, "shooting");

        private byte value;
        private String name;

        private TakePicture(byte v, String s) {
            this.value = v;
            this.name = s;
        }

        public byte getValue() {
            return this.value;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Only 0x00 and 0x01 are listed, so any other byte returns null.
         */
        static public TakePicture valueOf(byte v) {
            for (TakePicture e : TakePicture.values()) {
                if (e.getValue() == v) {
                    return e;
                }
            }
            return null;
        }

        static public TakePicture nameOf(String s) {
            for (TakePicture e : TakePicture.values()) {
                if (e.getName().equals(s)) {
                    return e;
                }
            }
            return null;
        }
    }
}
