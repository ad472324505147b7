/*
 * EventListener interface with callbacks for capture mode changes, errors tied to a capture mode,
 * and raw frame bytes.
 */
package com.galvitro.lib.eventlistener;

import java.util.EventListener;

public interface PreviewEventListener extends EventListener {
    void onCaptureModeChange(String captureMode);

    void onError(String captureMode, Exception e);

    void onGetFrameData(byte[] frameByteData);
}
