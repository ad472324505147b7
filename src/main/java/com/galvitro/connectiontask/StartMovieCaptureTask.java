package com.galvitro.connectiontask;

import android.content.Context;

// Starts movie recording on the camera
public class StartMovieCaptureTask extends StartCaptureTask {

    /**
     * Over Wi-Fi the mode string is null; over Bluetooth "video" is sent.
     */
    public StartMovieCaptureTask(Context context, ResultCallback callback) {
        super(context, callback, CaptureMode.MOVIE);
    }
}
