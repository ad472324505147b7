package com.galvitro;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.galvitro.opengl.SightPosition;

/**
 * Turns drags and flings on the screen into moves of the sight: a drag across the gesture
 * modifier (the screen diagonal in pixels) turns the sight by one field of view, and the image
 * follows the finger.
 */
class SphereGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final SightPosition sight;
    /**
     * About the diagonal of a phone screen, until the screen's own is set.
     */
    private float gestureModifier = 2000f;

    SphereGestureListener(SightPosition sight) {
        this.sight = sight;
    }

    /**
     * Sets the length in pixels that a drag must cover to turn the sight by one field of view.
     *
     * @param gestureModifier the screen diagonal in pixels
     */
    void setGestureModifier(float gestureModifier) {
        this.gestureModifier = gestureModifier;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Touching the screen catches a running fling.
        sight.stopFling();
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The distances are the finger's travel reversed: moving it left gives a positive X,
        // which turns the sight right, so the image moves left with the finger.
        sight.addYaw(distanceX / gestureModifier);
        sight.addPitch(-distanceY / gestureModifier);
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Velocities have the finger's sign, the opposite of the scroll distances.
        sight.setFlingX(-velocityX / gestureModifier);
        sight.setFlingY(velocityY / gestureModifier);
        return false;
    }
}
