/*
 * Decodes big-endian signed and unsigned integers from a byte array at a given offset. Each lower
 * byte goes through signedToUnsigned so that Java's sign extension of byte cannot set the upper
 * bits.
 */
package com.galvitro.dualfisheye;

/** Conversion data */
public class DataConvertUtil {
    /**
     * Maps -128..-1 to 128..255 and leaves 0..127 as they are, e.g. (byte) 0xFF, which is -1,
     * becomes 255.
     */
    private static int signedToUnsigned(byte value) {
        int ret = value;
        if (ret < 0) {
            ret += 256;
        }
        return ret;
    }

    /**
     * The value is built in an int before widening, so the result is sign-extended from 32 bits:
     * bytes FF FF FF FE give -2, not 4294967294.
     */
    public static long byteToSLong(byte[] value, int offset) {
        int ret = 0;
        ret |= value[offset + 0] << 24;
        ret |= signedToUnsigned(value[offset + 1]) << 16;
        ret |= signedToUnsigned(value[offset + 2]) << 8;
        ret |= signedToUnsigned(value[offset + 3]);
        return ret;
    }

    public static int byteToSInt(byte[] value, int offset) {
        int ret = 0;
        ret |= value[offset + 0] << 24;
        ret |= signedToUnsigned(value[offset + 1]) << 16;
        ret |= signedToUnsigned(value[offset + 2]) << 8;
        ret |= signedToUnsigned(value[offset + 3]);
        return ret;
    }

    public static short byteToSShort(byte[] value, int offset) {
        int ret = 0;
        ret |= value[offset + 0] << 8;
        ret |= signedToUnsigned(value[offset + 1]);
        return (short) ret;
    }

    public static int byteToUShort(byte[] value, int offset) {
        // The char cast reinterprets the 16-bit pattern as 0..65535, e.g. bytes FF FE give -2 as a
        // short but 65534 here.
        return (char) byteToSShort(value, offset);
    }
}
