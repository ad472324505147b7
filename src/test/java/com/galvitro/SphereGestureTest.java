package com.galvitro;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;

import com.galvitro.opengl.SightPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drags, flings and pinches of the sphere views move the sight within its limits.
 */
@RunWith(RobolectricTestRunner.class)
public class SphereGestureTest {

    @Test
    public void dragTurnsTheSightByTheFieldOfViewAndStopsAtTheZenith() {
        SightPosition sight = new SightPosition();
        SphereGestureListener listener = new SphereGestureListener(sight);
        listener.setGestureModifier(1000f);

        // The finger moves 100 px left: a tenth of the 120-degree view to the right.
        listener.onScroll(null, null, 100f, 0f);
        assertEquals(12f, sight.getYaw(), 1e-4f);
        // Back past the start: yaw wraps to just under 360.
        listener.onScroll(null, null, -200f, 0f);
        assertEquals(348f, sight.getYaw(), 1e-4f);
        // The finger moves far down: the sight looks up, no further than straight up.
        listener.onScroll(null, null, 0f, -5000f);
        assertEquals(90f, sight.getPitch(), 0f);
    }

    @Test
    public void flingSlowsDownAndATouchStopsIt() {
        SightPosition sight = new SightPosition();
        SphereGestureListener listener = new SphereGestureListener(sight);
        listener.setGestureModifier(1000f);

        // 1000 px/s to the left: one field of view per second, 2 degrees in the first frame.
        listener.onFling(null, null, -1000f, 0f);
        sight.applyFling();
        assertEquals(2f, sight.getYaw(), 1e-4f);
        for (int i = 0; i < 200; i++) {
            sight.applyFling();
        }
        // 2 / (1 - 0.95) = 40 degrees in all, then the sight rests.
        assertEquals(40f, sight.getYaw(), 0.5f);
        float rest = sight.getYaw();
        sight.applyFling();
        assertEquals(rest, sight.getYaw(), 0f);

        listener.onFling(null, null, -1000f, 0f);
        listener.onDown(null);
        sight.applyFling();
        assertEquals(rest, sight.getYaw(), 0f);
    }

    @Test
    public void pinchZoomsWithinTheAngleLimits() {
        SightPosition sight = new SightPosition();
        ScaleGestureDetector detector = new ScaleGestureDetector(
                RuntimeEnvironment.getApplication(), new SphereScaleGestureListener(sight));

        // Spreading two fingers from 200 px to 1200 px apart would take 200 degrees off the view.
        pinch(detector::onTouchEvent, 200f, 1200f);
        assertEquals(30f, sight.getAngle(), 0f);
        pinch(detector::onTouchEvent, 1200f, 200f);
        assertEquals(120f, sight.getAngle(), 0f);
    }

    static void pinch(Consumer<MotionEvent> target, float fromSpan, float toSpan) {
        long time = SystemClock.uptimeMillis();
        target.accept(event(time, MotionEvent.ACTION_DOWN, fromSpan, 1));
        target.accept(event(time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fromSpan, 2));
        for (int step = 1; step <= 10; step++) {
            float span = fromSpan + (toSpan - fromSpan) * step / 10;
            target.accept(event(time + step * 10, MotionEvent.ACTION_MOVE, span, 2));
        }
        target.accept(event(time + 110, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), toSpan, 2));
        target.accept(event(time + 120, MotionEvent.ACTION_UP, toSpan, 1));
    }

    /**
     * Fingers on a horizontal line, centered at x = 1000, span apart.
     */
    private static MotionEvent event(long time, int action, float span, int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 1000f + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 1000f;
        }
        return MotionEvent.obtain(time, time, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }
}
