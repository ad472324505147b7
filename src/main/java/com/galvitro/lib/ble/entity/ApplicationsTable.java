package com.galvitro.lib.ble.entity;

/**
 * Maps the application type byte of the BLE application information to the type name that
 * camera._listApplications uses.
 */
public class ApplicationsTable {
    public enum Type {
        SYSTEM(0x00, "system"),
        EXTENDED(0x01, "extended");

        private int key;
        private String value;

        Type(int key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Returns null for a byte outside the table.
         */
        public static Type keyOf(int key) {
            for (Type type : values()) {
                if (type.key == key) {
                    return type;
                }
            }
            return null;
        }
    }
}
