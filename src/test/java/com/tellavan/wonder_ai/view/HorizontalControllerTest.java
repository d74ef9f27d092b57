/*
 * Drives HorizontalController with touches along x on a 300-wide view and records its state. State
 * 0 is the left third, 1 the middle and 2 the right. A state is reported only when it changes, and
 * release reports 1.
 */
package com.tellavan.wonder_ai.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HorizontalControllerTest {

    @Test
    public void fingerThirdGivesLeftCentreRightOnlyOnChangeAndReleaseGivesCentre() {
        final HorizontalController controller = new HorizontalController(RuntimeEnvironment.getApplication(), null);
        controller.layout(0, 0, 300, 60);
        final List<Integer> states = new ArrayList<>();
        controller.setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
            @Override
            public void onHorizontalChange(View v, int state) {
                assertSame(controller, v);
                states.add(state);
            }
        });

        // x 20 lies in the left third: 0.
        touch(controller, MotionEvent.ACTION_DOWN, 20);
        // x 40 is still in the left third, so nothing is reported.
        touch(controller, MotionEvent.ACTION_MOVE, 40);
        // x 150 lies in the middle third: 1.
        touch(controller, MotionEvent.ACTION_MOVE, 150);
        touch(controller, MotionEvent.ACTION_MOVE, 280);
        // Release reports the centre state 1 even though the finger ends on the right.
        touch(controller, MotionEvent.ACTION_UP, 280);

        assertEquals(Arrays.asList(0, 1, 2, 1), states);
    }

    private static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 30, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
