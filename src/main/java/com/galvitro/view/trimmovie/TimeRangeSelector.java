/*
 * Lets the user pick a start and end time within a clip of a given duration by dragging two thumbs
 * over a bar. Each thumb holds a fraction that the getters multiply by the duration to give
 * milliseconds. Each drag and setRightTime then redraws the range bar, rewrites that thumb's time
 * label and resets the opposite thumb's limit so the two stay at least a second apart. Pixel
 * geometry is captured once on the first layout, and toHorizon and the current-position marker
 * depend on that pass having run. Listeners are called after the state they may read has been
 * updated.
 */
package com.galvitro.view.trimmovie;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galvitro.R;

public class TimeRangeSelector extends FrameLayout {

    public interface OnValueChangeListener {
        void onValueChange();
    }

    private RangeBar rangeBar;
    private Thumb leftThumb;
    private Thumb rightThumb;
    private int duration;
    /**
     * Set on the first onLayout so thumb ranges and the marker origin are captured only once;
     * later layouts only redraw the range bar.
     */
    private boolean layedOut;
    /**
     * The marker's x at time zero; setCurrentPosition adds a pixel offset to it.
     */
    private float currentPositionInitialX;
    private OnValueChangeListener onLeftValueChangeListener;
    private OnValueChangeListener onRightValueChangeListener;

    public TimeRangeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.rangeBar = new RangeBar();

        LayoutInflater.from(context).inflate(R.layout.time_range_selector, this);

        this.leftThumb = new Thumb(findViewById(R.id.left_thumb));
        this.leftThumb.getView().setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                float rawX = event.getRawX();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Let the other thumb take the touch when it is nearer
                        if (leftThumb.getDistance(rawX) > rightThumb.getDistance(rawX)) {
                            // Returning false on ACTION_DOWN means this view receives no MOVE
                            // events for the gesture, so the nearer thumb handles it; on a tie
                            // this thumb wins.
                            break;
                        }
                        leftThumb.startDrag(rawX);
                        if (onLeftValueChangeListener != null) {
                            onLeftValueChangeListener.onValueChange();
                        }

