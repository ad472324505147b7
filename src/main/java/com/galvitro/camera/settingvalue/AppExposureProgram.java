/*
 * Enumerates four shooting programs, each with a position id from 0 to 3, a separate program code
 * (2, 9, 4, 1), a name resource and a button drawable. Lookups translate codes and position ids
 * into constants, and getNext/getPrev step through the programs by id, wrapping at both ends.
 * Lookups return null on no match, while the stepping methods fall back to AUTO when the code is
 * null or unknown.
 */
package com.galvitro.camera.settingvalue;

import android.content.Context;

import com.galvitro.R;

import java.util.ArrayList;
import java.util.List;

public enum AppExposureProgram {
    /**
     * getNext and getPrev rely on ids running contiguously from AUTO at 0 to FULL_MANUAL at 3:
     * they wrap at those two ends and find the neighbor by id.
     */
    AUTO            (0, 2,  R.string.shooting_mode_auto, R.drawable.selector_mode_auto_btn),
    PRIORITY_ISO    (1, 9,  R.string.shooting_mode_ISO,   R.drawable.selector_mode_iso_btn),
    PRIORITY_SHUTTER(2, 4,  R.string.shooting_mode_shutter,   R.drawable.selector_mode_shutter_btn),
    FULL_MANUAL     (3, 1,  R.string.shooting_mode_full_manual, R.drawable.selector_mode_manual_btn),
    ;

    public static final AppExposureProgram DEFAULT_EXPOSURE_PROGRAM = AppExposureProgram.AUTO;

    private int id;
    private int exposureProgram;
    private int nameStringResourceId;
    private int imageResourceId;


    private AppExposureProgram(int id, int value, int nameStringResourceId, int imageResourceId) {
        this.id = id;
        this.exposureProgram = value;
        this.nameStringResourceId = nameStringResourceId;
        this.imageResourceId = imageResourceId;
    }

    /**
     * Matches on the program code, not the id, with the same result as getFromValue: 4 returns
     * PRIORITY_SHUTTER, while 0 matches nothing and returns null.
     */
    public static AppExposureProgram get(int value) {
        AppExposureProgram result = null;
        for (AppExposureProgram obj : AppExposureProgram.values()) {
            if (value == obj.exposureProgram) {
                result = obj;
                break;
            }
        }
        return result;
    }

    public int getId() {
        return id;
    }

    public int getExposureProgram() {
        return exposureProgram;
    }

    public String toString(Context context) {
        return context.getString(nameStringResourceId);
    }


    /**
     * Steps forward one id from the program with code value. With 4 (PRIORITY_SHUTTER, id 2) it
     * returns FULL_MANUAL. With 1 (FULL_MANUAL, id 3) the id 4 passes the end and wraps to AUTO. A
     * null or unknown code starts from AUTO and returns PRIORITY_ISO.
     */
    public static AppExposureProgram getNext(Integer value) {
        AppExposureProgram current = null;
        if (value == null) {
            current = AppExposureProgram.AUTO;
        } else {
            current = AppExposureProgram.get(value);
            if (current == null) {
                current = AppExposureProgram.AUTO;
            }
        }

        int next = current.getId() + 1;
        if (next > AppExposureProgram.FULL_MANUAL.getId()) {
            next = AppExposureProgram.AUTO.getId();
        }

        AppExposureProgram result = null;
        for (AppExposureProgram obj : AppExposureProgram.values()) {
            if (next == obj.id) {
                result = obj;
                break;
            }
        }
        return result;
    }

    /**
     * Mirror of getNext: with 2 (AUTO, id 0) the id -1 wraps to FULL_MANUAL, and a null or unknown
     * code also starts at AUTO and so returns FULL_MANUAL.
     */
    public static AppExposureProgram getPrev(Integer value) {
        AppExposureProgram current = null;
        if (value == null) {
            current = AppExposureProgram.AUTO;
        } else {
            current = AppExposureProgram.get(value);
            if (current == null) {
                current = AppExposureProgram.AUTO;
            }
        }

        int prev = current.getId() - 1;
        if (prev < AppExposureProgram.AUTO.getId()) {
            prev = AppExposureProgram.FULL_MANUAL.getId();
        }

        AppExposureProgram result = null;
        for (AppExposureProgram obj : AppExposureProgram.values()) {
            if (prev == obj.id) {
                result = obj;
                break;
            }
        }
        return result;
    }

    public static AppExposureProgram getFromValue(int value) {
        AppExposureProgram result = null;
        for (AppExposureProgram obj : AppExposureProgram.values()) {
            if (obj.getExposureProgram() == value) {
                result = obj;
                break;
            }
        }
        return result;
    }

    /**
     * Looks up by position id rather than program code, returning null outside 0 to 3.
     */
    public static AppExposureProgram getFromIndex(int index) {
        AppExposureProgram result = null;
        for (AppExposureProgram obj : AppExposureProgram.values()) {
            if (obj.getId() == index) {
                result = obj;
                break;
            }
        }
        return result;
    }


    /**
     * Names follow declaration order, so array position equals id.
     */
    public static String[] getNameStringList(Context context) {
        List<String> stringList = new ArrayList<>();
        for (AppExposureProgram obj : AppExposureProgram.values()) {
            stringList.add(context.getString(obj.nameStringResourceId));
        }
        return stringList.toArray(new String[stringList.size()]);
    }

    /**
     * Returns [0, 1, 2, 3], aligned with getexposureProgramList's [2, 9, 4, 1], so a position in
     * one list pairs with the same position in the other.
     */
    public static List<Integer> getIndexList() {
        List<Integer> indexList = new ArrayList<>();
        for (AppExposureProgram obj : AppExposureProgram.values()) {
            indexList.add(obj.id);
        }
        return indexList;
    }

    public static List<Integer> getexposureProgramList() {
        List<Integer> indexList = new ArrayList<>();
        for (AppExposureProgram obj : AppExposureProgram.values()) {
            indexList.add(obj.exposureProgram);
        }
        return indexList;
    }

    public int getResourceId() {
        return imageResourceId;
    }

}
