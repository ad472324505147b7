package com.galvitro.view;

import android.content.Context;
import android.util.AttributeSet;

import com.eaglesakura.view.GLTextureView;
import com.galvitro.opengl.TextureViewRenderer;

/**
 * Timeline texture view.
 */
public class TimelineTextureView extends GLTextureView {

    private TextureViewRenderer renderer;

    /**
     * Constructor.
     *
     * @param context Context
     */
    public TimelineTextureView(Context context) {
        super(context);
    }

    /**
     * Constructor.
     *
     * @param context Context
     * @param attrs   Attribute setting
     */
    public TimelineTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     *
     * @param context  Context
     * @param attrs    Attribute setting
     * @param defStyle Style
     */
    public TimelineTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Get renderer.
     *
     * @return Renderer
     */
    public TextureViewRenderer getRenderer() {
        return renderer;
    }

    /**
     * Set renderer.
     *
     * @param renderer Renderer
     */
    public void setRenderer(TextureViewRenderer renderer) {
        // The reference is stored here. getRenderer returns null until this runs, and the adapter
        // relies on that to detect a fresh view.
        super.setRenderer(renderer);
        this.renderer = renderer;
    }
}
