/*
 * Lists three security modes, each with an index, a raw value string and a localized name
 * resource, and converts between raw values, constants and display names.
 */
package com.galvitro.camera.settingvalue;

import android.content.Context;

import com.galvitro.R;

import java.util.ArrayList;
import java.util.List;

public enum AppClSecurity {

    NONE(0, "none", R.string.value_cl_none),
    WEP(1, "WEP", R.string.value_cl_wep),
    WPA(2, "WPA/WPA2 PSK", R.string.value_cl_wpa),
    ;

    public static final AppClSecurity DEFAULT = NONE;

    private int indexId;
    private String value;
    private int nameStringResourceId;

    private AppClSecurity(int indexId, String value, int nameStringResourceId) {
        this.indexId = indexId;
        this.value = value;
        this.nameStringResourceId = nameStringResourceId;
    }

    /**
     * Exact, case-sensitive match on the raw value, so "wep" or a null argument returns null
     * rather than WEP.
     */
    public static AppClSecurity getFromValue(String value) {
        AppClSecurity result = null;
        for (AppClSecurity obj : AppClSecurity.values()) {
            if (obj.getValue().equals(value)) {
                result = obj;
                break;
            }
        }
        return result;
    }

    /**
     * Names come out in declaration order, so array position equals indexId: position 2 holds
     * WPA's name.
     */
    public static String[] getNameStringList(Context context) {
        List<String> stringList = new ArrayList<>();
        for (AppClSecurity obj : values()) {
            stringList.add(context.getString(obj.nameStringResourceId));
        }
        return stringList.toArray(new String[stringList.size()]);
    }

    public String getValue() {
        return value;
    }

    public int getNameStringResourceId() {
        return nameStringResourceId;
    }

    /**
     * Resolves the name on each call through the given context, so the text follows that context's
     * resources.
     */
    public String toString(Context context) {
        return context.getString(nameStringResourceId);
    }

    public int getIndexId() {
        return indexId;
    }
}
