package com.galvitro.eventlistener;

import android.graphics.Bitmap;

/**
 * Listener for a little-planet image made from an equirectangular file.
 */
public interface OnGenerateLittlePlanetListener {
    /**
     * Called with the source file's path and the image; bitmap is null when none could be made.
     */
    void onCreate(String imageFilePath, Bitmap bitmap);
}
