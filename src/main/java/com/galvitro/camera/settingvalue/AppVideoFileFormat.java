/*
 * Pairs each supported video resolution and codec with the camera models that accept it, and turns
 * a chosen entry into a new FileFormat. The two get methods resolve an entry either from an
 * AppVideoSize or from a raw height and width. When no enabled entry matches, both fall back to a
 * default that depends on the model. The codec string is shared with AppVideoCodec.
 */
package com.galvitro.camera.settingvalue;

import com.galvitro.lib.http.entity.FileFormat;

import java.util.Arrays;
import java.util.List;

public enum AppVideoFileFormat {
    VIDEO_FORMAT_3840_1920_H264("mp4", 3840, 1920, AppVideoCodec.movieCodecH264, Arrays.asList("RICOH THETA V")),
    VIDEO_FORMAT_1920_960_H264("mp4", 1920, 960, AppVideoCodec.movieCodecH264, Arrays.asList("RICOH THETA V")),
    VIDEO_FORMAT_1920_1080("mp4", 1920, 1080, null, Arrays.asList("RICOH THETA S", "RICOH THETA SC")),
    VIDEO_FORMAT_1280_720("mp4", 1280, 720, null, Arrays.asList("RICOH THETA S", "RICOH THETA SC")),
    ;

    private String type;
    private int width;
    private int height;
    private String codec;
    private List<String> enabledDevices;

    public boolean isEnabled(String model) {
        return enabledDevices.contains(model);
    }

    private int getHeight() {
        return height;
    }

    private int getWidth() {
        return width;
    }

    private AppVideoFileFormat(String type, int width, int height, String codec, List<String> enabledDevices) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.codec = codec;
        this.enabledDevices = enabledDevices;
    }

    /**
     * Scans the constants in declaration order and returns the first one enabled for the model
     * whose width and height equal the size's. With no match, it falls back to the 3840x1920 H.264
     * entry for the one model name matched here, and to 1920x1080 for every other model, even one
     * enabled for nothing. model must not be null, because model.equals is called on it.
     */
    public static AppVideoFileFormat get(AppVideoSize appVideoSize, String model) {
        for (AppVideoFileFormat appVideoFileFormat : AppVideoFileFormat.values()) {
            if (appVideoFileFormat.isEnabled(model)
                    && appVideoFileFormat.getHeight() == appVideoSize.getHeight()
                    && appVideoFileFormat.getWidth() == appVideoSize.getWidth()) {
                return appVideoFileFormat;
            }
        }
        if (model.equals("RICOH THETA V")) {
            return AppVideoFileFormat.VIDEO_FORMAT_3840_1920_H264;
        }
        return AppVideoFileFormat.VIDEO_FORMAT_1920_1080;
    }

    /**
     * Uses the same matching and fallback as the AppVideoSize overload; note that height comes
     * before width in the parameters.
     */
    public static AppVideoFileFormat get(int height, int width, String model) {
        for (AppVideoFileFormat appVideoFileFormat : AppVideoFileFormat.values()) {
            if (appVideoFileFormat.isEnabled(model)
                    && appVideoFileFormat.getHeight() == height
                    && appVideoFileFormat.getWidth() == width) {
                return appVideoFileFormat;
            }
        }
        if (model.equals("RICOH THETA V")) {
            return AppVideoFileFormat.VIDEO_FORMAT_3840_1920_H264;
        } else {
            return AppVideoFileFormat.VIDEO_FORMAT_1920_1080;
        }
    }

    /**
     * Builds a fresh FileFormat on each call; codec stays null for the two formats without a codec
     * string.
     */
    public FileFormat getFileFormat() {
        FileFormat fileFormat = new FileFormat();
        fileFormat.setType(type);
        fileFormat.setHeight(height);
        fileFormat.setWidth(width);
        fileFormat.setCodec(codec);
        return fileFormat;
    }
}
