package com.galvitro.view.shooting;

/**
 * The state of the camera that the shooting screens follow. ThetaService and the capture tasks
 * broadcast it through ChangeCapturingScreenReceiver, which calls the matching screen change.
 */
public enum ShootingModeStatus {
    OTHER_STANDBY,
    SELF_TIMER_STANDBY,
    VIDEO_STANDBY,
    SINGLE_SHOOTING,
    INTERVAL_SHOOTING,
    COMPOSITE_SHOOTING,
    AUTO_BRACKET_SHOOTING,
    SELF_TIMER_COUNT_DOWNING,
    VIDEO_CAPTURING,
    LIVE_STREAMING,
    FILE_URI_CHANGE,
    CAMERA_DISCONNECT,
    CAMERA_BUSY,
}
