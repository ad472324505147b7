/*
 * Builds event labels and sends user-interface events to Google Analytics through the EasyTracker
 * library. Callers pick a category, action and label from the string constants, often building the
 * label with the make helpers, then pass all three to track, which fetches the library's tracker
 * for the context and sends one event with no numeric value. The label builders work in layers:
 * makeLabel forms name=value pairs, the mode builders collect several pairs in a fixed order, and
 * makeTrackLabel joins them with single spaces. No method keeps state of its own; the only shared
 * object is the tracker the library hands back.
 */
package com.galvitro.util;

import android.content.Context;

import com.amazonaws.util.StringUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.galvitro.camera.settingvalue.AppExposureCompensation;
import com.galvitro.camera.settingvalue.AppFilterOption;
import com.galvitro.camera.settingvalue.AppIsoSpeed;
import com.galvitro.camera.settingvalue.AppShutterSpeed;
import com.galvitro.lib.http.entity.Plugins;

import java.util.ArrayList;
import java.util.List;

/**
 * Has only static members and final constants, so callers use it without creating an instance.
 */
public class GoogleAnalyticsTracking {


    //==========================================================================================
    // Public Constants
    //==========================================================================================
    //----- Common -----//
    public static final String SEPARATOR = " ";

    //----- Category -----//
    public static final String CATEGORY_UI_ACTION = "uiAction";

