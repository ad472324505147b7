/*
 * Declares three abstract callbacks, each given the camera Options: step to the previous exposure
 * program, step to the next one, and the scroll stopping.
 */
package com.galvitro.eventlistener;

import com.galvitro.lib.http.entity.Options;

/**
 * Listener for Stop of Scroll
 *
 *
 */
public abstract class OnScrollStoppedListener {
    public abstract void onPrevExposureProgram(Options cameraState);
    public abstract void onNextExposureProgram(Options cameraState);

    // スクロールが止まった
    public abstract void onScrollStop(Options cameraState);
}
