/*
 * Allows only one seek at a time, keeping just the newest pending target until the renderer
 * reports a fresh frame.
 */
package com.galvitro.view.trimmovie;

import android.media.MediaPlayer;

/**
 * MediaPlayer that queues seeks until the renderer has updated the surface texture.
 */
class RendererFriendlyMediaPlayer extends MediaPlayer  {

    private boolean seeking = false;
    private int seekQueue = -1;

    @Override
    public synchronized void seekTo(int msec) {
        if (seeking) {
            seekQueue = msec;
        } else {
            seeking = true;
            super.seekTo(msec);
        }
    }

    /**
     * Called after each frame update: sends the queued target, or ends seeking when nothing is
     * queued, where -1 means empty.
     */
    public synchronized void onSurfaceTextureUpdated() {
        if (seeking) {
            if (seekQueue < 0) {
                seeking = false;
            } else {
                super.seekTo(seekQueue);
                seekQueue = -1;
            }
        }
    }
}
