/*
 * Drags HandShake's knob through the four quarters of a 200 x 200 view centred on (100, 100) and
 * records the direction codes it reports. Codes come only when the quarter changes: up gives 0,
 * right 1, down 2, left 3, and release gives -1.
 */
package com.tellavan.wonder_ai.component;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HandShakeTest {

    @Test
    public void quartersGiveForwardRightBackLeftAndReleaseStops() {
        // Laying the view out at 200 x 200 puts the stick's centre at (100, 100); y grows
        // downwards.
        HandShake stick = new HandShake(RuntimeEnvironment.getApplication(), null);
        stick.layout(0, 0, 200, 200);
        final List<Integer> codes = new ArrayList<>();
        stick.setDirectionListener(new HandShake.DirectionListener() {
            @Override
            public void onDirection(int direction) {
                codes.add(direction);
            }
        });

        // (100, 30) is straight above the centre, the forward quarter, reported as 0.
        HandShakeXTest.touch(stick, MotionEvent.ACTION_DOWN, 100, 30);
        // 60 degrees is still the forward quarter: no new report.
        HandShakeXTest.touch(stick, MotionEvent.ACTION_MOVE, 130, 48);
        // Right (1), down (2) and left (3) of the centre, each a new quarter and so each reported
        // once.
        HandShakeXTest.touch(stick, MotionEvent.ACTION_MOVE, 170, 100);
        HandShakeXTest.touch(stick, MotionEvent.ACTION_MOVE, 100, 170);
        HandShakeXTest.touch(stick, MotionEvent.ACTION_MOVE, 30, 100);
        HandShakeXTest.touch(stick, MotionEvent.ACTION_UP, 30, 100);

        assertEquals(Arrays.asList(0, 1, 2, 3, -1), codes);
    }
}
