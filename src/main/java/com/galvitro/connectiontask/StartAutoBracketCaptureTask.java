/*
 * Starts capture in AUTO_BRACKET mode and can apply the given Options first. All the work and the
 * result mapping are inherited from StartCaptureTask.
 */
package com.galvitro.connectiontask;

import android.content.Context;

import com.galvitro.lib.http.entity.Options;

// Starts auto bracket capturing on the camera
public class StartAutoBracketCaptureTask extends StartCaptureTask {

    public StartAutoBracketCaptureTask(Context context, ResultCallback callback, Options setOptions) {
        super(context, callback, CaptureMode.AUTO_BRACKET, setOptions);
    }
}
