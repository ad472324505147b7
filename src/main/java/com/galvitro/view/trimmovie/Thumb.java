/*
 * Draggable marker whose x position maps to a 0..1 value across a pixel range; setRange must be
 * called before value conversions, and dragging keeps the view between limits that start equal to
 * that range.
 */
package com.galvitro.view.trimmovie;

import android.view.View;

class Thumb {

    private View view;
    private int left;
    private int right;
    private float leftLimit;
    private float rightLimit;
    private float diffOnDrag;

    public Thumb(View view) {
        this.view = view;
    }

    public void setRange(int left, int right) {
        this.left = left;
        this.leftLimit = left;

        this.right = right;
        this.rightLimit = right;
    }

    public float getLeftLimit() {
        return leftLimit;
    }

    public float getRightLimit() {
        return rightLimit;
    }

    public void setLeftLimit(float leftLimit) {
        this.leftLimit = leftLimit;
    }

    public void setRightLimit(float rightLimit) {
        this.rightLimit = rightLimit;
    }

    public View getView() {
        return view;
    }

    /**
     * Example: with range 100..300 and x at 150, the value is 50 / 200 = 0.25.
     */
    public double getValue() {
        return ((double) view.getX() - left) / (right - left);
    }

    public void setValue(double value) {
        view.setX(((float) value) * (right - left) + left);
    }

    /**
     * Stores the pointer's offset from the view's left edge so that drag keeps this offset instead
     * of snapping the edge to the pointer.
     */
    public void startDrag(float x) {
        diffOnDrag = x - view.getX();
    }

    public void drag(float x) {
        float pos = x - diffOnDrag;
        move(pos);
    }

    /**
     * Distance from x to the view's horizontal center, using the integer half of the width.
     */
    public float getDistance(float x) {
        return Math.abs(view.getX() + view.getWidth() / 2 - x);
    }

    private void move(float pos) {
        view.setX(bounds(leftLimit, pos, rightLimit));
    }

    private float bounds(float left, float mid, float right) {
        return Math.max(left, Math.min(mid, right));
    }

}
