/*
 * Enumerates 76 selectable color temperatures from 2500 to 10000 in steps of 100, each paired with
 * a display string resource. Lookups go back to the constant from a numeric value or from a
 * localized display name, and the resource id list comes out in ascending order. Both lookups
 * return null on no match instead of throwing.
 */
package com.galvitro.camera.settingvalue;

import android.content.Context;

import com.galvitro.R;

import java.util.ArrayList;
import java.util.List;

public enum AppColorTemperature {

    /**
     * List positions in getNameStringResourceIdList follow declaration order, so with these steady
     * 100-step constants position i holds the name for 2500 + 100 * i; inserting or reordering
     * constants shifts those positions.
     */
    COLOR_TEMPERATURE_2500(2500, R.string.color_temperature_2500),
    COLOR_TEMPERATURE_2600(2600, R.string.color_temperature_2600),
    COLOR_TEMPERATURE_2700(2700, R.string.color_temperature_2700),
    COLOR_TEMPERATURE_2800(2800, R.string.color_temperature_2800),
    COLOR_TEMPERATURE_2900(2900, R.string.color_temperature_2900),
    COLOR_TEMPERATURE_3000(3000, R.string.color_temperature_3000),
    COLOR_TEMPERATURE_3100(3100, R.string.color_temperature_3100),
    COLOR_TEMPERATURE_3200(3200, R.string.color_temperature_3200),
    COLOR_TEMPERATURE_3300(3300, R.string.color_temperature_3300),
    COLOR_TEMPERATURE_3400(3400, R.string.color_temperature_3400),
    COLOR_TEMPERATURE_3500(3500, R.string.color_temperature_3500),
    COLOR_TEMPERATURE_3600(3600, R.string.color_temperature_3600),
    COLOR_TEMPERATURE_3700(3700, R.string.color_temperature_3700),
    COLOR_TEMPERATURE_3800(3800, R.string.color_temperature_3800),
    COLOR_TEMPERATURE_3900(3900, R.string.color_temperature_3900),
    COLOR_TEMPERATURE_4000(4000, R.string.color_temperature_4000),
    COLOR_TEMPERATURE_4100(4100, R.string.color_temperature_4100),
    COLOR_TEMPERATURE_4200(4200, R.string.color_temperature_4200),
    COLOR_TEMPERATURE_4300(4300, R.string.color_temperature_4300),
    COLOR_TEMPERATURE_4400(4400, R.string.color_temperature_4400),
    COLOR_TEMPERATURE_4500(4500, R.string.color_temperature_4500),
    COLOR_TEMPERATURE_4600(4600, R.string.color_temperature_4600),
    COLOR_TEMPERATURE_4700(4700, R.string.color_temperature_4700),
    COLOR_TEMPERATURE_4800(4800, R.string.color_temperature_4800),
    COLOR_TEMPERATURE_4900(4900, R.string.color_temperature_4900),
    COLOR_TEMPERATURE_5000(5000, R.string.color_temperature_5000),
    COLOR_TEMPERATURE_5100(5100, R.string.color_temperature_5100),
    COLOR_TEMPERATURE_5200(5200, R.string.color_temperature_5200),
    COLOR_TEMPERATURE_5300(5300, R.string.color_temperature_5300),
    COLOR_TEMPERATURE_5400(5400, R.string.color_temperature_5400),
    COLOR_TEMPERATURE_5500(5500, R.string.color_temperature_5500),
    COLOR_TEMPERATURE_5600(5600, R.string.color_temperature_5600),
    COLOR_TEMPERATURE_5700(5700, R.string.color_temperature_5700),
    COLOR_TEMPERATURE_5800(5800, R.string.color_temperature_5800),
    COLOR_TEMPERATURE_5900(5900, R.string.color_temperature_5900),
    COLOR_TEMPERATURE_6000(6000, R.string.color_temperature_6000),
    COLOR_TEMPERATURE_6100(6100, R.string.color_temperature_6100),
    COLOR_TEMPERATURE_6200(6200, R.string.color_temperature_6200),
    COLOR_TEMPERATURE_6300(6300, R.string.color_temperature_6300),
    COLOR_TEMPERATURE_6400(6400, R.string.color_temperature_6400),
    COLOR_TEMPERATURE_6500(6500, R.string.color_temperature_6500),
    COLOR_TEMPERATURE_6600(6600, R.string.color_temperature_6600),
    COLOR_TEMPERATURE_6700(6700, R.string.color_temperature_6700),
    COLOR_TEMPERATURE_6800(6800, R.string.color_temperature_6800),
    COLOR_TEMPERATURE_6900(6900, R.string.color_temperature_6900),
    COLOR_TEMPERATURE_7000(7000, R.string.color_temperature_7000),
    COLOR_TEMPERATURE_7100(7100, R.string.color_temperature_7100),
    COLOR_TEMPERATURE_7200(7200, R.string.color_temperature_7200),
    COLOR_TEMPERATURE_7300(7300, R.string.color_temperature_7300),
    COLOR_TEMPERATURE_7400(7400, R.string.color_temperature_7400),
    COLOR_TEMPERATURE_7500(7500, R.string.color_temperature_7500),
    COLOR_TEMPERATURE_7600(7600, R.string.color_temperature_7600),
    COLOR_TEMPERATURE_7700(7700, R.string.color_temperature_7700),
    COLOR_TEMPERATURE_7800(7800, R.string.color_temperature_7800),
    COLOR_TEMPERATURE_7900(7900, R.string.color_temperature_7900),
    COLOR_TEMPERATURE_8000(8000, R.string.color_temperature_8000),
    COLOR_TEMPERATURE_8100(8100, R.string.color_temperature_8100),
    COLOR_TEMPERATURE_8200(8200, R.string.color_temperature_8200),
    COLOR_TEMPERATURE_8300(8300, R.string.color_temperature_8300),
    COLOR_TEMPERATURE_8400(8400, R.string.color_temperature_8400),
    COLOR_TEMPERATURE_8500(8500, R.string.color_temperature_8500),
    COLOR_TEMPERATURE_8600(8600, R.string.color_temperature_8600),
    COLOR_TEMPERATURE_8700(8700, R.string.color_temperature_8700),
    COLOR_TEMPERATURE_8800(8800, R.string.color_temperature_8800),
    COLOR_TEMPERATURE_8900(8900, R.string.color_temperature_8900),
    COLOR_TEMPERATURE_9000(9000, R.string.color_temperature_9000),
    COLOR_TEMPERATURE_9100(9100, R.string.color_temperature_9100),
    COLOR_TEMPERATURE_9200(9200, R.string.color_temperature_9200),
    COLOR_TEMPERATURE_9300(9300, R.string.color_temperature_9300),
    COLOR_TEMPERATURE_9400(9400, R.string.color_temperature_9400),
    COLOR_TEMPERATURE_9500(9500, R.string.color_temperature_9500),
    COLOR_TEMPERATURE_9600(9600, R.string.color_temperature_9600),
    COLOR_TEMPERATURE_9700(9700, R.string.color_temperature_9700),
    COLOR_TEMPERATURE_9800(9800, R.string.color_temperature_9800),
    COLOR_TEMPERATURE_9900(9900, R.string.color_temperature_9900),
    /**
     * The last and largest value, so getFromValue finds nothing above 10000.
     */
    COLOR_TEMPERATURE_10000(10000, R.string.color_temperature_10000),
    ;

