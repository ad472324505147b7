/*
 * Holds the settings for one seek bar: its maximum, its starting progress, the layout to inflate
 * and the listener to attach. All four are set once in the constructor and only read through the
 * getters by SettingValueSeekBar.makeValueSeekBar.
 */
package com.galvitro.view.shooting.container;

import android.support.annotation.NonNull;
import android.widget.SeekBar;

/**
 * Container for EXPOSURE parameter seekbar.
 * <p>
 * max number and layout resource to inflate
 */
public class SeekBarSettingContainer {
    private int max;
    /**
     * Starting progress; SettingValueSeekBar applies it after setMax, so it is clamped to 0..max.
     */
    private int currentPosition;
    private int layoutResourceId;
    /**
     * Handed unchanged to SeekBar.setOnSeekBarChangeListener.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener;

    public SeekBarSettingContainer(int max, int currentPosition, int layoutResourceId, @NonNull SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        this.max = max;
        this.currentPosition = currentPosition;
        this.layoutResourceId = layoutResourceId;
        this.onSeekBarChangeListener = onSeekBarChangeListener;
    }

    public int getMax() {
        return max;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public int getLayoutResourceId() {
        return layoutResourceId;
    }

    public SeekBar.OnSeekBarChangeListener getOnSeekBarChangeListener() {
        return onSeekBarChangeListener;
    }
}
