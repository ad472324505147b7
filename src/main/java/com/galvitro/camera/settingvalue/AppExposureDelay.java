/*
 * Enumerates three delay choices, 10, 5 and 2, each with a position index from 0 to 2. All three
 * are formatted through one string resource that takes the delay as its argument.
 */
package com.galvitro.camera.settingvalue;

import android.content.Context;

import com.galvitro.R;

import java.util.ArrayList;
import java.util.List;

public enum AppExposureDelay {

    LARGE_SEC (0, 10),
    MEDIUM_SEC(1, 5),
    SMALL_SEC (2, 2);

    public static final AppExposureDelay DEFAULT = AppExposureDelay.LARGE_SEC;

    private int index;
    private int exposureDelay;

    private AppExposureDelay(int index, int exposureDelay) {
        this.index = index;
        this.exposureDelay = exposureDelay;
    }

    /**
     * Unlike most lookups in these enums, an unmatched value throws IllegalArgumentException
     * instead of returning null: 3 throws, while 5 returns MEDIUM_SEC.
     */
    public static AppExposureDelay getFromValue(int value) {
        for (AppExposureDelay obj : values()) {
            if (obj.getExposureDelay() == value) {
                return obj;
            }
        }
        throw new IllegalArgumentException();
    }

    public static AppExposureDelay getFromIndex(int index) {
        for (AppExposureDelay obj : values()) {
            if (obj.getIndex() == index) {
                return obj;
            }
        }
        throw new IllegalArgumentException();
    }

    public int getIndex() {
        return index;
    }

    public int getExposureDelay() {
        return exposureDelay;
    }

    /**
     * Formats self_timer_time with the delay, for example 10 for LARGE_SEC.
     */
    public String toString(Context context) {
        return context.getString(R.string.self_timer_time, exposureDelay);
    }

    /**
     * Items follow declaration order, which matches index, so array position i holds the text for
     * getFromIndex(i).
     */
    public static String[] getItemList(Context context) {
        List<String> list = new ArrayList<>();
        for (AppExposureDelay obj : values()) {
            list.add(context.getString(R.string.self_timer_time, obj.exposureDelay));
        }
        return list.toArray(new String[list.size()]);
    }
}
