package com.galvitro;

import com.galvitro.lib.http.entity.CameraState;

/**
 * What service/ThetaService tells the shooting screens: camera state changes, live preview
 * frames, postview transfer progress and result, errors, battery and captured picture count.
 */
interface ThetaServiceCallback {
    void onChangeState(in CameraState state);
    void onReceivePreviewData(in byte[] frameData);
    void onReceivePostviewProgress(int percent);
    void onReceiveFileUri(String fileUri);
    void onLatestFileUriChange(String latestFileUri);
    void onReceiveError(String errorMessage);
    void onReceiveBatteryStatus(String status, float level);
    void onReceiveCommunicationTime(long time);
    void onReceiveCapturedPictureNum(int capturedPictureNum);
}
