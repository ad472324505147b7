/*
 * A FrameLayout for a thumbnail cell that changes no layout or drawing and only carries the Photo
 * it shows, through setImage and getImage.
 */
package com.galvitro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.galvitro.entity.Photo;

/**
 * Customized FrameLayout for Thumbnail View
 *
 */
public class ThumbnailFrameLayout extends FrameLayout {
    /**
     * Null until setImage is called; the view itself never reads it.
     */
    private Photo image;

    public ThumbnailFrameLayout(Context context) {
        super(context);
    }

    public ThumbnailFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbnailFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Photo getImage() {
        return image;
    }

    public void setImage(Photo image) {
        this.image = image;
    }
}
