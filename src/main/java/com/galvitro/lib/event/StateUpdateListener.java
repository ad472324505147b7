/*
 * No-op base for camera state callbacks, so subclasses override only what they need. The poller
 * calls onGetState after every successful poll, then at most one change callback for that poll,
 * and onException when a poll fails, after which polling stops.
 */
package com.galvitro.lib.event;

import com.galvitro.lib.ble.entity.ExecuteTable;
import com.galvitro.lib.http.entity.CameraState;

import java.util.EventListener;

public class StateUpdateListener implements EventListener {
    public void onGetState(CameraState state){}
    public void onStateChange(CameraState cameraState){}
    public void onSessionIdChange(String sessionId){}
    public void onBatteryLevelChange(String state,float batterLevel){}
    public void onCaptureStatusChange(CameraState state){}
    public void onRecordedTimeChange(int time){}
    public void onRecordableTimeChange(int time){}
    public void onCapturedPicturesChange(int number){}
    public void onLatestFileUriChange(String uri){}
    public void onBatteryStateChange(String state,float batteryLevel){}
    public void onCompositeShootingElapsedTimeChanged(int time){}
    public void onCameraErrorChange(String error){}
    public void onCaptureModeChange(CameraState cameraState){}
    public void onException(Exception e){}

    public void onBleSelfTimerStateChange(ExecuteTable.CountdownStatus countdownStatus){}
}