    //----- Action -----//
    public static final String ACTION_INTERVAL_CAPTURE = "interval_capture";
    /**
     * Action strings are sent verbatim as the event action, so editing one changes the text that
     * every later event of that kind carries.
     */
    public static final String ACTION_TAKE_PHOTO_NORMAL = "take_photo_normal";
    public static final String ACTION_TAKE_PHOTO_SELFTIMER = "take_photo_selfTimer";
    public static final String ACTION_STILL_CAPTURE= "still_capture";
    public static final String ACTION_STOP_CAPTURE = "stop_capture";
    public static final String ACTION_RECORDING_TIME = "recording_time";
    public static final String ACTION_MOVIE_LENGTH = "movie_length";
    public static final String ACTION_PREVIEW_SELECT = "preview_select";
    public static final String ACTION_SPHEREVIEW = "sphereview";
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_POST = "post";
    public static final String ACTION_MY_SETTING_MANUAL = "my_setting_manual";
    public static final String ACTION_MY_SETTING_SHUTTER = "my_setting_shutter";
    public static final String ACTION_MY_SETTING_ISO = "my_setting_iso";
    public static final String ACTION_MY_SETTING_AUTO = "my_setting_auto";
    public static final String ACTION_MY_SETTING_CANCEL = "my_setting_cancel";
    public static final String ACTION_CAMERA_SETTING_MANUAL = "camera_setting_manual";
    public static final String ACTION_CAMERA_SETTING_SHUTTERSPEED = "camera_setting_shutterspeed";
    public static final String ACTION_CAMERA_SETTING_ISOSPEED = "camera_setting_isospeed";
    public static final String ACTION_CAMERA_SETTING_AUTO = "camera_setting_auto";
    public static final String ACTION_VIEW_MOVIE_TRANSPORTED = "movie_transported";
    public static final String ACTION_VIEW_PHOTO_FROM_POSTVIEW = "view_photo_from_postview";
    public static final String ACTION_VIEW_PHOTO_FROM_DOWNLOAD = "view_photo_from_download";
    public static final String ACTION_VIEW_PHOTO_FROM_PHOTOS = "view_photo_from_photos";
    public static final String ACTION_VIEW_PHOTO_FROM_ASSETS = "view_photo_from_assets";
    public static final String ACTION_VIEW_MOVIE_FROM_ASSETS = "view_movie_from_assets";
    public static final String ACTION_PLAY_MOVIE_FROM_ASSETS = "play_movie_from_assets";
    public static final String ACTION_PLAY_MOVIE_FROM_PHOTOS = "play_movie_from_photos";
    public static final String ACTION_PLAY_MOVIE_FROM_DOWNLOAD = "play_movie_from_download";
    public static final String ACTION_SHARE_MOVIE_FACEBOOK = "share_movie_facebook";
    public static final String ACTION_SHARE_MOVIE_OTHER_APP = "share_movie_other_app";
    public static final String ACTION_IMPORT = "import";
    public static final String ACTION_FIRMWARE_UPDATE_DOWNLOAD_COMPLETE = "firmware_update_download_complete";
    public static final String ACTION_FIRMWARE_UPDATE_DOWNLOAD_CANCEL = "firmware_update_download_cancel";
    public static final String ACTION_FIRMWARE_UPDATE_DOWNLOAD_ERROR = "firmware_update_download_error";
    public static final String ACTION_FIRMWARE_UPDATE_UPLOAD_COMPLETE = "firmware_update_upload_complete";
    public static final String ACTION_FIRMWARE_UPDATE_UPLOAD_CANCEL = "firmware_update_upload_cancel";
    public static final String ACTION_FIRMWARE_UPDATE_UPLOAD_ERROR = "firmware_update_upload_error";
    public static final String ACTION_SETTING_TOP = "setting_top";
    public static final String ACTION_MOVIE_INFORMATION = "movie_information";
    public static final String ACTION_MOVE_NEW = "move_new";
    public static final String ACTION_MOVE_OLD = "move_old";
    public static final String ACTION_LAUNCHER_THETAPLUS = "launcher_thetaplus";
    public static final String ACTION_PLAY_TIME = "play_time";
    public static final String ACTION_MOVIE_SPHEREVIEW = "movie_sphere_view";
    public static final String ACTION_TAKE_PHOTO_BRACKET = "take_photo_bracket";
    public static final String ACTION_TAKE_PHOTO_COMPOSITE = "take_photo_composite";
    public static final String ACTION_TAKE_PHOTO_TIMELAPSE = "take_photo_timelapse";
    public static final String ACTION_FINISH_RECORDING = "finish_recording";
    public static final String ACTION_TAKE_PHOTO = "take_photo";
    public static final String ACTION_START_RECORDING = "start_recording";
    public static final String ACTION_THETA_INFORMATION = "theta_information";
    /**
     * Holds the same string as ACTION_CHANGE_WIFI_PASSWORD, so events sent with either constant
     * arrive with identical action text.
     */
    public static final String ACTION_VIEW_CHANGE_WIFI_PASSWORD = "change_wifi_password";
    public static final String ACTION_BLE_SETTING = "bluetooth_setting";
    public static final String ACTION_INSTALL_THETAPLUS = "install_thetaplus";
    public static final String ACTION_ADD_PLUGIN = "add_plugin";
    public static final String ACTION_DELETE_PLUGIN = "delete_plugin";
    public static final String ACTION_SELECT_PLUGIN = "select_plugin";
    public static final String ACTION_SET_PLUGIN = "set_plugin";
    public static final String ACTION_START_PLUGIN = "start_plugin";
    public static final String ACTION_READ_NEWS = "read_news";
    public static final String ACTION_CONNECT_THETA = "connect_theta";
    public static final String ACTION_CONNECT_THETA_CLMODE = "connect_theta_clmode";
    public static final String ACTION_CHANGE_SHOOT_SETTING = "change_shoot_setting";
    public static final String ACTION_CLMODE_AP_SETTING = "clmode_access_point_setting";
    public static final String ACTION_CHANGE_MOVIE_SETTING = "change_movie_setting";
    public static final String ACTION_CHANGE_TIMELAPSE_NUMBER = "change_timelapse_number";
    public static final String ACTION_CHANGE_TIMELAPSE_INTERVAL = "change_timelapse_interval";
    public static final String ACTION_CHANGE_WIFI_PASSWORD = "change_wifi_password";
    public static final String ACTION_CHANGE_CLMODE_PASSWORD = "change_clmode_password";
    public static final String ACTION_CHANGE_WIFI_FREQUENCY = "change_wifi_frequency";
    public static final String ACTION_CHANGE_SHUTTER_VOLUME = "change_shutter_volume";
    /**
     * Holds the same text as the action ACTION_VIEW_CHANGE_TRANSFER_PROCEDURE names, and pairs
     * with the copy and move labels below.
     */
    public static final String ACTION_VIEW_CHANGE_TRANSFER_PROCEDURE = "change_transfer_procedure";