                        result = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A left drag changes the left time, so the label and the right thumb's
                        // limit are updated after the drag, and the listener runs last so it reads
                        // the new time.
                        leftThumb.drag(rawX);
                        updateRangeBar();
                        updateLeftLabelTime();
                        updateRightThumbLimit();
                        if (onLeftValueChangeListener != null) {
                            onLeftValueChangeListener.onValueChange();
                        }
                        result = true;
                        break;
                }
                return result;
            }
        });

        this.rightThumb = new Thumb(findViewById(R.id.right_thumb));
        this.rightThumb.getView().setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                float rawX = event.getRawX();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Let the other thumb take the touch when it is nearer
                        if (rightThumb.getDistance(rawX) > leftThumb.getDistance(rawX)) {
                            break;
                        }
                        rightThumb.startDrag(rawX);
                        if (onRightValueChangeListener != null) {
                            onRightValueChangeListener.onValueChange();
                        }
                        result = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Mirrors the left handler, but here the drag resets the left thumb's
                        // right limit.
                        rightThumb.drag(rawX);
                        updateRangeBar();
                        updateRightLabelTime();
                        updateLeftThumbLimit();
                        if (onRightValueChangeListener != null) {
                            onRightValueChangeListener.onValueChange();
                        }
                        result = true;
                        break;
                }
                return result;
            }
        });

        // Both thumbs must exist before the labels are written, since each label reads its thumb's
        // value; with duration still 0 both show zero.
        updateLeftLabelTime();
        updateRightLabelTime();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (this.layedOut) {
            this.updateRangeBar();
        } else {
            // The bar's width sets each thumb's travel: the left thumb spans rightward from its
            // layout position by one width, and the right thumb spans leftward. For example, width
            // 600 with the right thumb at 700 gives 100 to 700.
            rangeBar.init(findViewById(R.id.range_bar));

            int rangeBarWidth = rangeBar.getInitialWidth();

            int leftThumbLeft = leftThumb.getView().getLeft();
            leftThumb.setRange(leftThumbLeft, leftThumbLeft + rangeBarWidth);

            int rightThumbLeft = rightThumb.getView().getLeft();
            rightThumb.setRange(-rangeBarWidth + rightThumbLeft, rightThumbLeft);

            this.currentPositionInitialX = findViewById(R.id.current_position).getX();

            this.layedOut = true;
        }
    }

    public void setDuration(int duration) {
        // Both limits depend on duration, so both are recomputed here; the left label is not
        // rewritten.
        this.duration = duration;
        updateRightLabelTime();
        updateLeftThumbLimit();
        updateRightThumbLimit();
    }

    public void setOnLeftValueChangeListener(OnValueChangeListener l) {
        this.onLeftValueChangeListener = l;
    }

    public void setOnRightValueChangeListener(OnValueChangeListener l) {
        this.onRightValueChangeListener = l;
    }

    public int getLeftTime() {
        // The cast truncates toward zero, e.g. a value of 0.25 with duration 60000 gives 15000.
        return (int) (leftThumb.getValue() * duration);
    }

    public int getRightTime() {
        return (int) (rightThumb.getValue() * duration);
    }

    public void setRightTime(int time) {
        // Converts to the thumb's fraction, e.g. 30000 of 60000 gives 0.5; only the left thumb's
        // limit depends on the right time, so the right thumb's own limit is left as is.
        this.rightThumb.setValue((double) time / duration);
        updateRangeBar();
        updateRightLabelTime();
        updateLeftThumbLimit();
        if (onRightValueChangeListener != null) {
            onRightValueChangeListener.onValueChange();
        }
    }

    public void showCurrentPosition() {
        findViewById(R.id.current_position).setVisibility(View.VISIBLE);
    }

    public void hideCurrentPosition() {
        findViewById(R.id.current_position).setVisibility(View.INVISIBLE);
    }

    public void setCurrentPosition(int timeMs) {
        View currentPosition = findViewById(R.id.current_position);
        // Offsets the marker by the time's pixel position along the bar.
        currentPosition.setX(this.currentPositionInitialX + toHorizon(timeMs));
    }

    // Keeps at least one second between the two thumbs
    private void updateLeftThumbLimit() {
        // For example, width 600, duration 60000 and right time 30000 put the right limit at the
        // left limit plus 290.
        this.leftThumb.setRightLimit(this.leftThumb.getLeftLimit() + toHorizon(getRightTime() - 1000));
    }

    private void updateRightThumbLimit() {
        // The same setup with left time 10000 puts the left limit 490 pixels left of the right
        // limit.
        this.rightThumb.setLeftLimit(-toHorizon(duration - getLeftTime() - 1000) + this.rightThumb.getRightLimit());
    }

    private void updateRangeBar() {
        this.rangeBar.updateRange(this.leftThumb.getValue(), this.rightThumb.getValue());
    }

    private void updateLeftLabelTime() {
        TextView leftIndexValue = findViewById(R.id.left_time_label);
        leftIndexValue.setText(getTimeLabelText(getResources().getString(R.string.trim_start), getLeftTime()));
    }

    private void updateRightLabelTime() {
        TextView rightIndexValue = findViewById(R.id.right_time_label);
        rightIndexValue.setText(getTimeLabelText(getResources().getString(R.string.trim_end), getRightTime()));
    }

    // Converts milliseconds to a horizontal offset along the range bar
    private float toHorizon(double ms) {
        // Uses the bar width captured at first layout, e.g. 15000 ms of 60000 on a 600 pixel bar
        // gives 150.
        return (float) (this.rangeBar.getInitialWidth() * ms / this.duration);
    }

    private String getTimeLabelText(String header, int ms) {
        int min = ms / 1000 / 60;
        // Seconds keep two decimals, zero-padded to five characters: 75250 ms gives min 1 and
        // 15.25, shown as 01:15.25.
        return String.format("%s %02d:%05.2f", header, min, (ms / 1000d - min * 60));
    }
}
