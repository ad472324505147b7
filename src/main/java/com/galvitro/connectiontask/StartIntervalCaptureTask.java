package com.galvitro.connectiontask;

import android.content.Context;

// Starts interval capturing on the camera
public class StartIntervalCaptureTask extends StartCaptureTask {

    /**
     * No options are written first; "interval" is the mode over both links.
     */
    public StartIntervalCaptureTask(Context context, ResultCallback callback) {
        super(context, callback, CaptureMode.INTERVAL);
    }
}