    //----- Trans params -----//
    public static final String LABEL_MODEL_NAME = "ModelName";
    /**
     * Key text used with LABEL_MODEL_NAME by the firmware and model label builder, which writes
     * "FirmVersion = ..., ModelName = ...".
     */
    public static final String LABEL_FIRM_VERSION = "FirmVersion";
    /**
     * LABEL_CANCEL is the bare word, while the longer cancel labels below add the screen the
     * cancel came from.
     */
    public static final String LABEL_CANCEL = "cancel";
    public static final String LABEL_POSTVIEW = "postview";
    public static final String LABEL_TWITTER_ON = "twitter";
    public static final String LABEL_FACEBOOK_ON = "facebook";
    public static final String LABEL_HASH_TAG_ON = "hashTag";
    public static final String LABEL_LOCAL_HASH_TAG_ON = "localHashTag";
    public static final String LABEL_CONNECT_ON = "connect_on";
    public static final String LABEL_CONNECT_OFF = "connect_off";
    /**
     * Some labels contain spaces; once joined by makeTrackLabel, which also separates with a
     * space, their inner spaces can no longer be told apart from separators.
     */
    public static final String LABEL_CANCEL_FIRMWARE_UPDATE = "cancel from firmware_update";
    public static final String LABEL_CANCEL_FROM_ALBUM_LIST = "cancel from album_list";
    public static final String LABEL_AUTO = "auto:";
    public static final String LABEL_MANUAL = "manual:";
    public static final String LABEL_CAPTURE_NUMBER = "shots";
    public static final String LABEL_CAPTURE_INTERVAL = "interval";
    public static final String LABEL_CAPTURE_SIZE = "size";
    /**
     * LABEL_POST holds the same text as ACTION_POST; only the event field each is sent in keeps
     * them apart.
     */
    public static final String LABEL_POST = "post";
    public static final String LABEL_DELETE_EXEC = "execution";
    /**
     * The ISO and shutter-speed keys end with a colon and go through makeLabel, which adds "=", so
     * a pair reads like "isospeed:=v"; the PRIORITY variants hold the same text as the plain ones.
     */
    public static final String LABEL_ISOSPEED = "isospeed:";
    public static final String LABEL_PRIORITY_ISOSPEED = "isospeed:";
    public static final String LABEL_SHUTTERSPEED = "shutterspeed:";
    public static final String LABEL_PRIORITY_SHUTTERSPEED = "shutterspeed:";
    public static final String LABEL_FILTER = "optionsetting";
    public static final String LABEL_WHITEBALANCE = "whitebalance";
    public static final String LABEL_EXPOSURE = "exposure";
    public static final String LABEL_SUCCESS = "success";
    public static final String LABEL_FAIL = "fail";
    public static final String LABEL_FAIL_POSTING_TWITTER = "failTwitter";
    public static final String LABEL_INSTALL_BY_APP = "install_by_app";
    public static final String LABEL_INSTALL_BY_BROWSER = "install_by_browser";
    public static final String LABEL_POST_1STVIEW_ON = "1stView on";
    public static final String LABEL_POST_1STVIEW_OFF = "1stView off";
    public static final String LABEL_TIMELAPSE_POST_SWITCH_ON = "post_view_on";
    public static final String LABEL_TIMELAPSE_POST_SWITCH_OFF = "post_view_off";
    public static final String LABEL_VIDEO_STITCH_ON = "video_stitch_on";
    public static final String LABEL_VIDEO_STITCH_OFF = "video_stitch_off";
    public static final String LABEL_BRACKET_CAPTURING_COUNT = "bracket_count";
    public static final String LABEL_BRACKET_CAPTURING_TOTAL_COUNT = "bracket_total_count";
    /**
     * LABEL_EXECUTION and LABEL_DELETE_EXEC hold the same text.
     */
    public static final String LABEL_EXECUTION = "execution";

