/*
 * Hosts a SeekBar configured from a SeekBarSettingContainer: makeValueSeekBar inflates the
 * container's layout into this view, finds the bar, and applies the maximum, the progress and the
 * container's listener.
 */
package com.galvitro.view.shooting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.galvitro.R;
import com.galvitro.view.shooting.container.SeekBarSettingContainer;

public class SettingValueSeekBar extends LinearLayout {
    private Context context;

    public SettingValueSeekBar(Context context) {
        super(context);
        this.context = context;
    }

    public SettingValueSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void makeValueSeekBar(SeekBarSettingContainer seekBarSettingContainer) {

        // With this as root, inflate attaches the layout and returns the root itself, so the cast
        // holds; each call adds another copy of the layout.
        SettingValueSeekBar layout = (SettingValueSeekBar) LayoutInflater.from(context).inflate(seekBarSettingContainer.getLayoutResourceId(), this);

        // The inflated layout must contain a SeekBar with the id exposure_seekbar.
        SeekBar seekBar = (SeekBar) layout.findViewById(R.id.exposure_seekbar);

        // The max is set before the progress because setProgress clamps to the current max.
        seekBar.setMax(seekBarSettingContainer.getMax());
        seekBar.setProgress(seekBarSettingContainer.getCurrentPosition());

        seekBar.setOnSeekBarChangeListener(seekBarSettingContainer.getOnSeekBarChangeListener());

    }
}
