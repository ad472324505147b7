/*
 * Shows a vertical two-line status in white text: a centered outline line at the common text size
 * above a larger centered detail line, both built in code. Callers set the outline from a string
 * resource, optionally with a color, and set or clear the detail text. setSelfTimerDetail also
 * changes the detail text size, and the new size stays for later setDetail calls.
 */
package com.galvitro.view.shooting;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvitro.R;

public class CaptureProgressView extends LinearLayout {

    /**
     * Every constructor creates both text views before init adds them, and the order of the
     * addView calls puts the outline above the detail.
     */
    private final TextView OUTLINE;
    private final TextView DETAIL;


    public CaptureProgressView(Context context) {
        super(context);
        OUTLINE = new TextView(context);
        DETAIL = new TextView(context);
        init();
    }

    public CaptureProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        OUTLINE = new TextView(context);
        DETAIL = new TextView(context);
        init();
    }

    public CaptureProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        OUTLINE = new TextView(context);
        DETAIL = new TextView(context);
        init();
    }

    private void init(){
        setOrientation(VERTICAL);
        OUTLINE.setTextColor(Color.WHITE);
        DETAIL.setTextColor(Color.WHITE);

        OUTLINE.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_text_size));
        DETAIL.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.big_text_size));
        OUTLINE.setGravity(Gravity.CENTER);
        DETAIL.setGravity(Gravity.CENTER);

        addView(OUTLINE);
        addView(DETAIL);
    }

    /**
     * The second argument goes straight to setTextColor, which treats it as a packed ARGB color
     * value, not as a resource id to look up.
     */
    public void setOutline(int outlineResourceId, int outlineResourceColorId){
        OUTLINE.setText(outlineResourceId);

        OUTLINE.setTextColor(outlineResourceColorId);
    }

    public void setOutline(int outlineResourceId){
        OUTLINE.setText(outlineResourceId);
    }

    public void setDetail(String detail) {
        DETAIL.setText(detail);
    }

    public void setSelfTimerDetail(String detail){
        DETAIL.setText(detail);
        // The size is read in pixels from a dimension resource. Nothing in this class restores the
        // big text size afterwards.
        DETAIL.setTextSize(TypedValue.COMPLEX_UNIT_PX , getResources().getDimension(R.dimen.timelapse_interval_picker_width));
    }

    /**
     * Only empties the text, so any size set by setSelfTimerDetail stays in effect.
     */
    public void clearDetail() {
        setDetail("");
    }

}
