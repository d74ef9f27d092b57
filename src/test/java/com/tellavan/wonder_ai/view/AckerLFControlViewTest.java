/*
 * Drives AckerLFControlView with touches along x and records the percent it reports to its
 * listener. The thumb position is mapped linearly onto the track, held at the track ends, and
 * reset to the middle on release. Each callback passes the view itself.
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
public class AckerLFControlViewTest {

    @Test
    public void thumbPositionIsPercentHeldToTheEndsAndReleaseCentres() {
        // The second constructor argument is null because no layout attributes are needed.
        final AckerLFControlView view = new AckerLFControlView(RuntimeEnvironment.getApplication(), null);
        // 300 x 60: the thumb radius is 30, so the track runs from x 30 (0) to x 270 (100).
        view.layout(0, 0, 300, 60);
        final List<Integer> percents = new ArrayList<>();
        view.setHorizontalChangeListener(new AckerLFControlView.AckerLFControlChangeListener() {
            @Override
            public void onAckerLFControlChange(View v, int percent) {
                assertSame(view, v);
                percents.add(percent);
            }
        });

        // x 30 is the start of the track, so the report is 0.
        touch(view, MotionEvent.ACTION_DOWN, 30);
        touch(view, MotionEvent.ACTION_MOVE, 270);
        // x 500 lies past the end and is held at 100; no second 100 appears in the list.
        touch(view, MotionEvent.ACTION_MOVE, 500);
        // (90 - 30) / 240 of the track gives 25.
        touch(view, MotionEvent.ACTION_MOVE, 90);
        // Release re-centres the thumb and reports 50 whatever the finger's position.
        touch(view, MotionEvent.ACTION_UP, 90);

        assertEquals(Arrays.asList(0, 100, 25, 50), percents);
    }

    private static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 30, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
