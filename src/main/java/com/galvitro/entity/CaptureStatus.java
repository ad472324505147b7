package com.galvitro.entity;

import com.galvitro.util.ThetaLibUtil;

/**
 * This class has data of the shooting mode.
 */
public class CaptureStatus {

    /**
     * These are the values held in captureMethod. The field defaults to 0, which equals
     * SINGLE_PHOTO.
     */
    public static final int INTERVAL = 1;
    public static final int SINGLE_PHOTO = 0;
    public static final int MOVIE = 2;
    public static final int LIVE_STREAMING = 3;
    public static final int SELF_TIMER = 4;
    public static final int COMPOSITE = 5;
    public static final int BRACKET = 6;

    //Timelapse shooting related constants
    public static final int TIMELAPSE_NUMBER_INFINITY = 0;
    /**
     * The shot count must be 2 to 9999. The minimum interval is 5 or 8 depending on quality, and
     * the maximum is 3600.
     */
    public static final int TIMELAPSE_NUMBER_MIN = 2;
    public static final int TIMELAPSE_NUMBER_MAX = 9999;
    public static final int TIMELAPSE_INTERVAL_MIN_WITH_NORMAL = 5;
    public static final int TIMELAPSE_INTERVAL_MIN_WITH_FINE = 8;
    public static final int TIMELAPSE_INTERVAL_MAX = 3600;

    /**
     * If no branch in the constructor matches, these keep their defaults: SINGLE_PHOTO and not in
     * progress.
     */
    private int captureMethod;
    private boolean inProgress;

    /**
     * Constructor
     *
     * @param captureStatus captureStatus to be acquired from firmware
     * @param captureMode   captureMode to be acquired from firmware
     */
    public CaptureStatus(String captureStatus, String captureMode) {
        // Passing an elapsed time of 0 means a "shooting" status is always classified as INTERVAL,
        // never COMPOSITE.
        this(captureStatus, captureMode, 0);
    }

    /**
     * Constructor
     *
     * @param captureStatus                 captureStatus to be acquired from firmware
     * @param captureMode                   captureMode to be acquired from firmware
     * @param compositeShootingElapsedTime  compositeShootingElapsedTime to acquired from firmware
     */
    public CaptureStatus(String captureStatus, String captureMode, int compositeShootingElapsedTime) {
        // Video modes are tested first, and inProgress stays false for movies whatever the status
        // says.
        if (ThetaLibUtil.CAPTURE_MODE_VIDEO.contains(captureMode)) {
            captureMethod = MOVIE;
        } else if (captureMode.equals("image")) {
            // "shooting" is split by elapsed time: 0 means interval and above 0 means composite. A
            // negative time falls through to single photo.
            if (captureStatus.equals("shooting")
                    && compositeShootingElapsedTime == 0) {
                inProgress = true;
                captureMethod = INTERVAL;
            } else if (captureStatus.equals("shooting")
                    && compositeShootingElapsedTime > 0) {
                inProgress = true;
                captureMethod = COMPOSITE;
            } else if (captureStatus.equals("self-timer countdown")) {
                inProgress = true;
                captureMethod = SELF_TIMER;
            } else if (captureStatus.equals("bracket shooting")) {
                inProgress = true;
                captureMethod = BRACKET;
            } else {
                // Single photo
                captureMethod = SINGLE_PHOTO;
            }
        } else if (captureMode.equals("_liveStreaming")) {
            // Live streaming is never flagged as in progress. An unknown mode leaves the defaults.
            captureMethod = LIVE_STREAMING;
        }
    }

    /**
     * Method to get captureMethod
     *
     * @return captureMethod
     */
    public int getCaptureMethod() {
        return captureMethod;
    }

    /**
     * Method to set captureMethod
     *
     * @param captureMethod captureMethod to be initialized
     */
    public void setCaptureMethod(int captureMethod) {
        this.captureMethod = captureMethod;
    }

    /**
     *  Method to get inProgress
     *
     *  true: Shooting to be performed, false : standby
     *
     * @return boolean inProgress
     */
    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Method to set whether shooting is in process
     *
     *  true: Shooting to be performed, false : standby
     *
     * @param inProgress Is in process of shooting
     */
    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }
}
