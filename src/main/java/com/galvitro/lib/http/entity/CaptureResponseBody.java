package com.galvitro.lib.http.entity;

/**
 * Reply of camera.takePicture and of the start-capture commands. Its id is the command id to poll
 * with /osc/commands/status.
 */
public class CaptureResponseBody extends CommandsResponseBody {
}
