/*
 * Decides whether movie conversion is blocked on this device for a given pixel width. Each size
 * class is one bit, and a static map from Build.MODEL holds a mask of the classes blocked for that
 * model. isUnavailable applies API-level checks first, then ANDs the model's mask with the movie's
 * size class.
 */
package com.galvitro.dualfisheye;

import android.os.Build;

import java.util.HashMap;

public class MovieConvertBlackList {

    static public final byte DUALFISH_1K = 0x01;
    static public final byte DUALFISH_2K = 0x02;
    static public final byte DUALFISH_4K = 0x04;
    static public final byte DUALFISH_6K = 0x08;

    /**
     * Masks are ORs of size bits, e.g. NG_UPPER_2K = 0x02 | 0x04 | 0x08 = 0x0E.
     */
    static public final byte NG_UPPER_4K = DUALFISH_4K | DUALFISH_6K;
    static public final byte NG_UPPER_2K = DUALFISH_2K | DUALFISH_4K | DUALFISH_6K;
    static public final byte NG_6K = DUALFISH_6K;
    static public final byte UNAVAILABLE = DUALFISH_1K | DUALFISH_2K | DUALFISH_4K | DUALFISH_6K;

    static private HashMap<String, Byte> blackList = new HashMap<String, Byte>() {
        {
            /* unavailable */
            put("SC-04E", (byte) (UNAVAILABLE));

            /* NG 2K Upper */
            put("HUAWEI G6-L22", (byte) (NG_UPPER_2K));
            put("305SH", (byte) (NG_UPPER_2K));
        }
    };

    /**
     * The thresholds are exclusive: 1280 maps to 1K, 1920 to 2K, 1921 to 4K, 3840 to 4K and 4097
     * to 6K.
     */
    static private byte getSizeFromPixel(int pixels) {
        if (pixels > 4096) {

            return DUALFISH_6K;

        } else if (pixels > 1920) {

            return DUALFISH_4K;

        } else if (pixels > 1280) {

            return DUALFISH_2K;
        }

        return DUALFISH_1K;
    }

    static public boolean isUnavailable(int pixels) {
        // A width of zero is always reported as unavailable.
        if (pixels == 0) {
            return true;
        }

        byte size = getSizeFromPixel(pixels);
        // size > DUALFISH_2K holds only for the 4K and 6K classes. On API 18 to 20 only those
        // classes are blocked, and below API 18 every size is blocked.
        if (size > DUALFISH_2K && Build.VERSION.SDK_INT < 21) {
            /* unavailable : 2K Upper && older than Android 5 */
            return true;

        } else if (Build.VERSION.SDK_INT < 18) {
            /* unavailable : older than Android 4.3 */
            return true;

        } else if (blackList.containsKey(Build.MODEL)) {
            /* black list */
            return (blackList.get(Build.MODEL) & size) > 0;
        }

        return false;
    }
}
