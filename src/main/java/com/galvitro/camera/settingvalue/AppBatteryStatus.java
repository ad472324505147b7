/*
 * Maps a battery state string and a charge level to one of four display states, each carrying a
 * white and a gray drawable. Any state other than "charging" is bucketed by level, and "charging"
 * selects CHARGING whatever the level.
 */
package com.galvitro.camera.settingvalue;

import com.galvitro.R;

import java.util.Arrays;
import java.util.List;

public enum AppBatteryStatus {

    //                 Level, State   ,             White             , Gray
    LOW     (0.33f, Arrays.asList("disconnect", "charged"), R.drawable.icon_battery_low_white, R.drawable.battery1),
    HALF    (0.67f, Arrays.asList("disconnect", "charged"), R.drawable.icon_battery_half_white, R.drawable.battery2),
    FULL    (1.00f, Arrays.asList("disconnect", "charged"), R.drawable.icon_battery_full_white, R.drawable.battery3),
    CHARGING(0.00f, Arrays.asList("charging"),            R.drawable.icon_battery_charge_white, R.drawable.battery_charging),
    ;

    private float batteryLevel;
    private List<String> batteryState;
    private int imageWhiteResourceId;
    private int imageGrayResourceId;

    private AppBatteryStatus(float level, List<String> state, int resourceId, int img) {
        this.batteryLevel = level;
        this.batteryState = state;
        this.imageWhiteResourceId = resourceId;
        this.imageGrayResourceId = img;
    }

    /**
     * A non-charging lookup returns the first constant, in declaration order, whose threshold is
     * at or above level: 0.5 skips LOW (0.33) and returns HALF (0.67). A level above 1.0 finds no
     * match, because CHARGING's 0.00 comes last, so the result is null.
     */
    public static AppBatteryStatus get(String state, float level) {
        AppBatteryStatus result;
        if (!state.equals("charging")) {
            result = null;
            for (AppBatteryStatus obj : AppBatteryStatus.values()) {
                if (obj.batteryLevel >= level) {
                    result = obj;
                    break;
                }
            }
        } else {
            result = AppBatteryStatus.CHARGING;
        }
        return result;
    }

    public int getImageWhiteResourceId() {
        return imageWhiteResourceId;
    }

    public int getImageGrayResourceId() {
        return imageGrayResourceId;
    }
}
