package com.galvitro.util;

import com.galvitro.lib.http.entity.FileFormat;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ThetaLibUtil {

    /** Capture mode: live streaming */
    public static final String CAPTURE_MODE_LIVESTREAMING = "_liveStreaming";
    /** Capture mode: image */
    public static final String CAPTURE_MODE_IMAGE = "image";
    /** Capture mode: _video, video */
    public static final List<String> CAPTURE_MODE_VIDEO =
            Collections.unmodifiableList(Arrays.asList("_video", "video"));

    /**
     * getName() returns the display label, not the constant name. For example, EQUI.getName() is
     * "Panorama" while EQUI.name() is "EQUI".
     */
    public enum PreviewMode {
        OFF(0, "OFF"),
        EQUI(1, "Panorama"),
        FULLSCREEN(2, "FullScreen");

        private int    id;
        private String name;

        private PreviewMode(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /** Capture status of theta */
    public static final String CAPTURE_STATUS_IDLE = "idle";
    /** Capture status of theta */
    public static final String CAPTURE_STATUS_SHOOTING = "shooting";
    /** Capture status of theta */
    public static final String CAPTURE_STATUS_BRACKET_SHOOTING = "bracket shooting";
    /** Capture status of theta */
    public static final String CAPTURE_STATUS_SELF_TIMER_COUNTDOWN = "self-timer countdown";
    /** Capture status of theta */
    public static final String CAPTURE_STATUS_CONVERTING = "converting";

    /** Battery status of theta */
    public static final String BATTERY_STATE_DISCONNECT = "disconnect";
    /** Battery status of theta */
    public static final String BATTERY_STATE_CHARGING = "charging";
    /** Battery status of theta */
    public static final String BATTERY_STATE_CHARGED = "charged";

    /** BLE power status of theta */
    public static final String BLE_POWER_OFF = "OFF";
    /** BLE power status of theta */
    public static final String BLE_POWER_ON = "ON";

    /** Battery level of theta */
    public static final float BATTERY_LEVEL_LOW = 0.33f;
    /** Battery level of theta */
    public static final float BATTERY_LEVEL_MIDDLE = 0.67f;
    /** Battery level of theta */
    public static final float BATTERY_LEVEL_FULL = 1.00f;

    /** File format type of theta */
    public static final String FILE_FORMAT_TYPE_JPEG = "jpeg";
    /** File format type of theta */
    public static final String FILE_FORMAT_TYPE_MP4 = "mp4";
    /** Movie file format of theta: 1920x1080 */
    public static final FileFormat FILE_FORMAT_MOVIE_FINE;
    /** Movie file format of theta: 1280x720 */
    public static final FileFormat FILE_FORMAT_MOVIE_NORMAL;

    static {
        // These are shared instances with setters, so changing one affects every user of the
        // constant.
        FILE_FORMAT_MOVIE_FINE = new FileFormat();
        FILE_FORMAT_MOVIE_FINE.setType(FILE_FORMAT_TYPE_MP4);
        FILE_FORMAT_MOVIE_FINE.setWidth(1920);
        FILE_FORMAT_MOVIE_FINE.setHeight(1080);

        FILE_FORMAT_MOVIE_NORMAL = new FileFormat();
        FILE_FORMAT_MOVIE_NORMAL.setType(FILE_FORMAT_TYPE_MP4);
        FILE_FORMAT_MOVIE_NORMAL.setWidth(1280);
        FILE_FORMAT_MOVIE_NORMAL.setHeight(720);
    }
}
