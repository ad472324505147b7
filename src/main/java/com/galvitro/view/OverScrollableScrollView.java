/*
 * Scroll view that lets its content be pulled down past the top, at half speed and by at most
 * about a sixth of the screen height, and turns that pull into a refresh request. Each
 * overScrollBy call first sorts the position into a scroll status. It then updates a header
 * TextView at the top of a wrapping frame, and calls the refresh listener when a touch reaches the
 * limit. Setting a refresh listener wraps this view and the header in a new frame inside the
 * current parent. After a finger lifts, a 50 ms poll waits for scrolling to stop, then snaps back
 * into range using cached view and child heights.
 */
package com.galvitro.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvitro.R;
import com.galvitro.eventlistener.OnOverScrollRefreshListener;

public class OverScrollableScrollView extends ScrollView {

    // Static
    private final static int ID_SCROLLABLE_HEADER = 1;
    /**
     * Statuses set again by refreshScrollStatus on each overScrollBy call. A negative scrollY
     * means the content is pulled down past the top, and the limit is -OVER_SCROLLABLE_DISTANCE.
     */
    private final static int SCROLL_STATUS_NORMALY_SCROLLED = 0;
    private final static int SCROLL_STATUS_NOT_SCROLLED_ON_NEXT_TURN = 1;
    private final static int SCROLL_STATUS_OVER_SCROLLED = 2;
    private final static int SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT_ON_NEXT_TURN = 3;
    private final static int SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT = 4;

    private int scrollStatus = SCROLL_STATUS_NORMALY_SCROLLED;

    /**
     * Largest pull past the top in pixels, passed to super.overScrollBy as maxOverScrollY. It uses
     * integer division, so a display 1920 pixels tall gives 1920 / 3 / 2 = 320.
     */
    private final int OVER_SCROLLABLE_DISTANCE = getResources().getDisplayMetrics().heightPixels / 3 / 2;

    /**
     * Divisor for downward deltas while above the top, so a finger move of -30 px moves the
     * content -15 px.
     */
    private static final int SCROLL_SLOW_DOWN_RATIO = 2;

    private Context context;
    private OnOverScrollRefreshListener onOverScrollRefreshListener = null;
    private TextView header;
    private FrameLayout parent;
    private boolean overScrollHeaderIsAvailable = false;
    /**
     * Set when a refresh fires and kept true while touches stay at the limit, so one pull calls
     * onRefresh only once. Any other overScrollBy call clears it.
     */
    private boolean alreadyRefreshing = false;

    private boolean isRefreshEnable = true;
    /**
     * Cleared when a refresh starts with refresh enabled; every later delta is then zeroed, so the
     * view stops scrolling. Only an ACTION_DOWN in onInterceptTouchEvent sets it again.
     */
    private boolean scrollable = true;

    /**
     * Optional hook that sees each touch first, both in onInterceptTouchEvent and in the touch
     * listener. When it returns true, the event is consumed and the scroll view does nothing more
     * with it.
     */
    AlbumThumbTouchEventListener albumThumbTouchEventListener;

    public interface AlbumThumbTouchEventListener {
        boolean albumThumbOnTouch(MotionEvent ev);
    }

    public void setAlbumThumbTouchEventListener(AlbumThumbTouchEventListener albumThumbTouchEventListener) {
        this.albumThumbTouchEventListener = albumThumbTouchEventListener;
    }

    /**
     * The header frame is built here, so call this only after the view has a parent. With no
     * parent, the header is never created and only onRefresh fires.
     */
    public void setOnOverScrollRefreshListener(OnOverScrollRefreshListener onOverScrollRefreshListener) {
        this.onOverScrollRefreshListener = onOverScrollRefreshListener;
        enableHeader(this.context);
    }

    public OverScrollableScrollView(Context context) {
        super(context);
        init(context);
    }

