/*
 * Drives VerticalController with touches along y on a 300-high view and records the state its
 * listener gets. Top gives 2, bottom 0 and release 1. A move that stays in the same part reports
 * nothing.
 */
package com.tellavan.wonder_ai.view;

import static org.junit.Assert.assertEquals;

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
public class VerticalControllerTest {

    @Test
    public void topIsHighBottomIsLowAndReleaseIsMid() {
        VerticalController controller = new VerticalController(RuntimeEnvironment.getApplication(), null);
        // Unlike HorizontalController, this listener gets only the state and no view.
        controller.layout(0, 0, 60, 300);
        final List<Integer> states = new ArrayList<>();
        controller.setVerticalChangeListener(new VerticalController.VerticalChangeListener() {
            @Override
            public void onVerticalChange(int state) {
                states.add(state);
            }
        });

        // y 20 near the top gives 2.
        touch(controller, MotionEvent.ACTION_DOWN, 20);
        // y 30 is still in the top part, so nothing new is reported.
        touch(controller, MotionEvent.ACTION_MOVE, 30);
        // y 280 near the bottom gives 0.
        touch(controller, MotionEvent.ACTION_MOVE, 280);
        // Release reports the middle state 1.
        touch(controller, MotionEvent.ACTION_UP, 280);

        assertEquals(Arrays.asList(2, 0, 1), states);
    }

    private static void touch(View view, int action, float y) {
        // x is fixed at 30, the middle of the 60 px width.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 30, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