    /**
     * 5000 sits at position 25 of the ascending list (2500 + 100 * 25).
     */
    public static final AppColorTemperature DEFAULT_COLOR_TEMPERATURE = AppColorTemperature.COLOR_TEMPERATURE_5000;

    /**
     * The temperature as a plain integer, matched exactly by getFromValue.
     */
    private int value;
    private int nameStringResourceId;

    /**
     * Stores the pair given in each constant; nothing checks that the resource id names the same
     * temperature as value.
     */
    private AppColorTemperature(int value, int nameStringResourceId) {
        this.value = value;
        this.nameStringResourceId = nameStringResourceId;
    }

    /**
     * Linear scan over all 76 constants; only multiples of 100 inside the range match, so 5050 or
     * 2400 yields null.
     */
    public static AppColorTemperature getFromValue(int value) {
        AppColorTemperature result = null;
        for (AppColorTemperature obj : values()) {
            if (obj.getValue() == value) {
                result = obj;
                // Stopping at the first hit is enough because every constant's value is distinct.
                break;
            }
        }
        return result;
    }

    /**
     * Compares against each constant's localized name, resolving one string per constant until a
     * match. The name must come from the same context and locale that produced the displayed text,
     * otherwise every comparison fails.
     */
    public static AppColorTemperature getFromName(String name, Context context) {
        AppColorTemperature result = null;
        for (AppColorTemperature obj : values()) {
            // equals is called on the resource string, so a null name never matches and the method
            // returns null.
            if (context.getString(obj.nameStringResourceId).equals(name)) {
                result = obj;
                break;
            }
        }
        // Null here means no constant's current localized name equals the argument.
        return result;
    }

    /**
     * Returns a fresh list on each call, holding 76 resource ids in ascending temperature order:
     * position 0 names 2500 and position 75 names 10000.
     */
    public static List<Integer> getNameStringResourceIdList() {
        List<Integer> resIdList = new ArrayList<>();
        for (AppColorTemperature obj : values()) {
            resIdList.add(obj.nameStringResourceId);
        }
        return resIdList;
    }

    public int getValue() {
        return value;
    }

    /**
     * Exposes the raw resource id for callers that resolve the text themselves, unlike
     * toString(Context), which resolves it here.
     */
    public int getNameStringResourceId() {
        return nameStringResourceId;
    }

    /**
     * Looks up the display string through the given context, so the text follows that context's
     * resources.
     */
    public String toString(Context context) {
        return context.getString(nameStringResourceId);
    }
}
