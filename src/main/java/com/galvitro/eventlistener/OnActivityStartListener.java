package com.galvitro.eventlistener;

/**
 * A screen start that was asked for while the app was in the background. ThetaBaseActivity keeps
 * one in a static field and runs it once, on the next resume of one of its screens.
 */
public interface OnActivityStartListener {
    /**
     * Starts the screen that was put off.
     */
    void onStartActivity();
}
