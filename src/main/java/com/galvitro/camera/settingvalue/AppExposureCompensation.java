/*
 * Enumerates 13 exposure compensation steps from -2.0 to +2.0, each with a sequential id from 0 to
 * 12 and a display string resource. Constants resolve by id or by numeric value, and the resource
 * id list comes out in id order.
 */
package com.galvitro.camera.settingvalue;

import android.content.Context;

import com.galvitro.R;

import java.util.ArrayList;
import java.util.List;

public enum AppExposureCompensation {

    EXPOSURE_2000(0, -2.0, R.string.exposure_2000),
    EXPOSURE_1700(1, -1.7, R.string.exposure_1700),
    EXPOSURE_1300(2, -1.3, R.string.exposure_1300),
    EXPOSURE_1000(3, -1.0, R.string.exposure_1000),
    EXPOSURE_700 (4, -0.7, R.string.exposure_700),
    EXPOSURE_300 (5, -0.3, R.string.exposure_300),
    EXPOSURE0    (6,  0.0, R.string.exposure0),
    EXPOSURE300  (7,  0.3, R.string.exposure300),
    EXPOSURE700  (8,  0.7, R.string.exposure700),
    EXPOSURE1000 (9,  1.0, R.string.exposure1000),
    EXPOSURE1300 (10, 1.3, R.string.exposure1300),
    EXPOSURE1700 (11, 1.7, R.string.exposure1700),
    EXPOSURE2000 (12, 2.0, R.string.exposure2000),
    ;

    /**
     * 0.0, id 6, the middle of the 13 steps; get(Double) also returns it when given null.
     */
    public static final AppExposureCompensation DEFAULT_EXPOSURE = AppExposureCompensation.EXPOSURE0;

    private int id;
    private double value;
    private int nameStringResourceId;

    private AppExposureCompensation(int id, double value, int nameStringResourceId) {
        this.id = id;
        this.value = value;
        this.nameStringResourceId = nameStringResourceId;
    }

    /**
     * Returns null for any id outside 0 to 12.
     */
    public static AppExposureCompensation get(int id) {
        AppExposureCompensation result = null;
        for (AppExposureCompensation obj : AppExposureCompensation.values()) {
            if (id == obj.id) {
                result = obj;
                break;
            }
        }
        return result;
    }

    /**
     * Null falls back to the default, while a non-null value that matches no step returns null.
     */
    public static AppExposureCompensation get(Double value) {
        AppExposureCompensation result = null;
        if (value != null) {
            for (AppExposureCompensation obj : AppExposureCompensation.values()) {
                // The Double is unboxed, so this is an exact double comparison: -0.7 matches
                // EXPOSURE_700 because both come from the same literal, but 0.5 or a computed
                // -0.70000001 matches nothing.
                if (value == obj.value) {
                    result = obj;
                    break;
                }
            }
        } else {
            result = AppExposureCompensation.DEFAULT_EXPOSURE;
        }
        return result;
    }

    /**
     * Resource ids come out in declaration order, which is also id order, so list position equals
     * id: position 6 holds the 0.0 name.
     */
    public static List<Integer> getNameStringResourceIdList() {
        List<Integer> resIdList = new ArrayList<>();
        for (AppExposureCompensation obj : values()) {
            resIdList.add(obj.nameStringResourceId);
        }
        return resIdList;
    }

    public int getId() {
        return id;
    }

    public double getValue() {
        return value;
    }

    public String toString(Context context) {
        return context.getString(nameStringResourceId);
    }

    public int getNameStringResourceId() {
        return nameStringResourceId;
    }
}