    //----- Values -----//
    public static final String VALUE_NO_POSTVIEW = "No PostView";
    public static final String VALUE_POSTVIEW = "PostView";

    //----- Common -----//
    public static final String LABEL_VIDEO_SIZE = "VideoSize = ";
    /**
     * Both use the multiplication sign, the same character makePixelLabel inserts, so
     * makePixelLabel("5376", "2688") matches the text after "ImageSize:".
     */
    public static final String LABEL_JPEGFORMAT_5376_2688 = "ImageSize:5376×2688";
    public static final String LABEL_JPEGFORMAT_2048_1024 = "ImageSize:2048×1024";
    /**
     * The leading space lets these suffixes be appended straight onto another label, so "cancel" +
     * FROM_APP gives "cancel from app".
     */
    public static final String FROM_APP = " from app";
    public static final String FROM_CAMERA = " from camera";
    public static final String LABEL_TRANSFER_PROCEDURE_COPY = "copy";
    public static final String LABEL_TRANSFER_PROCEDURE_MOVE = "move";
    public static final String LABEL_CLMODE_AP_ADD = "clmode_access_point_add";
    public static final String LABEL_CLMODE_AP_DELETE = "clmode_access_point_delete";
    public static final String LABEL_CLMODE_AP_MOVE = "clmode_access_point_move";
    public static final String LABEL_POST_MOVIE_YOUTUBE = "post_movie_youtube";
    public static final String LABEL_COLOR_TEMPERATURE_ON = "color_temperature_on";
    public static final String LABEL_COLOR_TEMPERATURE_OFF = "color_temperature_off";

    public static final String LABEL_READ_MANUAL = "read_manual";
    public static final String LABEL_READ_FAQ = "read_faq";

    public static final String LABEL_SPHEREVIEW_OPEN = "sphereview open";

    public static final String ERROR_SPHEREVIEW_OPEN = "failed to open sphereview";
    public static final String ERROR_PLUGIN_IS_STARTED = "error with plugin is started";
    public static final String ERROR_FIRMWARE_DOWNLOAD = "error from firmware_download";
    public static final String ERROR_WITH_BLUETOOTH_DISCONNECTED = "error with bluetooth disconnected";
    public static final String ERROR_WITH_CAMERA_DISCONNECTED = "error with camera disconnected";
    public static final String ERROR_WITH_WIFI_DISCONNECTED = "error with wifi disconnected";
    public static final String ERROR_WITH_DEVICE_BUSY = "error with device busy";
    public static final String ERROR_WITH_MODE_MISS_MATCH = "error with capture mode miss match";
    public static final String ERROR_WITH_FILE_IS_NOT_EXIST = "error with file is not exist";
    public static final String ERROR_WITH_FILE_IS_NOT_JPEG = "error with file is not JPEG";
    public static final String ERROR_WITH_STORE_FULL = "error with store full";
    public static final String ERROR_WITH_INVALID_PARAMETER = "error with invalid parameter";
    public static final String ERROR_WITH_NOT_SAVED_IN_DEVICE = "error with not saved in device";
    public static final String ERROR_WITH_CANT_READ = "error with can't read";

    public static final String ERROR_WITH_WRONG_ASPECT = "error with wrong aspect";

    /**
     * Like FROM_APP, these source suffixes begin with a space so they can be concatenated directly
     * after a label.
     */
    public static final String FROM_CAMERA_ALBUM_LITS = " from camera_album_list";
    public static final String FROM_APP_ALBUM_LITS = " from gallapp_album_listery";
    public static final String FROM_GALLERY = " from gallery";
    public static final String FROM_TIMELINE = " from timeline";
    public static final String FROM_THETA_PLUS = " from THETA PLUS";

    /**
     * makeVideoTimeLabel compares against its own literal 60 rather than RECORD_TIME_MINUTE, so
     * changing this constant does not move that threshold.
     */
    public static final int    RECORD_TIME_SECOND = 1000;
    public static final int    RECORD_TIME_MINUTE = 60;

