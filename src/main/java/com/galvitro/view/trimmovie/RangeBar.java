package com.galvitro.view.trimmovie;

import android.view.View;

/**
 * This class is the progress bar.
 * The range is relative to the initial view.getLeft() and view.getRight().
 */
public class RangeBar {

    private View view;
    private int initialWidth;
    private int initialLeft;
    private int initialRight;

    /**
     * Initialize progress bar.
     * @param view progress bar view
     */
    public void init(View view) {
        this.view = view;
        // Must run after layout; before that the width and edges are 0.
        initialWidth = view.getWidth();
        initialLeft = view.getLeft();
        initialRight = view.getRight();
    }

    /**
     * Move the progress bar.
     * @param left start: 0.0 ~ end: 1.0
     * @param right start: 0.0 ~ end: 1.0
     */
    public void updateRange(double left, double right) {
        // Both fractions are of the initial width, measured from the initial edges. For example,
        // with edges 100..500 (width 400), left 0.25 and right 0.5 give a new left of 200 and a
        // new right of 300.
        view.setLeft(initialLeft + ((int) (initialWidth * left)));
        view.setRight(-((int) (initialWidth * (1.0 - right))) + initialRight);
    }

    /**
     * Get a progress bar initialization width.
     * @return initialWidth
     */
    public int getInitialWidth() {
        return initialWidth;
    }

}
