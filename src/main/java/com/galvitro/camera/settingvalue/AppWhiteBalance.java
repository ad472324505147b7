/*
 * Lists white balance modes, each with the string value used for the setting, a label resource, an
 * icon selector resource, and a flag for whether the mode appears in the shown list. getList keeps
 * only flagged modes, and the icon list and label array are both built from it, so their positions
 * line up. COLOR_TEMPERATURE is left out of these lists and has no label or icon, but getFromValue
 * can still find it by value.
 */
package com.galvitro.camera.settingvalue;

import android.content.Context;

import com.galvitro.R;

import java.util.ArrayList;
import java.util.List;

public enum AppWhiteBalance {
    AUTO("auto", R.string.whitebalance_auto, R.drawable.selector_white_balance_icon_auto, true),
    DAYLIGHT("daylight", R.string.whitebalance_outside, R.drawable.selector_white_balance_icon_daylight, true),
    SHADE("shade", R.string.whitebalance_shade, R.drawable.selector_white_balance_icon_shade, true),
    CLOUDINESS("cloudy-daylight", R.string.whitebalance_cloudiness, R.drawable.selector_white_balance_icon_cloudiness, true),
    INCANDESCENT_LAMP1("incandescent", R.string.whitebalance_incandescent_lamp1, R.drawable.selector_white_balance_icon_incandescent_lamp1, true),
    INCANDESCENT_LAMP2("_warmWhiteFluorescent", R.string.whitebalance_incandescent_lamp2, R.drawable.selector_white_balance_icon_incandescent_lamp2, true),
    FLUORESCENT_LAMP1("_dayLightFluorescent", R.string.whitebalance_fluorescent_lamp1, R.drawable.selector_white_balance_icon_fluorescent_lamp1, true),
    FLUORESCENT_LAMP2("_dayWhiteFluorescent", R.string.whitebalance_fluorescent_lamp2, R.drawable.selector_white_balance_icon_fluorescent_lamp2, true),
    FLUORESCENT_LAMP3("fluorescent", R.string.whitebalance_fluorescent_lamp3, R.drawable.selector_white_balance_icon_fluorescent_lamp3, true),
    FLUORESCENT_LAMP4("_bulbFluorescent", R.string.whitebalance_fluorescent_lamp4, R.drawable.selector_white_balance_icon_fluorescent_lamp4, true),
    /**
     * Zero resource ids mean no label and no icon, so toString(Context) must not be called on this
     * constant: getString with id 0 throws Resources.NotFoundException.
     */
    COLOR_TEMPERATURE("_colorTemperature", 0, 0, false);

    public final static AppWhiteBalance DEFAULT_WHITE_BALANCE = AUTO;

    private String value;
    private int nameStringResourceId;
    private int iconSelectorResourceId;
    /**
     * When false, the mode is left out of getList, so positions in the shown lists are list
     * positions, not ordinals.
     */
    private boolean isShowList;

    AppWhiteBalance(String value, int nameStringResourceId, int iconSelectorResourceId, boolean isShowList) {
        this.value = value;
        this.nameStringResourceId = nameStringResourceId;
        this.iconSelectorResourceId = iconSelectorResourceId;
        this.isShowList = isShowList;
    }

    /**
     * Exact match on the value string; returns null for unknown values.
     */
    public static AppWhiteBalance getFromValue(String value) {
        for (AppWhiteBalance whiteBalanceItem : values()) {
            if (whiteBalanceItem.getValue().equals(value)) {
                return whiteBalanceItem;
            }
        }
        return null;
    }

    /**
     * Reverse lookup from a displayed label. Entries with no label resource are skipped before
     * getString is called, so id 0 is never resolved. Returns null when no label equals the name.
     */
    public static AppWhiteBalance getFromName(String name, Context context) {
        for (int i = 0; i < AppWhiteBalance.values().length; i++) {
            if (AppWhiteBalance.values()[i].nameStringResourceId != 0
                    && context.getString(AppWhiteBalance.values()[i].nameStringResourceId).equals(name)) {
                return AppWhiteBalance.values()[i];
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    public String toString(Context context) {
        return context.getString(nameStringResourceId);
    }

    public int getIconSelectorResourceId() {
        return iconSelectorResourceId;
    }

    /**
     * Returns icons in getList order, so entry i matches entry i of getNameStringList.
     */
    public static List<Integer> getIconSelectorResourceIdList() {
        List<Integer> list = new ArrayList<>();
        for (AppWhiteBalance whiteBalanceItem : getList()) {
            list.add(whiteBalanceItem.getIconSelectorResourceId());
        }
        return list;
    }

    /**
     * Keeps declaration order and includes ten of the eleven constants, all but COLOR_TEMPERATURE.
     */
    public static List<AppWhiteBalance> getList() {
        List<AppWhiteBalance> list = new ArrayList<>();
        for (AppWhiteBalance whiteBalance : values()) {
            if (whiteBalance.isShowList) {
                list.add(whiteBalance);
            }
        }
        return list;
    }

    public static String[] getNameStringList(Context context) {
        List<String> list = new ArrayList<>();
        for (AppWhiteBalance whiteBalanceItem : getList()) {
            list.add(whiteBalanceItem.toString(context));
        }
        return list.toArray(new String[0]);
    }
}
