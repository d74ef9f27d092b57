package com.tellavan.wonder_ai.activity.AiArm;

import static com.tellavan.wonder_ai.activity.AiNova.BleRobot.flip;
import static com.tellavan.wonder_ai.activity.AiNova.BleRobot.idle;
import static com.tellavan.wonder_ai.activity.AiNova.BleRobot.next;
import static com.tellavan.wonder_ai.activity.AiNova.BleRobot.press;
import static com.tellavan.wonder_ai.activity.AiNova.BleRobot.touch;
import static com.tellavan.wonder_ai.activity.AiNova.BleRobot.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.suke.widget.SwitchButton;
import com.tellavan.wonder_ai.activity.AiNova.BleRobot;
import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.TitleActivity;
import com.tellavan.wonderai.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The AiArm screens: the home page offers the Bluetooth connection when it first gets focus, the
 * robot (played by {@link BleRobot}) is picked in the search dialog, and the tiles open the
 * screens; the checks are the "CMD|...$" commands that reached the robot and what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class AiArmScreensTest {
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private BleRobot robot;

    @Before
    public void setUp() {
        robot = new BleRobot();
        TitleActivity.BluetoothPromptToas = false;
        // Nothing on the AiArm route passes through MainActivity, which also sets the screen size.
        MainActivity.screenWidth = MainActivity.screenHigh = 0;
    }

    @After
    public void tearDown() {
        robot.drop();
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    @Test
    public void homeOffersTheConnectionOnceAndOpensControlAndVision() {
        ActivityController<AiArmHomePageActivity> home = home();
        PopupWindow search = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(search.getWidth() > 0 && search.getHeight() > 0);
        // Focus coming back (the dialog closed) does not offer it again.
        home.windowFocusChanged(false).windowFocusChanged(true);
        assertSame(search, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        tile(home.get(), 0).performClick();
        assertEquals(AiArmControlActivity.class.getName(), next(home.get()).getComponent().getClassName());
        tile(home.get(), 1).performClick();
        assertEquals(AiArmVisionActivity.class.getName(), next(home.get()).getComponent().getClassName());
    }

    @Test
    public void controlStepsEachJointWithinItsLimits() throws Exception {
        AiArmControlActivity screen = open(0, AiArmControlActivity.class);
        TextView base = screen.findViewById(R.id.slider1_value);
        int mark = robot.received.size();
        press(screen.findViewById(R.id.right_1));
        assertEquals("5", base.getText().toString());
        robot.assertSince(mark, "CMD|9|0|5|100$");
        // The base joint stops at -90: 19 more steps down leave it there.
        for (int i = 0; i < 20; i++) {
            press(screen.findViewById(R.id.left_1));
        }
        assertEquals("-90", base.getText().toString());
        // A lever pushed right keeps moving its joint until it is let go.
        View lever = screen.findViewById(R.id.horizontal_controller2);
        TextView elbow = screen.findViewById(R.id.slider2_value);
        touch(lever, MotionEvent.ACTION_DOWN, lever.getWidth() * 0.9f, lever.getHeight() / 2f);
        waitUntil(() -> Integer.parseInt(elbow.getText().toString()) >= 10);
        touch(lever, MotionEvent.ACTION_UP, lever.getWidth() * 0.9f, lever.getHeight() / 2f);
        String held = elbow.getText().toString();
        Thread.sleep(300);
        idle();
        assertEquals(held, elbow.getText().toString());
    }

    @Test
    public void visionSwitchesSelectOneModeAtATime() {
        AiArmVisionActivity screen = open(1, AiArmVisionActivity.class);
        int mark = robot.received.size();
        flip(screen, R.id.switch_button1);
        flip(screen, R.id.switch_button2);
        // Mode 2 replaces mode 1; switch 1 goes off without a stop that would end mode 2.
        robot.assertSince(mark, "CMD|6|1$", "CMD|6|2$");
        assertFalse(((SwitchButton) screen.findViewById(R.id.switch_button1)).isChecked());
        assertEquals(screen.getString(R.string.ainova_multifunction_6), ((TextView) screen.findViewById(R.id.tv1)).getText().toString());
        assertEquals(screen.getString(R.string.ainova_multifunction_5), ((TextView) screen.findViewById(R.id.tv2)).getText().toString());
        flip(screen, R.id.switch_button2);
        robot.assertSince(mark, "CMD|6|1$", "CMD|6|2$", "CMD|6|0$");
    }

    /** The home page as it first gets focus: it offers the search, and the robot is picked there. */
    private ActivityController<AiArmHomePageActivity> home() {
        ActivityController<AiArmHomePageActivity> home = Robolectric.buildActivity(AiArmHomePageActivity.class).setup();
        screens.add(home);
        home.windowFocusChanged(true);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        robot.pick();
        return home;
    }

    /** Home page → connect → tile i → that screen. */
    private <T extends Activity> T open(int tile, Class<T> cls) {
        AiArmHomePageActivity home = home().get();
        tile(home, tile).performClick();
        Intent intent = next(home);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private static View tile(Activity page, int i) {
        ViewGroup tiles = page.findViewById(R.id.id_hsll);
        return tiles.getChildAt(i).findViewById(R.id.horizon_img);
    }
}
