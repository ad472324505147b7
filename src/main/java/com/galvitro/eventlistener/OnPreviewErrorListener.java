package com.galvitro.eventlistener;

/**
 * Listener for the live preview of a settings screen.
 */
public interface OnPreviewErrorListener {
    /**
     * Called when the preview stream fails.
     */
    void onError();

    /**
     * Called when the camera reports another capture mode than the one the preview was started
     * in.
     */
    void onCaptureModeChange(String captureMode);
}
