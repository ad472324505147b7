/*
 * Shows a list of setting values, icons or texts, as a horizontal strip that centers the chosen
 * value on screen and reports where the user stopped. makeValueList fills the inner LinearLayout,
 * then innerMakeValueList waits for two layout passes: the first pads the strip so both end items
 * can reach the center, the second scrolls to the current value and computes the boundaries array.
 * Lifting the finger starts a polling task that detects when scrolling has stopped. The scroll and
 * stop callbacks both map scrollX to an index through boundaries; the scroll callback enables only
 * that child, and the stop callback snaps to it and reports it.
 */
package com.galvitro.view.shooting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvitro.R;
import com.galvitro.view.shooting.container.SettingValueImageContainer;
import com.galvitro.view.shooting.container.SettingValueStringContainer;
import com.galvitro.view.shooting.listener.OnStoppedListPositionListener;

import java.util.List;

public class SettingValueListView extends HorizontalScrollView {

    private static final int INDEX_UNKNOWN = -1;
    /**
     * Delay in milliseconds between two scrollX samples; a scroll counts as stopped when two
     * samples taken this far apart are equal.
     */
    private static final int CHECK_INTERVAL = 50;

    private Context context;
    private LinearLayout elementContainerLayout;

    /**
     * Display width, read once in each constructor; half of it is the screen center used by the
     * padding and by the index search.
     */
    private final int windowWidthPx;

    /**
     * scrollX sampled at the previous poll, which scrollerTask compares with the current value.
     */
    private int initialPosition;

    private Runnable scrollerTask;

    private ScrollViewListener scrollViewListener;
    private OnScrollStoppedListener onScrollStoppedListener;
    private OnStoppedListPositionListener onStoppedListPositionListener;

    /**
     * Cumulative right edge of each child plus the divider width, in container coordinates, filled
     * after layout by makeSettingBoundaries.
     */
    private int[] boundaries;

    private interface ScrollViewListener {
        void onScrollChanged(int x, int y, int oldX, int oldY);
    }

    private interface OnScrollStoppedListener {
        void onScrollStopped();
    }

    public SettingValueListView(Context context) {
        super(context);
        windowWidthPx = getResources().getDisplayMetrics().widthPixels;
        init(context);
    }

    public SettingValueListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        windowWidthPx = getResources().getDisplayMetrics().widthPixels;
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        setHorizontalScrollBarEnabled(false);

        LayoutInflater.from(context).inflate(R.layout.setting_value_list_view, this);
        elementContainerLayout = (LinearLayout) findViewById(R.id.element_container_layout);

