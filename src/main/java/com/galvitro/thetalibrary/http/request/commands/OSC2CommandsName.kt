/*
 * Maps each command constant to the command name string carried in a request. It shares many
 * strings with OSC1CommandsName but renames several of them and adds plugin, video conversion and
 * Bluetooth commands, so callers must pick the enum that matches the protocol level in use.
 */
package com.galvitro.thetalibrary.http.request.commands

enum class OSC2CommandsName(val value: String) {
    CAMERA_TAKE_PICTURE("camera.takePicture"),
    /**
     * Capture start and stop have no underscore here, unlike the OSC1 set.
     */
    CAMERA_START_CAPTURE("camera.startCapture"),
    CAMERA_STOP_CAPTURE("camera.stopCapture"),
    CAMERA_STOP_SELF_TIMER("camera._stopSelfTimer"),
    CAMERA_LIST_FILES("camera.listFiles"),
    CAMERA_DELETE("camera.delete"),
    CAMERA_CONVERT_VIDEO_FORMATS("camera._convertVideoFormats"),
    /**
     * The constant name says VIDEO_FORMATS, but the string sent is _cancelVideoConvert.
     */
    CAMERA_CANCEL_VIDEO_FORMATS("camera._cancelVideoConvert"),
    /**
     * Live preview has no underscore here, while OSC1 sends _getLivePreview.
     */
    CAMERA_GET_LIVE_PREVIEW("camera.getLivePreview"),
    CAMERA_SET_OPTIONS("camera.setOptions"),
    CAMERA_GET_OPTIONS("camera.getOptions"),
    CAMERA_SET_MY_SETTING("camera._setMySetting"),
    CAMERA_GET_MY_SETTING("camera._getMySetting"),
    CAMERA_DELETE_MY_SETTING("camera._deleteMySetting"),
    CAMERA_LIST_ACCESS_POINTS("camera._listAccessPoints"),
    CAMERA_SET_ACCESS_POINTS("camera._setAccessPoint"),
    CAMERA_DELETE_ACCESS_POINTS("camera._deleteAccessPoint"),
    CAMERA_LIST_APPLICATIONS("camera._listApplications"),
    CAMERA_LIST_PLUGINS("camera._listPlugins"),
    CAMERA_SET_PLUGIN("camera._setPlugin"),
    CAMERA_PLUGIN_CONTROL("camera._pluginControl"),
    CAMERA_GET_PLUGIN_ORDERS("camera._getPluginOrders"),
    CAMERA_SET_PLUGIN_ORDERS("camera._setPluginOrders"),
    CAMERA_UNINSTALL_PLUGIN("camera._uninstallPlugin"),
    CAMERA_GET_PLUGIN_LICENSE("camera._getPluginLicense"),
    CAMERA_SET_BLUETOOTH_DEVICE("camera._setBluetoothDevice"),
    CAMERA_GET_RELEASE_COUNTS("camera._getReleaseCounts")
}
