/*
 * Turns pinch gestures into changes of the sight angle. Each scale step moves the angle by the
 * change in finger span divided by PINCH_ADJUST: lower when the fingers spread and higher when
 * they close. comparePos holds the span of the previous step; it is seeded when the gesture starts
 * and reset to 0 when it ends.
 */
package com.galvitro;

import android.view.ScaleGestureDetector;

import com.galvitro.opengl.SightPosition;

class SphereScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private static final int PINCH_ADJUST = 0x05;
    private final SightPosition sight;
    private float comparePos = 0;

    SphereScaleGestureListener(SightPosition sight) {
        this.sight = sight;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float currentPos = detector.getCurrentSpan();
        float angle = sight.getAngle();
        if (comparePos < currentPos) { //pinch out 拡大
            // Example: a span going from 300 to 350 lowers the angle by 50 / 5 = 10.
            angle -= (currentPos - comparePos) / PINCH_ADJUST;
        } else if (comparePos > currentPos) { //pinch in 縮小
            angle += (comparePos - currentPos) / PINCH_ADJUST;
        }

        sight.setAngle(angle);

        comparePos = currentPos;
        return super.onScale(detector);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        comparePos = detector.getCurrentSpan();
        return super.onScaleBegin(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        comparePos = 0;
        super.onScaleEnd(detector);
    }
}
