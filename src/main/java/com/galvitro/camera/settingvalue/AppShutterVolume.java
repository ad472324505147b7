/*
 * Maps a 0 to 100 shutter volume onto four bands, each with a representative level, an inclusive
 * lower bound and a display-name resource; getFromValue scans the bands from MAX down to find the
 * one that contains a raw level.
 */
package com.galvitro.camera.settingvalue;

import android.content.Context;

import com.galvitro.R;

public enum AppShutterVolume {

    MAX(100, 67, R.string.text_volume_max),
    MID(66, 34, R.string.text_volume_mid),
    MIN(33, 1, R.string.text_volume_min),
    OFF(0, 0, R.string.text_choice_off);
    public static AppShutterVolume DEFAULT = MAX;
    private int shutterVolume;
    private int lowerRange;
    private int nameStringResourceId;  // This value is the resource id of UI display name

    AppShutterVolume(int shutterVolume, int lowerRange, int nameStringResourceId) {
        this.shutterVolume = shutterVolume;
        this.lowerRange = lowerRange;

        this.nameStringResourceId = nameStringResourceId;
    }

    /**
     * Returns the band whose lower bound and stored level enclose the value inclusively; for
     * example, 50 gives MID (34 to 66) and 0 gives OFF, while anything below 0 or above 100
     * throws.
     */
    public static AppShutterVolume getFromValue(int value) {
        for (AppShutterVolume appVolume : AppShutterVolume.values()) {
            if (appVolume.getShutterVolume() >= value && appVolume.getLowerRange() <= value) {
                return appVolume;
            }
        }
        throw new IllegalArgumentException();
    }

    public int getShutterVolume() {
        return shutterVolume;
    }

    private int getLowerRange() {
        return lowerRange;
    }

    public int getNameStringResourceId() {
        return nameStringResourceId;
    }

    public String toString(Context context) {
        return context.getString(nameStringResourceId);
    }

}
