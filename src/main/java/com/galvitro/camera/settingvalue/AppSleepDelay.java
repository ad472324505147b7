/*
 * Maps camera sleep-delay choices, given in seconds, to enum constants. It picks the constant for
 * a raw value, derives a longer power-off delay from it, and builds the localized labels shown for
 * each choice. Labels follow declaration order, so a position in getStringList equals the
 * constant's ordinal.
 */
package com.galvitro.camera.settingvalue;

import android.content.Context;

import com.galvitro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public enum AppSleepDelay {
    SLEEP_3MIN(180),
    SLEEP_5MIN(300),
    SLEEP_7MIN(420),
    SLEEP_10MIN(600),
    NO_SLEEP(65535),
    ;

    private static final int DELAY_5MIN = 300;
    private static final int DELAY_2DAY = 60 * 60 * 24 * 2; // 2days
    private static final int STRING_ID_MINUTES = R.string.text_minute;
    private static final int STRING_ID_OFF = R.string.text_choice_off;

    public final static AppSleepDelay DEFAULT = SLEEP_3MIN;

    private int sleepDelay;

    AppSleepDelay(int sleepDelay) {
        this.sleepDelay = sleepDelay;
    }

    /**
     * Returns the first constant, in declaration order, whose delay is at least the given seconds,
     * so values round up: 200 gives SLEEP_5MIN (300). This relies on the constants being declared
     * in ascending order, and anything above 65535 matches none and throws
     * IllegalArgumentException.
     */
    public static AppSleepDelay getFromValue(int sleepDelay) {
        for (AppSleepDelay asd : values()) {
            if (asd.getSleepDelay() >= sleepDelay) return asd;
        }
        throw new IllegalArgumentException();
    }

    public int getSleepDelay() {
        return sleepDelay;
    }

    /**
     * NO_SLEEP passes through unchanged. For the one model name matched here, two days are added;
     * for any other model, five minutes are added, e.g. SLEEP_3MIN gives 180 + 300 = 480.
     */
    public int getOffDelay(String modelName) {
        if(NO_SLEEP.sleepDelay == sleepDelay) {
            return sleepDelay;
        } else if ("RICOH THETA V".equals(modelName)) {
            return sleepDelay + DELAY_2DAY;
        } else {
            return sleepDelay + DELAY_5MIN;
        }
    }

    public String toString(Context context) {
        if (this == NO_SLEEP) {
            return context.getString(STRING_ID_OFF);
        } else {
            // toMinutes truncates, but every delay besides NO_SLEEP is a whole number of minutes,
            // e.g. 420 becomes 7 followed by the minute suffix.
            return TimeUnit.SECONDS.toMinutes(sleepDelay) + context.getString(STRING_ID_MINUTES);
        }
    }

    /**
     * Produces the same label format as toString(Context), one label per constant in declaration
     * order.
     */
    public static List<String> getStringList(Context context) {
        String minutes = context.getString(STRING_ID_MINUTES);

        List<String> list = new ArrayList<>();
        for (AppSleepDelay value : AppSleepDelay.values()) {
            if (NO_SLEEP == value) {
                list.add(context.getString(STRING_ID_OFF));
            } else {
                list.add(TimeUnit.SECONDS.toMinutes(value.getSleepDelay()) + minutes);
            }
        }
        return list;
    }
}
