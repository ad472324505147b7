/*
 * Maps the two WLAN frequency bands to a numeric index, a band value (2.4 or 5.0) and a label
 * resource. getFromValue and getFromIndex resolve a band from either key. The label and index
 * lists follow declaration order, where each index equals its position, so index i in one list
 * matches label i in the other.
 */
package com.galvitro.camera.settingvalue;

import android.content.Context;

import com.galvitro.R;

import java.util.ArrayList;
import java.util.List;

public enum AppWlanFrequency {
    FREQUENCY_LOW(0, 2.4, R.string.text_frequency_low),
    FREQUENCY_HIGH(1, 5.0, R.string.text_frequency_high),
    ;

    public static final AppWlanFrequency DEFAULT = FREQUENCY_LOW;

    private int index;
    private Double value;
    private int nameStringResourceId;

    AppWlanFrequency(int id, Double value, int nameStringResourceId) {
        this.index = id;
        this.value = value;
        this.nameStringResourceId = nameStringResourceId;
    }

    /**
     * Compares the unboxed double exactly, so only 2.4 and 5.0 as stored match; a value such as
     * 2.40001, or a null argument, returns null.
     */
    public static AppWlanFrequency getFromValue(Double value){
        if(value != null) {
            for (AppWlanFrequency frequency : values()) {
                if (frequency.getValue() == value.doubleValue()) {
                    return frequency;
                }
            }
            return null;
        }else{
            return null;
        }
    }

    /**
     * Matches on the stored index, not on the ordinal, though for both constants they coincide;
     * any other position returns null.
     */
    public static AppWlanFrequency getFromIndex(int position) {
        for (AppWlanFrequency frequency : values()) {
            if (frequency.getIndexId() == position) {
                return frequency;
            }
        }
        return null;
    }

    public static String[] getNameStringList(Context context){
        List<String> list = new ArrayList<>();
        for (AppWlanFrequency frequency : values()) {
            list.add(context.getString(frequency.nameStringResourceId));
        }
        return list.toArray(new String[list.size()]);
    }

    public static List<Integer> getIndexList() {
        List<Integer> list = new ArrayList<>();
        for (AppWlanFrequency frequency : values()) {
            list.add(frequency.index);
        }
        return list;
    }

    /**
     * Unboxes the stored Double into a primitive double.
     */
    public double getValue() {
        return value;
    }

    public int getNameStringResourceId() { return nameStringResourceId; }

    public int getIndexId(){ return index; }

    public String toString(Context context) {
        return context.getString(nameStringResourceId);
    }
}
