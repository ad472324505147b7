package com.galvitro.eventlistener;

import com.galvitro.lib.http.entity.Options;

/**
 * Listener for a change of camera status.
 *
 *
 */
public interface OnChangeCameraStatusListener {
    /**
     * Called with the camera's options when its status changes.
     */
    void onChangeOptions(Options options);
}