    public static final String ERROR_CREATING_POST = "error with creating post.";
    public static final String ERROR_INITIATING_UPLOAD = "error with initiating upload.";
    public static final String ERROR_PUTTING_METADATA = "error with putting metadata.";
    public static final String ERROR_PUTTING_EQUIRECTANGULAR = "error with putting equirectangular.";
    public static final String ERROR_COMPLETING_UPLOAD = "error with completing upload.";

    public static final String ERROR_CREATING_MOVIE = "error with creating movie";

    //==========================================================================================
    // Public Static Method
    //==========================================================================================
    public static void track(Context context, String category, String action, String label) {
        // EasyTracker.getInstance returns the library's shared tracker, so repeated calls reuse
        // it; the fourth createEvent argument is the event value, passed as null so only category,
        // action and label carry data.
        Tracker tracker = EasyTracker.getInstance(context);
        // Google Analytics に送信
        tracker.send(MapBuilder
                .createEvent(category,     // Event category (required)
                        action,  // Event action (required)
                        label,   // Event label
                        null)            // Event value
                .build()
        );
    }

    /**
     * Copies the list into an array and joins it with SEPARATOR, keeping element order, so
     * ["exposure=1", "optionsetting=2"] gives "exposure=1 optionsetting=2". A null list throws
     * NullPointerException at toArray.
     */
    public static String makeTrackLabel(List<String> labelList) {
        return StringUtils.join(SEPARATOR, labelList.toArray(new String[labelList.size()]));
    }

    /**
     * Writes name and value around "=" with no spaces; StringBuilder appends a null name or value
     * as the text "null", so makeLabel("whitebalance", null) gives "whitebalance=null".
     */
    public static String makeLabel(String name, String value) {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append("=").append(value);
        return sb.toString();
    }

    /**
     * The int overload is chosen at compile time for int arguments; makeLabel("shots", 5) gives
     * "shots=5".
     */
    public static String makeLabel(String name, int value) {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append("=").append(value);
        return sb.toString();
    }

    /**
     * The double overload prints Java's default double text, so 2.0 gives "exposure=2.0" rather
     * than a bare "2".
     */
    public static String makeLabel(String name, double value) {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append("=").append(value);
        return sb.toString();
    }

    /**
     * Reports a duration given in seconds, switching to whole minutes from 60 upward.
     */
    public static String makeVideoTimeLabel(int value) {
        String timeString;
        if(value < 60) {
            timeString = value + "(s)";
        } else {
            // Integer division drops the remainder: 45 gives "45(s)", 60 gives "1(m)", 119 still
            // gives "1(m)", and 120 gives "2(m)". Negative input stays on the seconds branch.
            timeString = value / 60 + "(m)";
        }

        return timeString;
    }

    /**
     * Concatenates the strings unchanged, with no padding or parsing: ("2", "30") gives "2m30s"
     * and ("0", "5") gives "0m5s".
     */
    public static String makeIntervalTimeLabel(String minutes, String seconds) {
        String timeString;
        timeString = minutes + "m" + seconds + "s";
        return timeString;
    }

    /**
     * Appends "s" to the count, so 10 gives "10s".
     */
    public static String makeSelfTimerLabel(int value) {
        String timeString;
        timeString = value + "s";
        return timeString;
    }

    /**
     * The firmware version comes first; ("1.2", "M") gives "FirmVersion = 1.2, ModelName = M".
     * Unlike makeLabel, keys and values here are separated by " = " with spaces, and the two pairs
     * by a comma.
     */
    public static String makeThetaInformationLabel(String firmVersion,String modelName) {
        StringBuilder sb = new StringBuilder();
        sb.append(LABEL_FIRM_VERSION).append(" = ").append(firmVersion).append(", ");
        sb.append(LABEL_MODEL_NAME).append(" = ").append(modelName);
        return sb.toString();
    }

    /**
     * Uses the multiplication sign, not the letter x, so ("5376", "2688") produces "5376×2688".
     */
    public static String makePixelLabel(String width, String height) {
        StringBuilder sb = new StringBuilder();
        sb.append(width).append("×").append(height);
        return sb.toString();
    }

