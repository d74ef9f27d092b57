/*
 * Uses Robolectric's controllable clock to check VrGifView's playback timing and its touch switch.
 * A play starts when the view is created. Pausing stops the elapsed time from counting, play
 * resumes from where it stopped, and replay starts from zero. With touch switched off, the view no
 * longer takes touch events.
 */
package com.tellavan.wonder_ai.weight;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VrGifViewTest {

    @Test
    public void playsOnceFromCreationPauseFreezesAndReplayStartsOver() {
        // Without a GIF one play lasts 1200 ms.
        VrGifView view = new VrGifView(RuntimeEnvironment.getApplication(), null);
        // 600 ms of the 1200 ms play are used up before the pause.
        advance(600);
        view.setPause();
        // Five paused seconds do not count toward completion.
        advance(5000);
        assertFalse(view.isComplete());

        view.setPlay();
        // 600 + 599 = 1199 ms played, so the play is not yet complete. One more millisecond
        // reaches 1200 and completes it.
        advance(599);
        assertFalse(view.isComplete());
        advance(1);
        assertTrue(view.isComplete());

        // Replay resets progress to zero, so a full 1200 ms is needed again.
        view.setRePlay();
        assertFalse(view.isComplete());
        advance(1200);
        assertTrue(view.isComplete());
    }

    @Test
    public void touchOffLeavesTouchesToOtherViews() {
        VrGifView view = new VrGifView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 200, 200);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
        assertTrue(view.dispatchTouchEvent(down));
        // The same down event is dispatched again after touch is turned off.
        view.setTouch(false);
        assertFalse(view.dispatchTouchEvent(down));
        down.recycle();
    }

    private static void advance(long millis) {
        // Moves the time SystemClock reports, so the test never actually waits.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }
}