    public OverScrollableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OverScrollableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each layout pass sets the header to INVISIBLE, including the GONE state it starts in. It
        // then takes up space but shows nothing until an over-scroll makes it visible.
        super.onLayout(changed, l, t, r, b);
        if (header != null) {
            header.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {

        // Halves downward deltas when the view is already above the top, or when this step crosses
        // from a positive position past zero. For example, scrollY 10 with deltaY -40 gives 10 -
        // 40 < 0, so deltaY becomes -20. Integer division truncates, so -1 becomes 0.
        if (0 > deltaY && 0 > scrollY || 0 > deltaY && 0 < scrollY && (0 > scrollY + deltaY)) {
            deltaY = deltaY / SCROLL_SLOW_DOWN_RATIO;
        }

        // The status is computed from the reduced delta, because the header and refresh logic
        // below read it.
        refreshScrollStatus(deltaY, scrollY);

        if (header != null) {
            refreshHeader(isTouchEvent);
        }
        if (onOverScrollRefreshListener != null) {
            refresh(isTouchEvent);
        }
        // This runs after refresh(), so the same call that starts a refresh is already frozen.
        // OVER_SCROLLABLE_DISTANCE is passed in place of maxOverScrollY, which caps the pull at
        // that distance.
        if (!scrollable){
            deltaX = 0;
            deltaY = 0;
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
                scrollRangeY, maxOverScrollX, OVER_SCROLLABLE_DISTANCE, isTouchEvent);
    }

    /**
     * Branch order matters: sitting exactly at the limit wins even when the delta moves away. With
     * a limit of 320: scrollY -320 gives LIMIT; -300 with -30 reaches -330, so LIMIT_ON_NEXT_TURN;
     * -100 with +10 gives OVER_SCROLLED. Both -10 with +10 and 0 with 0 land on 0, giving
     * NOT_SCROLLED_ON_NEXT_TURN. Other positive positions are NORMALY_SCROLLED.
     */
    private void refreshScrollStatus(int deltaY, int scrollY) {
        final int nextScrollY = scrollY + deltaY;
        if (scrollY == (-OVER_SCROLLABLE_DISTANCE)) {
            scrollStatus = SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT;
        } else if (nextScrollY <= (-OVER_SCROLLABLE_DISTANCE)) {
            scrollStatus = SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT_ON_NEXT_TURN;
        } else if (scrollY < 0 && scrollY != (-OVER_SCROLLABLE_DISTANCE) && nextScrollY != 0) {
            scrollStatus = SCROLL_STATUS_OVER_SCROLLED;
        } else if (nextScrollY == 0) {
            scrollStatus = SCROLL_STATUS_NOT_SCROLLED_ON_NEXT_TURN;
        } else {
            scrollStatus = SCROLL_STATUS_NORMALY_SCROLLED;
        }
    }

    /**
     * While a finger drives the scroll, the text switches between the refreshing message near the
     * limit and the pull message further down. Non-touch scrolls that are still above the top keep
     * the header visible with whatever text it last had.
     */
    private void refreshHeader(boolean isTouchEvent) {
        if (isRefreshEnable) {
            if (isTouchEvent && (scrollStatus == SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT_ON_NEXT_TURN
                    || scrollStatus == SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT)) {
                header.setVisibility(VISIBLE);
                header.setText(getResources().getString(R.string.over_scrolled_refreshing));
            } else if (isTouchEvent && scrollStatus == SCROLL_STATUS_OVER_SCROLLED) {
                header.setText(getResources().getString(R.string.over_scrolled));
                header.setVisibility(VISIBLE);
            } else if (scrollStatus == SCROLL_STATUS_OVER_SCROLLED
                    || scrollStatus == SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT_ON_NEXT_TURN
                    || scrollStatus == SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT) {
                header.setVisibility(VISIBLE);
            } else {
                header.setVisibility(INVISIBLE);
            }
        } else {
            header.setVisibility(INVISIBLE);
        }
    }

    /**
     * A touch call that reaches the limit fires onRefresh once. Further touch calls at the limit
     * only keep the flag set, and any other call resets it, so the next pull can fire again. With
     * refresh disabled, the listener is still called but scrolling stays enabled.
     */
    private void refresh(boolean isTouchEvent) {
        if (isTouchEvent && scrollStatus == SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT && !alreadyRefreshing) {
            Log.d("OverScrollableScroll...", "start refresh.");
            alreadyRefreshing = true;
            if (isRefreshEnable) {
                scrollable = false;
            } else {
                scrollable = true;
            }
            onOverScrollRefreshListener.onRefresh();
        } else if (isTouchEvent && scrollStatus == SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT && alreadyRefreshing) {
            alreadyRefreshing = true;
        } else {
            alreadyRefreshing = false;
        }
    }

    /**
     * Puts a new FrameLayout in this view's place in its parent, at the same index and with this
     * view's layout params. The frame holds the header first and this view on top at full size.
     * Once this has run, the flag makes later calls do nothing.
     */
    private void enableHeader(Context context) {
        if (!overScrollHeaderIsAvailable) {
            Log.d("OverScrollableScroll...", "enabling over scrollable view.");
            ViewGroup oldParent = (ViewGroup) getParent();
            if (oldParent != null) {
                int index = oldParent.indexOfChild(this);
                // The view must leave its old parent before it can be added to the new frame,
                // because a view can have only one parent.
                oldParent.removeView(this);
                header = new TextView(context);
                header.setVisibility(GONE);
                header.setId(ID_SCROLLABLE_HEADER);
                float density = getResources().getDisplayMetrics().density;
                // Converts 40 dp to pixels with rounding; density 3.0 gives 120.5, which truncates
                // to 120.
                int heightInPixel = (int) (40 * density + 0.5f);
                header.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                header.setTextColor(getResources().getColor(R.color.status_text));

                FrameLayout.LayoutParams headerLayoutParam = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                headerLayoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                headerLayoutParam.height = heightInPixel;
                header.setLayoutParams(headerLayoutParam);
                parent = new FrameLayout(context);
                parent.setLayoutParams(getLayoutParams());
                parent.addView(header);
                parent.addView(this, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                oldParent.addView(parent, index);

                overScrollHeaderIsAvailable = true;
                Log.d("OverScrollableScroll...", "over scrollable view was enabled.");
            }
        }
    }

    /**
     * Runs before children see the event. ACTION_DOWN re-enables scrolling after a refresh froze
     * it. Each event is also passed to onTouchEvent directly, before the standard intercept
     * decision.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (albumThumbTouchEventListener != null && albumThumbTouchEventListener.albumThumbOnTouch(ev)) {
            return true;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            scrollable = true;
        }
        onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    private Runnable scrollerTask;
    private int initialPosition;

    // Constant
    private static final int CHECK_INTERVAL = 50;

    private OnScrollStoppedListener onScrollStoppedListener;

    /**
     * Called from every constructor, so the poll task, touch listener, stop listener and a
     * one-shot layout listener all exist before the first layout.
     */
    protected void init(Context context) {

        this.context = context;

        setOverScrollMode(OVER_SCROLL_ALWAYS);
        // Compares the current position with the one saved one interval earlier. If they are
        // equal, scrolling has stopped; otherwise it saves the new position and checks again 50 ms
        // later.
        scrollerTask = new Runnable() {

            public void run() {
                int newPosition = getScrollY();
                if (initialPosition == newPosition) {
                    if (onScrollStoppedListener != null) {
                        onScrollStoppedListener.onScrollStopped();
                    }
                } else {
                    initialPosition = getScrollY();
                    OverScrollableScrollView.this.postDelayed(scrollerTask, CHECK_INTERVAL);
                }
            }
        };
        // Returning false leaves the event to normal scroll handling. ACTION_UP starts the
        // polling, so a fling or spring-back is followed until it settles.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (albumThumbTouchEventListener != null && albumThumbTouchEventListener.albumThumbOnTouch(event)) {
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    startScrollerTask();
                }
                return false;
            }
        });
        // Refreshes the cached heights, then scrolls to the top if the content was left above it,
        // or to the bottom if it is past the scrollable height.
        onScrollStoppedListener = new OnScrollStoppedListener() {
            @Override
            public void onScrollStopped() {
                setViewHeight(getHeight());
                setChildViewHeight(getChildAt(0).getHeight());
                if (getScrollY() < 0) {
                    fullScroll(View.FOCUS_UP);
                } else if (getScrollableHeight() < getScrollY()) {
                    fullScroll(View.FOCUS_DOWN);
                }
            }
        };
        setGlobalLayoutListener();
    }

    public boolean isRefreshEnable() {
        return isRefreshEnable;
    }

    public void setRefreshEnable(boolean isEnable) {
        isRefreshEnable = isEnable;
    }

    public interface OnScrollStoppedListener {
        void onScrollStopped();
    }

    // Heights used to compute the scrollable range
    private int viewHeight;
    private int childViewHeight;

    /**
     * Records the start position; the first comparison runs one interval later.
     */
    protected void startScrollerTask() {
        initialPosition = getScrollY();
        OverScrollableScrollView.this.postDelayed(scrollerTask, CHECK_INTERVAL);
    }

    public void setChildViewHeight(int height) {
        this.childViewHeight = height;
    }

    public void setViewHeight(int height) {
        this.viewHeight = height;
    }

    /**
     * Scroll range from the cached heights, never negative. A 2000 px child in a 1200 px view
     * gives 800, and a child shorter than the view gives 0.
     */
    public int getScrollableHeight() {
        return Math.max(0, this.childViewHeight - this.viewHeight);
    }

    /**
     * Registers a listener that removes itself on its first call, using the pre-JELLY_BEAN method
     * name on older systems. It caches both heights, then registers a similar one-shot listener on
     * the child. It assumes a first child exists by then.
     */
    public void setGlobalLayoutListener() {
        ViewTreeObserver vto = this.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @SuppressLint("NewApi")
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    setViewHeight(getHeight());
                    setChildViewHeight(getChildAt(0).getHeight());
                    setChildGlobalLayoutListener();
                }
            });
        }
    }

    public void setChildGlobalLayoutListener() {
        final View child = this.getChildAt(0);
        ViewTreeObserver vto = child.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @SuppressLint("NewApi")
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        child.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        child.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    setChildViewHeight(child.getHeight());
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus refreshes both cached heights. The stop listener also does this before
        // it compares positions.
        if (hasFocus) {
            setViewHeight(getHeight());
            setChildViewHeight(getChildAt(0).getHeight());
        }
    }
}