    /**
     * Auto mode records exposure and then filter option, as in "exposure=a optionsetting=b". Both
     * arguments must be non-null, because the helpers call their getters.
     */
    public static String makeAutoModeLabel(AppExposureCompensation exposureCompensation, AppFilterOption filterOption) {
        List<String> labelList = new ArrayList<String>();
        labelList.add(getExposureLabel(exposureCompensation));
        labelList.add(getFilterLabel(filterOption));
        return makeTrackLabel(labelList);
    }

    /**
     * The order is exposure, white balance, then shutter speed; the context is needed only because
     * the shutter speed renders its text through toString(context).
     */
    public static String makeShutterSpeedModeLabel(Context context, AppExposureCompensation exposureCompensation,
                                                   String whiteBalanceValue, AppShutterSpeed shutterSpeed) {
        List<String> labelList = new ArrayList<String>();
        labelList.add(getExposureLabel(exposureCompensation));
        labelList.add(getWhiteBalanceLabel(whiteBalanceValue));
        labelList.add(getShutterSpeedLabel(context,shutterSpeed));
        return makeTrackLabel(labelList);
    }

    /**
     * Same shape as the shutter-speed builder but ends with the ISO pair and needs no context,
     * giving "exposure=a whitebalance=w isospeed:=i".
     */
    public static String makeIsoSpeedModeLabel(AppExposureCompensation exposureCompensation,
                                               String whiteBalanceValue, AppIsoSpeed isoSpeed) {
        List<String> labelList = new ArrayList<String>();
        labelList.add(getExposureLabel(exposureCompensation));
        labelList.add(getWhiteBalanceLabel(whiteBalanceValue));
        labelList.add(getIsoSpeedLabel(isoSpeed));
        return makeTrackLabel(labelList);
    }

    /**
     * Manual mode leaves out exposure and puts shutter speed first, then ISO, then white balance:
     * "shutterspeed:=s isospeed:=i whitebalance=w".
     */
    public static String makeManualModeLabel(Context context, AppShutterSpeed shutterSpeed,
                                             AppIsoSpeed isoSpeed, String whiteBalanceValue) {
        List<String> labelList = new ArrayList<String>();
        labelList.add(getShutterSpeedLabel(context,shutterSpeed));
        labelList.add(getIsoSpeedLabel(isoSpeed));
        labelList.add(getWhiteBalanceLabel(whiteBalanceValue));
        return makeTrackLabel(labelList);
    }

    /**
     * Each private helper wraps one setting in makeLabel under its key; which makeLabel overload
     * runs depends on the return type of the getter it calls.
     */
    private static String getExposureLabel(AppExposureCompensation exposureCompensation) {
        return makeLabel(LABEL_EXPOSURE,exposureCompensation.getValue());
    }

    private static String getFilterLabel(AppFilterOption filterOption) {
        return makeLabel(LABEL_FILTER,filterOption.getValue());
    }

    private static String getWhiteBalanceLabel(String whiteBalance) {
        return makeLabel(LABEL_WHITEBALANCE,whiteBalance);
    }

    /**
     * Shutter-speed text comes from the object's context-aware toString rather than from a value
     * getter like the other settings.
     */
    private static String getShutterSpeedLabel(Context context, AppShutterSpeed shutterSpeed) {
        return makeLabel(LABEL_SHUTTERSPEED,shutterSpeed.toString(context));
    }

    private static String getIsoSpeedLabel(AppIsoSpeed isoSpeed) {
        return makeLabel(LABEL_ISOSPEED,isoSpeed.getIsoSpeed());
    }

    /**
     * Collects the names of the plugins flagged for boot, in list order, and joins them with
     * spaces; a null list throws at the loop.
     */
    public static String makeSelectedPluginLabel(Context context, List<Plugins> plugins) {
        List<String> labelList = new ArrayList<String>();
        for(Plugins plugin : plugins) {
            // Plugins whose isBoot() is false are skipped, so if none are flagged the joined label
            // contains no names at all.
            if(plugin.isBoot()) {
                labelList.add(plugin.getPluginName());
            }
        }
        return makeTrackLabel(labelList);
    }
}
