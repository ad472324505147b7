/*
 * Offers two video recording limits stored in seconds, and converts between those second counts,
 * the constants and their display labels.
 */
package com.galvitro.camera.settingvalue;

import android.content.Context;

import com.galvitro.R;

import java.util.ArrayList;
import java.util.List;

public enum AppMaxRecordableTime {
    /**
     * 300 seconds is 5 minutes and 1500 seconds is 25 minutes.
     */
    MIN(300, R.string.max_recordable_time_5),
    MAX(1500, R.string.max_recordable_time_25);

    public static AppMaxRecordableTime DEFAULT = MIN;

    private int seconds;
    private int nameStringResourceId;

    AppMaxRecordableTime(int seconds, int nameStringResourceId) {
        this.seconds = seconds;
        this.nameStringResourceId = nameStringResourceId;
    }

    /**
     * Needs an exact number of seconds; any value other than 300 or 1500 gives null.
     */
    public static AppMaxRecordableTime getFromValue(int seconds) {
        for (AppMaxRecordableTime record : AppMaxRecordableTime.values()) {
            if (record.getSeconds() == seconds) {
                return record;
            }
        }
        return null;
    }

    /**
     * Each label is the constant's text followed by the text_minute string, in declaration order,
     * so index 0 is MIN and index 1 is MAX.
     */
    public static String[] getRecordList(Context context){
        List<String> stringList = new ArrayList<>();

        for (AppMaxRecordableTime record : AppMaxRecordableTime.values()) {
            stringList.add( context.getString(record.nameStringResourceId) +
                    context.getString(R.string.text_minute));
        }

        return stringList.toArray(new String[stringList.size()]);
    }

    public int getSeconds() {
        return seconds;
    }

    public String toString(Context context) {
        return context.getString(nameStringResourceId);
    }
}
