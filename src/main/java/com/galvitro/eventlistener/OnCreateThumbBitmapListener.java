package com.galvitro.eventlistener;

import android.graphics.Bitmap;

/**
 * Listener for a thumbnail drawn from the sphere renderer, for a post.
 */
public interface OnCreateThumbBitmapListener {
    /**
     * Called with the thumbnail once the renderer has drawn it.
     */
    void onCreate(Bitmap thumbBitmap);
}
