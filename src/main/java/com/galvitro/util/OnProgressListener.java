package com.galvitro.util;

/**
 * Listener for the progress of a long job (movie creation, video upload). The scale is the
 * caller's: MovieCreator reports percent, FacebookVideoUploader a fraction of 1.
 */
public interface OnProgressListener {
    /**
     * Called each time the job moves on.
     */
    void onProgress(double progress);
}
