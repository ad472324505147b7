/*
 * Draws a circular progress ring: a full base circle, then an arc clockwise from the top whose
 * sweep is progress divided by max, times 360 degrees. The constructor sets defaults and then
 * overrides them with the plain XML attributes weight, line_cap, color and base_color, read with
 * no namespace. onMeasure forces a square. While the prosessing flag is set, onDraw also fills the
 * inside white and draws the unfinished part of the ring in a resource colour. The setters don't
 * redraw, so callers must invalidate after changing values.
 */
package com.galvitro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galvitro.R;

public class CircleProgressBar extends View {

    private static final String STR_ATTR_WEIGHT = "weight";
    private static final String STR_ATTR_LINE_CAP = "line_cap";
    private static final String STR_ATTR_COLOR = "color";
    private static final String STR_ATTR_BASE_COLOR = "base_color";

    private Paint paint;
    private Paint innerCirclePaint;
    private RectF rect;

    private int max;
    private int progress;
    private boolean prosessing = false;
    private int weight;
    private Paint.Cap lineCap;
    private int color;
    private int baseColor;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        innerCirclePaint = new Paint();
        rect = new RectF();

        // setProgress clamps against the current max, which at this point is still the initial 0.
        // A value of 0 passes through unchanged.
        setProgress(0);
        setMax(100);
        setWeight(1);
        setLineCap(0);
        setColor(0xFFFFFFFF);
        setBaseColor(0xFF888888);

        String temp = null;

        // Values are parsed as integers or colour strings. An unparseable value throws, from
        // Integer.valueOf or Color.parseColor, out of the constructor.
        temp = attrs.getAttributeValue(null, STR_ATTR_WEIGHT);
        if (temp != null) {
            setWeight(Integer.valueOf(temp));
        }
        temp = attrs.getAttributeValue(null, STR_ATTR_LINE_CAP);
        if (temp != null) {
            setLineCap(Integer.valueOf(temp));
        }
        temp = attrs.getAttributeValue(null, STR_ATTR_COLOR);
        if (temp != null) {
            setColor(Color.parseColor(temp));
        }
        temp = attrs.getAttributeValue(null, STR_ATTR_BASE_COLOR);
        if (temp != null) {
            setBaseColor(Color.parseColor(temp));
        }
    }

    public void setProgress(int progress) {
        // Progress is clamped only from above: with max 100, a value of 150 becomes 100, while a
        // negative value is kept as is.
        this.progress = (progress > getMax()) ? getMax() : progress;
    }

    public int getProgress() {
        return progress;
    }

    /**
     *
     * @return true while processing; the inner circle and the remaining arc are then drawn
     */
    public boolean isProsessing() {
        return prosessing;
    }

    /**
     *
     * @param prosessing true while processing; the inner circle and the remaining arc are then drawn
     */
    public void setProsessing(boolean prosessing) {
        this.prosessing = prosessing;
    }

    public void setMax(int max) {
        // A zero or negative max becomes 1, so the division in onDraw never divides by zero.
        // Lowering max later does not reclamp progress that is already stored.
        this.max = (max <= 0) ? 1 : max;
    }

    public int getMax() {
        return max;
    }

    public void setWeight(int weight) {
        // The stroke width is at least 1 px.
        this.weight = (weight < 1) ? 1 : weight;
    }

    public int getWeight() {
        return weight;
    }

    public void setLineCap(int lineCap) {
        // Only two caps exist: any value below 1 gives SQUARE and anything else gives ROUND, so 0
        // gives SQUARE and 1 gives ROUND.
        this.lineCap = (lineCap < 1) ? Paint.Cap.SQUARE : Paint.Cap.ROUND;
    }

    public Paint.Cap getLineCap() {
        return lineCap;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setBaseColor(int color) {
        this.baseColor = color;
    }

    public int getBaseColor() {
        return baseColor;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the smaller side of the two specs whatever their mode, so the view is always
        // square.
        final int size = Math.min(widthSize, heightSize);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(getLineCap());

        // Insets the oval by half the stroke width so the stroke stays inside the view. With
        // weight 7, integer division gives 7/2 = 3, so the rect sits 3 px in from each edge.
        rect.set(0 + getWeight() / 2, 0 + getWeight() / 2, getWidth() - getWeight() / 2, getHeight() - getWeight() / 2);
        paint.setColor(getBaseColor());
        paint.setStrokeWidth(getWeight());
        canvas.drawArc(rect, 270, 360, false, paint);

        // This is the sweep in degrees: progress 25 of max 100 gives 90.
        float angle = getProgress() * 360.0f / getMax();

        if (prosessing) {
            innerCirclePaint.setColor(0xFFFFFFFF);
            innerCirclePaint.setStyle(Paint.Style.FILL);
            // The canvas width is used for both centre coordinates, which relies on onMeasure
            // making the view square.
            canvas.drawCircle(canvas.getWidth() / 2.0f, canvas.getWidth() / 2.0f, (rect.width() / 2.0f), innerCirclePaint);

            paint.setColor(getResources().getColor(R.color.download_ellipse_before));
            paint.setStrokeWidth(getWeight());
            // The unfinished arc starts where progress ends and covers the rest: with 90 degrees
            // done it starts at 360 and sweeps 270.
            canvas.drawArc(rect, 270 + angle, 360 - angle, false, paint);
        }

        // The progress arc is drawn last, so it lies over the base ring and the unfinished arc. It
        // always starts at 270 degrees, which is the top.
        paint.setColor(getColor());
        paint.setStrokeWidth(getWeight());
        canvas.drawArc(rect, 270, angle, false, paint);

    }
}