        // Reposts itself every CHECK_INTERVAL while scrollX keeps changing, so a fling that goes
        // on after the finger is lifted is followed until it ends; the stop callback fires once,
        // on the first unchanged sample.
        scrollerTask = new Runnable() {

            @Override
            public void run() {

                int newPosition = getScrollX();
                if (initialPosition == newPosition) {
                    if (onScrollStoppedListener != null) {
                        onScrollStoppedListener.onScrollStopped();
                    }
                } else {
                    initialPosition = getScrollX();
                    SettingValueListView.this.postDelayed(scrollerTask, CHECK_INTERVAL);
                }
            }
        };

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    startScrollerTask();
                }

                // Returning false leaves the event to HorizontalScrollView, so dragging still
                // works; the listener only watches for the finger lifting.
                return false;
            }
        });
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    // scrolling listener related
    private void startScrollerTask() {

        initialPosition = getScrollX();
        // Cancels a pending poll so that repeated releases keep a single polling chain.
        SettingValueListView.this.removeCallbacks(scrollerTask);
        SettingValueListView.this.postDelayed(scrollerTask, CHECK_INTERVAL);

    }

    /**
     * Children are appended to the container, so each call adds to any values already there.
     */
    public void makeValueList(SettingValueImageContainer settingValueImageContainer) {

        List<Integer> iconResourceIdList = settingValueImageContainer.getIconResourceIdList();

        for (int icon : iconResourceIdList) {
            // Inflating without attaching gives the view layout params from the container; addView
            // then places it at the end.
            ImageView imageView = (ImageView) LayoutInflater.from(context).inflate(R.layout.setting_value_icon_view, elementContainerLayout, false);
            imageView.setImageResource(icon);
            elementContainerLayout.addView(imageView);
        }

        innerMakeValueList(iconResourceIdList.size(), settingValueImageContainer.getCurrentPosition());
    }

    public void makeValueList(SettingValueStringContainer settingValueStringContainer) {

        for (int value : settingValueStringContainer.getSettingValueResourceIdList()) {
            TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.setting_value_text_view, elementContainerLayout, false);

            textView.setText(context.getString(value));
            // A color state list lets the text color follow the enabled state that
            // updateSettingValueAlpha sets.
            textView.setTextColor(getResources().getColorStateList(R.color.selector_capture_parameter_text_color));
            elementContainerLayout.addView(textView);
        }

        innerMakeValueList(settingValueStringContainer.getSettingValueResourceIdList().size(), settingValueStringContainer.getCurrentPosition());

    }

    private void innerMakeValueList(final int valueListSize, final int valueListPosition) {
        // Sized now but all zeros until the second layout callback fills it, so until then the
        // scroll search compares against minus half the window and matches no index.
        boundaries = new int[elementContainerLayout.getChildCount()];
        ViewTreeObserver layoutTree = elementContainerLayout.getViewTreeObserver();
        if (layoutTree.isAlive()) {
            layoutTree.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {

                    // we ensure that the onGlobalLayout will be call only once !
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older
                        // releases use the deprecated name. Removing first keeps the callback
                        // one-shot, which matters because the setPadding call below triggers
                        // another layout.
                        elementContainerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        elementContainerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    // we add the padding relative to the position of view
                    int paddingLeftSize = (windowWidthPx / 2) - (elementContainerLayout.getChildAt(0).getWidth() / 2);
                    // Left padding is half the window minus half the first child, and right
                    // padding is the same for the last child, so either end can sit at the center;
                    // with a 1080 px window and a 100 px child that is 490 px. The list must hold
                    // at least one child here.
                    int paddingRightSize = (windowWidthPx / 2) - (elementContainerLayout.getChildAt(elementContainerLayout.getChildCount() - 1).getWidth() / 2);
                    elementContainerLayout.setPadding(paddingLeftSize, 0, paddingRightSize, 0);

                    ViewTreeObserver ScrollableViewTree = getViewTreeObserver();
                    if (ScrollableViewTree.isAlive()) {
                        // Added from inside the first callback, so it runs on a later layout pass,
                        // after the padding has taken effect and the child x positions include it.
                        ScrollableViewTree.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // we ensure that the onGlobalLayout will be call only once !
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                } else {
                                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }

                                // we make the scrollable view to scroll to the current value..
                                scrollTo(valueListPosition, elementContainerLayout);
                                updateSettingValueAlpha(elementContainerLayout, valueListPosition);

                                // Computed only now because it starts from the first child's
                                // laid-out x.
                                boundaries = makeSettingBoundaries(elementContainerLayout);
                            }
                        });
                    }

                }
            });

            // On every scroll step, enables only the first child whose boundary minus half the
            // window still lies beyond scrollX, which is the child under the screen center.
            setScrollViewListener(new ScrollViewListener() {
                @Override
                public void onScrollChanged(int x, int y, int oldX, int oldY) {
                    int scrollAmount = getScrollX();

                    for (int valuePosition = 0; valuePosition < elementContainerLayout.getChildCount(); valuePosition++) {
                        // Example with a 1080 px window, 490 px padding, 100 px children and a 10
                        // px divider: boundaries start at 600 and 710, so scrollX 0 selects index
                        // 0 (0 < 60) and scrollX 100 selects index 1 (100 < 170).
                        if (scrollAmount < boundaries[valuePosition] - (windowWidthPx / 2)) {
                            updateSettingValueAlpha(elementContainerLayout, valuePosition);
                            break;
                        }
                    }
                }
            });

            setOnScrollStoppedListener(new OnScrollStoppedListener() {
                @Override
                public void onScrollStopped() {
                    int scrollAmount = getScrollX();

                    int valuePosition;
                    // If scrollX is past every boundary, the loop ends with valuePosition equal to
                    // the child count, no snap happens and that count is reported.
                    for (valuePosition = 0; valuePosition < elementContainerLayout.getChildCount(); valuePosition++) {
                        if (scrollAmount < boundaries[valuePosition] - (windowWidthPx / 2)) {
                            smoothScrollTo(valuePosition, elementContainerLayout);
                            break;
                        }
                    }
                    // Called directly, so setOnStoppedListPositionListener must be called before
                    // the first scroll stops.
                    onStoppedListPositionListener.onStopped(valuePosition);
                }
            });

        }
    }

    private void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    private void setOnScrollStoppedListener(OnScrollStoppedListener onScrollStoppedListener) {
        this.onScrollStoppedListener = onScrollStoppedListener;
    }

    public void setOnStoppedListPositionListener(OnStoppedListPositionListener onStoppedListPositionListener) {
        this.onStoppedListPositionListener = onStoppedListPositionListener;
    }

    private void smoothScrollTo(int elementIndex, LinearLayout elementContainer) {
        int x = getXOf(elementIndex, elementContainer);

        smoothScrollTo(x, 0);
    }

    /**
     * Jumps without animation to the offset that centers the child; the private smoothScrollTo
     * above animates to the same target.
     */
    public void scrollTo(int elementIndex, LinearLayout elementContainer) {
        int x = getXOf(elementIndex, elementContainer);

        scrollTo(x, 0);
    }

    private int getXOf(int elementIndex, LinearLayout elementContainer) {
        View view = elementContainer.getChildAt(elementIndex);

        int windowWidthPx = getResources().getDisplayMetrics().widthPixels;

        // Child x minus the gap left of a centered child: x 600, width 100 and window 1080 give
        // 600 - (540 - 50) = 110.
        int scrollX = (int) view.getX() - (windowWidthPx / 2 - view.getWidth() / 2);
        return scrollX;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        // While the view is disabled, super is skipped, so drags and flings that go through
        // overScrollBy do not move the list.
        return isEnabled() ? super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent) : false;
    }

    /**
     * Enables only the selected child and disables every other child; an index out of range
     * disables them all.
     */
    private void updateSettingValueAlpha(LinearLayout elementContainerLayout, int selectedElementIndex) {

        for (int index = 0; index < elementContainerLayout.getChildCount(); index++) {
            View view = elementContainerLayout.getChildAt(index);
            view.setEnabled(selectedElementIndex == index);
        }

    }

    private int[] makeSettingBoundaries(LinearLayout elementContainerLayout) {

        int elementCount = elementContainerLayout.getChildCount();

        int[] boundaries = new int[elementCount];

        int divider_width = getResources().getDimensionPixelSize(R.dimen.divider_width);

        for (int i = 0; i < elementCount; i++) {

            View element = elementContainerLayout.getChildAt(i);
            if (i == 0) {
                // The first boundary starts from the child's x, which includes the left padding;
                // later ones only add widths, so each child is taken to follow the previous one
                // with exactly divider_width between them.
                boundaries[i] = (int) element.getX() + element.getWidth() + divider_width;
            } else {
                boundaries[i] = boundaries[i - 1] + element.getWidth() + divider_width;
            }
        }


        return boundaries;
    }
}
