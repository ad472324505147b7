/*
 * Pairs each microphone gain setting string with a display-name resource, and converts between
 * those strings, the constants and their labels.
 */
package com.galvitro.camera.settingvalue;

import android.content.Context;

import com.galvitro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * MicGain Camera Object
 */
public enum AppMicGain {
    NORMAL("normal", R.string.text_mic_gain_normal),
    MEGA_VOLUME("megavolume", R.string.text_mic_gain_low)
    ;

    public static final AppMicGain DEFAULT = NORMAL;

    private String value;
    private int nameStringResourceId;

    AppMicGain(String value, int nameStringResourceId) {
        this.value = value;
        this.nameStringResourceId = nameStringResourceId;
    }

    /**
     * Exact, case-sensitive match on the setting string, either normal or megavolume; anything
     * else, including null, gives null.
     */
    public static AppMicGain getFromValue(String micgainStand) {
        for (AppMicGain result : AppMicGain.values()) {
            if (result.getValue().equals(micgainStand)) {
                return result;
            }
        }
        return null;
    }



    /**
     * Labels follow declaration order, so a chosen index i maps back to values()[i]: 0 is NORMAL
     * and 1 is MEGA_VOLUME.
     */
    public static String[] getNameStringList(Context context){
        List<String> stringList = new ArrayList<>();

        for (AppMicGain record : AppMicGain.values()) {
            stringList.add( context.getString(record.nameStringResourceId));
        }

        return stringList.toArray(new String[stringList.size()]);
    }

    public String getValue() {
        return this.value;
    }

    public int getNameStringResourceId() {
        return nameStringResourceId;
    }

    public String toString(Context context) {
        return context.getString(nameStringResourceId);
    }

}
