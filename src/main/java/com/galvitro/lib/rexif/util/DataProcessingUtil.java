package com.galvitro.lib.rexif.util;

/**
 * Conversion of raw EXIF bytes to numbers.
 */
public class DataProcessingUtil {

    private DataProcessingUtil() {
    }

    /**
     * Reads 4 bytes as an unsigned big-endian number, e.g. 00 00 01 02 gives 258 and FF FF FF FF
     * gives 4294967295.
     * @param value  bytes
     * @param offset index of the first byte
     * @return the number
     */
    public static long byteToLong(byte[] value, int offset) {
        return ((value[offset] & 0xFFL) << 24)
                | ((value[offset + 1] & 0xFFL) << 16)
                | ((value[offset + 2] & 0xFFL) << 8)
                | (value[offset + 3] & 0xFFL);
    }
}
