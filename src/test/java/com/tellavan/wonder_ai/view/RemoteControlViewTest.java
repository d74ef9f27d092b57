/*
 * Presses each part of a 300 x 300 RemoteControlView and records what the listener hears. Right,
 * bottom, left, top and centre report types 1 to 5. A press reports the type as selected and its
 * release as deselected. A touch outside the round pad is refused and reports nothing.
 */
package com.tellavan.wonder_ai.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
public class RemoteControlViewTest {

    @Test
    public void pressSelectsThePartUnderTheFingerAndReleaseDeselectsIt() {
        RemoteControlView view = new RemoteControlView(RuntimeEnvironment.getApplication(), null);
        // Centre (150, 150); each edge point below sits 130 px from it.
        view.layout(0, 0, 300, 300);
        final List<String> clicks = new ArrayList<>();
        view.setListener(new RemoteControlView.MenuListener() {
            @Override
            public void onMenuClicked(int type, boolean isSelected) {
                clicks.add(type + (isSelected ? "+" : "-"));
            }
        });

        // right, bottom, left, top, centre
        float[][] points = {{280, 150}, {150, 280}, {20, 150}, {150, 20}, {150, 150}};
        for (float[] p : points) {
            // The down must be taken (true) so that the view also receives the matching up.
            assertTrue(touch(view, MotionEvent.ACTION_DOWN, p[0], p[1]));
            touch(view, MotionEvent.ACTION_UP, p[0], p[1]);
        }
        // A corner lies outside the round pad: not taken, nothing reported.
        assertFalse(touch(view, MotionEvent.ACTION_DOWN, 5, 5));

        // Each press and release pair shows up as "n+" then "n-" in part order.
        assertEquals(Arrays.asList("1+", "1-", "2+", "2-", "3+", "3-", "4+", "4-", "5+", "5-"), clicks);
    }

    /**
     * Returns whether the view took the event, which the corner check relies on.
     */
    private static boolean touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        boolean taken = view.dispatchTouchEvent(event);
        event.recycle();
        return taken;
    }
}
