package com.galvitro.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that tells which of its children a touch falls on, so a screen that handles touches
 * itself (TimelineAlbumActivity.dispatchTouchEvent) can find the row under a finger.
 */
public class HitRectListView extends ListView {

    public HitRectListView(Context context) {
        super(context);
    }

    public HitRectListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HitRectListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * x and y are window coordinates, as in a MotionEvent given to the activity. Returns the index
     * for getChildAt of the child whose hit rectangle holds the point, or -1 if none does.
     */
    public int getTouchChildIndex(int x, int y) {
        int[] location = new int[2];
        getLocationInWindow(location);
        Rect hitRect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).getHitRect(hitRect);
            if (hitRect.contains(x - location[0], y - location[1])) {
                return i;
            }
        }
        return -1;
    }
}
