/*
 * Maps the two movie stitching choices to the string value stored for the setting and to a label
 * resource. getFromValue resolves a stored value back to a constant. getNameStringList gives
 * labels in declaration order, so a label's position equals the constant's ordinal.
 */
package com.galvitro.camera.settingvalue;

import android.content.Context;

import com.galvitro.R;

import java.util.ArrayList;
import java.util.List;

public enum AppVideoStitching {
    ON_DEVICE("ondevice", R.string.text_movie_type_equirectanguler),
    NONE("none", R.string.text_movie_type_dual_fish),
    ;

    public static final AppVideoStitching DEFAULT = NONE;

    private String value;
    private int nameStringResourceId;

    private AppVideoStitching(String value, int nameStringResourceId){
        this.value = value;
        this.nameStringResourceId = nameStringResourceId;
    }

    /**
     * Case-sensitive exact match; returns null for an unknown value and for a null argument, since
     * equals(null) is false.
     */
    public static AppVideoStitching getFromValue(String movieType){
        for(AppVideoStitching movieStichingType: values()){
            if(movieStichingType.getValue().equals(movieType)){
                return movieStichingType;
            }
        }
        return null;
    }

    public static String[] getNameStringList(Context context) {
        List<String> list = new ArrayList<String>();
        for (AppVideoStitching appVideoStitching : values()) {
            list.add(context.getString(appVideoStitching.nameStringResourceId));
        }
        return list.toArray(new String[list.size()]);
    }

    public String getValue(){
        return value;
    }

    public int getNameStringResourceId(){
        return nameStringResourceId;
    }

    /**
     * Resolves the same label that getNameStringList puts at this constant's ordinal.
     */
    public String toString(Context context){
        return context.getString(nameStringResourceId);
    }

}
