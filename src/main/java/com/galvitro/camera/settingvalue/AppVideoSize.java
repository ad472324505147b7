/*
 * Enumerates the video quality choices per camera model, each with an id, two label resources, a
 * width and height, and the models it is enabled for. The data is attached in a static block
 * through init. getByIndex, indexOf and the label array all use the per-model list, filtered from
 * values() in declaration order, so a position in getEnabledSizeStringList matches getByIndex.
 * get(int, String) looks up by id instead, which is independent of position.
 */
package com.galvitro.camera.settingvalue;

import android.content.Context;

import com.galvitro.R;
import com.galvitro.lib.http.entity.FileFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum AppVideoSize {
    QUALITY_V_HIGH,
    QUALITY_V_LOW,
    QUALITY_S_HIGH,
    QUALITY_S_LOW,
    ;

    /**
     * Stable numeric key used by get(int, String) that differs from list position: QUALITY_V_HIGH
     * has id 2 yet is at position 0 in its model's enabled list.
     */
    private int id;
    private int captureSizeStringResourceId;
    private int resolutionStringResourceId;
    private int width;
    private int height;
    private List<String> enabledDevices;

    static {
        QUALITY_V_HIGH.init(2, R.string.movie_size_v_high, R.string.movie_size_4k, 3840, 1920, Arrays.asList("RICOH THETA V"));
        QUALITY_V_LOW.init(3, R.string.movie_size_v_low, R.string.movie_size_full_hd, 1920, 960, Arrays.asList("RICOH THETA V"));
        QUALITY_S_HIGH.init(0, R.string.movie_size_s_high, R.string.movie_size_full_hd, 1920, 1080, Arrays.asList("RICOH THETA S", "RICOH THETA SC"));
        QUALITY_S_LOW.init(1, R.string.movie_size_s_low, R.string.movie_size_hd, 1280, 720, Arrays.asList("RICOH THETA S", "RICOH THETA SC"));
    }

    private void init(int id, int captureSizeStringResourceId, int resolutionStringResourceId, int width, int height, List<String> enabledDevices) {
        this.id = id;
        this.captureSizeStringResourceId = captureSizeStringResourceId;
        this.resolutionStringResourceId = resolutionStringResourceId;
        this.width = width;
        this.height = height;
        this.enabledDevices = enabledDevices;
    }

    /**
     * Makes the same choice as the fallback in get(int, String).
     */
    static public AppVideoSize getDefault(String model) {
        return "RICOH THETA V".equals(model) ? QUALITY_V_HIGH : QUALITY_S_HIGH;
    }

    /**
     * Returns -1 when getByFileFormat finds no size, because indexOf(null) matches nothing.
     */
    static public int indexOf(FileFormat fileFormat, String model) {
        List<AppVideoSize> list = getEnabledList(model);
        AppVideoSize videoSize = getByFileFormat(fileFormat, model);
        return list.indexOf(videoSize);
    }

    /**
     * Searches only the sizes enabled for the model, so an id belonging to another model's size is
     * not found. For example, id 0 requested for a model whose sizes have ids 2 and 3 falls
     * through. A miss returns the model's high-quality default rather than null.
     */
    static public AppVideoSize get(int id, String model) {
        List<AppVideoSize> list = getEnabledList(model);
        for (AppVideoSize appVideoSize : list) {
            if (appVideoSize.id == id)
                return appVideoSize;
        }
        return "RICOH THETA V".equals(model) ? AppVideoSize.QUALITY_V_HIGH : AppVideoSize.QUALITY_S_HIGH;
    }

    /**
     * Matches on width and height only, ignoring the format's type and codec; returns null when no
     * enabled size matches.
     */
    static public AppVideoSize getByFileFormat(FileFormat fileFormat, String model) {
        List<AppVideoSize> list = getEnabledList(model);
        for (AppVideoSize videoSize : list) {
            if (fileFormat.getWidth() == videoSize.getWidth() && fileFormat.getHeight() == videoSize.getHeight()) {
                return videoSize;
            }
        }
        return null;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the per-model list.
     */
    static public AppVideoSize getByIndex(int index, String model) {
        List<AppVideoSize> list = getEnabledList(model);
        return list.get(index);
    }

    public int getId() {
        return id;
    }

    public String getCaptureSizeString(Context context) {
        return context.getString(captureSizeStringResourceId);
    }

    public String getResolutionString(Context context) {
        return context.getString(resolutionStringResourceId);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isEnabled(String model) {
        return enabledDevices.contains(model);
    }

    static public List<AppVideoSize> getEnabledList(String model) {
        List<AppVideoSize> list = new ArrayList<>();
        for (AppVideoSize videoSize : AppVideoSize.values()) {
            if (videoSize.isEnabled(model)) {
                list.add(videoSize);
            }
        }
        return list;
    }

    /**
     * Uses the capture-size labels, not the resolution labels, in the same order as
     * getEnabledList, so label i corresponds to getByIndex(i, model).
     */
    static public String[] getEnabledSizeStringList(Context context, String model) {
        List<String> list = new ArrayList<>();
        for (AppVideoSize videoSize : AppVideoSize.values()) {
            if (videoSize.isEnabled(model)) {
                list.add(context.getString(videoSize.captureSizeStringResourceId));
            }
        }
        return list.toArray(new String[list.size()]);
    }
}
