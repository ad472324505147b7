package com.galvitro.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A thumbnail cell of the album grid: as high as it is wide, and knows whether its thumbnail is
 * loaded, so ThumbListBaseActivity loads thumbnails only near the screen and drops them again.
 */
public class SquareImageView extends ImageView {

    /**
     * Load state of the thumbnail; a new view has none.
     */
    public enum ThumbStatus {
        NOT_LOADED,
        LOADING,
        LOADED,
    }

    private ThumbStatus thumbStatus = ThumbStatus.NOT_LOADED;

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    public ThumbStatus getThumbStatus() {
        return thumbStatus;
    }

    public void setThumbStatus(ThumbStatus thumbStatus) {
        this.thumbStatus = thumbStatus;
    }

    /**
     * True when the view, in screen coordinates, overlaps area.
     */
    public boolean isOnScreen(Rect area) {
        int[] position = new int[2];
        getLocationOnScreen(position);
        return Rect.intersects(area,
                new Rect(position[0], position[1], position[0] + getWidth(), position[1] + getHeight()));
    }

    /**
     * Drops the thumbnail; the view shows nothing until one is set again.
     */
    public void clearImageDrawable() {
        setImageDrawable(null);
    }
}
