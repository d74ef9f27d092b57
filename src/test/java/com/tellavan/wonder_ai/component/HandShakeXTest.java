/*
 * Drives HandShakeX, a stick that reports its knob's angle in whole degrees, counter-clockwise
 * from the right. A report comes only when the value changes; a touch inside the dead zone and a
 * release both report -1, and a touch outside the base circle is not taken. touch is also used by
 * HandShakeTest.
 */
package com.tellavan.wonder_ai.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HandShakeXTest {

    private HandShakeX stick;
    /**
     * Every direction the listener receives, in order, for the assertions to compare.
     */
    private final List<Integer> directions = new ArrayList<>();

    @Before
    public void setUp() {
        // 200 x 200: base radius 100 round (100, 100); the knob travels 66.7, its dead zone is 13.3.
        stick = new HandShakeX(RuntimeEnvironment.getApplication(), null);
        stick.layout(0, 0, 200, 200);
        stick.setDirectionListener(new HandShakeX.DirectionListener() {
            @Override
            public void onDirection(int direction) {
                directions.add(direction);
            }
        });
    }

    @Test
    public void knobReportsAngleCounterClockwiseFromRightOnlyOnChange() {
        // (150, 100) is right of the centre, 0 degrees; (160, 100) is still 0 and adds no report.
        touch(stick, MotionEvent.ACTION_DOWN, 150, 100);
        touch(stick, MotionEvent.ACTION_MOVE, 160, 100);
        // Up and right by 50 each gives 45; then straight up 90, left 180, down 270.
        touch(stick, MotionEvent.ACTION_MOVE, 150, 50);
        touch(stick, MotionEvent.ACTION_MOVE, 100, 50);
        touch(stick, MotionEvent.ACTION_MOVE, 50, 100);
        touch(stick, MotionEvent.ACTION_MOVE, 100, 150);
        // (199, 101) lies one pixel below the right-hand axis, about 359.4 degrees, reported as
        // 359.
        touch(stick, MotionEvent.ACTION_MOVE, 199, 101);

        assertEquals(Arrays.asList(0, 45, 90, 180, 270, 359), directions);
    }

    @Test
    public void deadZoneAndReleaseReportMinusOneAndSetOrientionOnlyShows() {
        // (105, 100) is 5 from the centre, inside the 13.3 dead zone, so it reports -1; (100, 20)
        // then gives 90 and release -1.
        touch(stick, MotionEvent.ACTION_DOWN, 105, 100);
        touch(stick, MotionEvent.ACTION_MOVE, 100, 20);
        touch(stick, MotionEvent.ACTION_UP, 100, 20);
        stick.setOriention(0);
        stick.setOriention(-2);
        // Outside the base circle the touch is left to other views.
        assertFalse(touch(stick, MotionEvent.ACTION_DOWN, 2, 2));

        // The two setOriention calls add nothing to the list; they change only what is drawn.
        assertEquals(Arrays.asList(-1, 90, -1), directions);
    }

    /**
     * Dispatches a single event with zero times at (x, y), recycles it, and returns whether the
     * view consumed it.
     */
    static boolean touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        boolean taken = view.dispatchTouchEvent(event);
        event.recycle();
        return taken;
    }
}
