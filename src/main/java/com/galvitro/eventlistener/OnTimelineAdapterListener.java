package com.galvitro.eventlistener;

import com.galvitro.opengl.TextureViewRenderer;

import java.io.File;

/**
 * Listener for the buttons and errors of the rows of TimelineSphereAdapter.
 */
public interface OnTimelineAdapterListener {
    /**
     * A row's picture was tapped; isChecked tells whether it is now selected (select mode).
     */
    void onClickScreen(String filePath, int position, boolean isChecked);

    /**
     * A row's share button was tapped; renderer is the row's sphere renderer.
     */
    void onClickShare(File file, TextureViewRenderer renderer, boolean isVideo);

    /**
     * A row's delete button was tapped.
     */
    void onClickDelete(String filePath, int position);

    /**
     * The row at position could not be shown.
     */
    void onException(int position);
}
