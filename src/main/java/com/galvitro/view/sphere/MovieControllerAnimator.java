/*
 * Slides a controller panel in or out by animating its bottom margin over 200 ms. Each call starts
 * its animator at once and returns it so the caller can cancel it or listen for it. The panel's
 * layout params must be MarginLayoutParams, or the cast throws.
 */
package com.galvitro.view.sphere;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class MovieControllerAnimator {

    private MovieControllerAnimator() {
    }

    /**
     * Show the controller panel using animation.
     *
     * @param panel Controller panel.
     */
    public static Animator show(final LinearLayout panel) {
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams )panel.getLayoutParams();
        // Runs from the current bottom margin to 0. A panel that is half hidden therefore resumes
        // from where it is instead of jumping.
        ValueAnimator animator = ValueAnimator.ofInt(params.bottomMargin, 0);
        animator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // setMargins also sets the left, top and right margins to 0 on every
                        // frame. Writing the params back and requesting layout is what makes the
                        // new margin take effect.
                        params.setMargins(0, 0, 0, (Integer )valueAnimator.getAnimatedValue());
                        panel.setLayoutParams(params);
                        panel.requestLayout();
                    }
                });
        animator.setDuration(200);
        animator.start();
        return animator;
    }

    /**
     * Hide the controller panel using animation.
     *
     * @param panel Controller panel.
     */
    public static Animator hide(final LinearLayout panel) {
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams )panel.getLayoutParams();
        // The end value is minus the panel height, which pushes it fully below its parent's bottom
        // edge. For example, a 120 px panel ends with bottomMargin -120.
        ValueAnimator animator = ValueAnimator.ofInt(
                params.bottomMargin,
                -panel.getHeight());
        animator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // Only the bottom margin changes here, so the other margins keep their
                        // values.
                        params.bottomMargin = (Integer )valueAnimator.getAnimatedValue();
                        panel.setLayoutParams(params);
                        panel.requestLayout();
                    }
                });
        animator.setDuration(200);
        animator.start();
        return animator;
    }
}
