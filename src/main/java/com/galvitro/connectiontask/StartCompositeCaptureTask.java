package com.galvitro.connectiontask;

import android.content.Context;

// Starts composite capturing on the camera
public class StartCompositeCaptureTask extends StartCaptureTask {

    /**
     * No options are written first; "composite" is the mode over both links.
     */
    public StartCompositeCaptureTask(Context context, ResultCallback callback) {
        super(context, callback, CaptureMode.COMPOSITE);
    }
}
