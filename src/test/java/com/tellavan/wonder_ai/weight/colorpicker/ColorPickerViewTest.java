/*
 * Touches a 200 x 200 ColorPickerView and records the colours its subscribed observer receives,
 * each flagged as coming from the user. The centre gives white, the rim gives the hue at that
 * angle, and a point past the rim gives the hue in that direction. A touch outside the wheel is
 * refused.
 */
package com.tellavan.wonder_ai.weight.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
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
public class ColorPickerViewTest {

    @Test
    public void touchReportsTheColourUnderTheFingerAsFromUser() {
        ColorPickerView picker = new ColorPickerView(RuntimeEnvironment.getApplication(), null);
        // Centre at (100, 100). The corner (2, 2) lies about 139 px away, which the picker treats
        // as outside the wheel.
        picker.layout(0, 0, 200, 200);
        final List<Integer> colours = new ArrayList<>();
        // subscribe registers the observer that every touch-picked colour is sent to.
        picker.subscribe(new ColorObserver() {
            @Override
            public void onColor(int color, boolean fromUser) {
                // Every colour picked by touch must be flagged as coming from the user.
                assertEquals(true, fromUser);
                colours.add(color);
            }
        });

        // A corner is outside the wheel: not taken, nothing reported.
        assertFalse(touch(picker, MotionEvent.ACTION_DOWN, 2, 2));
        // Centre white, left rim cyan (hue 180), and past the right rim its red.
        touch(picker, MotionEvent.ACTION_DOWN, 100, 100);
        // x 0 is the left rim, hue 180: cyan.
        touch(picker, MotionEvent.ACTION_MOVE, 0, 100);
        // x 400 is beyond the right rim, yet still gives the rim hue there, 0: red.
        touch(picker, MotionEvent.ACTION_MOVE, 400, 100);
        // Release adds no further colour, so the list ends at red.
        touch(picker, MotionEvent.ACTION_UP, 400, 100);

        // The down at the centre reported white before the two moves.
        assertEquals(Arrays.asList(Color.WHITE, Color.CYAN, Color.RED), colours);
    }

    private static boolean touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        boolean taken = view.dispatchTouchEvent(event);
        event.recycle();
        return taken;
    }
}
