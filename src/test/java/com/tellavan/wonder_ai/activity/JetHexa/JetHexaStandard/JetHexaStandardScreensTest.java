/*
 * Exercises the JetHexa Standard screens in Robolectric, each started directly with the id extra
 * "JETHEXA_1". Each test operates the screen's widgets and checks with sent or assertNone which
 * JSON messages reach the robot's topics. The threshold and colour-wheel tests also check limits:
 * values clamp at 0 and 255, and colour sends are spaced out. ScreenHelper.robot.clear drops
 * earlier traffic so a check sees only what follows. The @After hook closes every screen LegSteps
 * opened.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaStandard;

import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.data;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.flip;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.is;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.json;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.num;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.press;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.sent;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.startDirectly;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.stream;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.suke.widget.SwitchButton;
import com.tellavan.wonder_ai.ScreenHelper;
import com.tellavan.wonder_ai.activity.JetHexa.LegSteps;
import com.tellavan.wonderai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The JetHexa Standard screens. Nothing in the app opens them (no home page lists them), so each
 * is started with the extras a home page passes, against the stand-in robot on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = LegSteps.LANDSCAPE)
public class JetHexaStandardScreensTest {
    private static final String ID = "JETHEXA_1";
    /**
     * Same walking topic and gait values as the Pro screens.
     */
    private static final String TRAVELING = "/jethexa_controller/traveling";
    private static final String LAB = "/lab_config_manager/";

    @After
    public void closeScreens() {
        LegSteps.closeAll();
    }

    @Test
    public void controlResetsOnConnectAndTurnsInPlaceWithTheRippleGait() {
        Activity screen = startDirectly(JetHexaStandardControlActivity.class, ID);
        assertEquals(stream("/csi_camera/image_rect_color"), url(screen, R.id.video));
        sent(TRAVELING, is("gait", -5));

        // The ripple option makes turns use gait 1.
        screen.findViewById(R.id.ripple_layout).performClick();
        View left = screen.findViewById(R.id.ibtn_left1);
        LegSteps.touch(left, MotionEvent.ACTION_DOWN);
        com.google.gson.JsonObject turn = sent(TRAVELING, is("gait", 1));
        assertEquals(0, num(turn, "stride"), 0);
        // An in-place turn has stride 0 and rotation 30 × 0.314 / 50 = 0.1884.
        assertEquals(30 * 0.314 / 50, num(turn, "rotation"), 1e-9);
        // Lifting the finger sends gait 0.
        LegSteps.touch(left, MotionEvent.ACTION_UP);
        sent(TRAVELING, is("gait", 0));
    }

    @Test
    public void controlResetsTheBodyWhenTheCentreOfThePadIsReleased() {
        Activity screen = startDirectly(JetHexaStandardControlActivity.class, ID);
        sent(TRAVELING, is("gait", -5));
        press(screen, R.id.rcv_remote);
        // Pressing the pad's centre resets with gait -2, and interrupt must be false.
        assertFalse(sent(TRAVELING, is("gait", -2)).get("interrupt").getAsBoolean());
    }

    @Test
    public void gestureEntersRaisesTheHeadAndStarts() {
        Activity screen = startDirectly(JetHexaStandardGestureActivity.class, ID);
        assertEquals(stream("/hand_gesture/image_result"), url(screen, R.id.video));
        sent("/hand_gesture/enter");
        // Entering gesture mode raises the head to a rotation y of 0.3.
        assertEquals(0.3, num(sent("/jethexa_controller/set_head_absolute").getAsJsonObject("rotation"), "y"), 0);
        flip(screen, R.id.switch_button);
        sent("/hand_gesture/set_running", data(true));
        screen.onBackPressed();
        sent("/hand_gesture/exit");
    }

    @Test
    public void lineFollowTakesAColourOnlyWhileRunning() {
        Activity screen = startDirectly(JetHexaStandardLineFollowActivity.class, ID);
        assertEquals(stream("/line_following/image_result"), url(screen, R.id.video));
        sent("/line_following/enter");
        // A colour tapped before line following runs only shows a toast and sends no target
        // colour.
        ScreenHelper.tap(screen, R.id.bt_red);
        assertEquals(screen.getString(R.string.please_open_line_tracking), LegSteps.toast());
        LegSteps.assertNone("/line_following/set_target_color", d -> true);

        flip(screen, R.id.switch_button);
        sent("/line_following/set_running", data(true));
        // Once running, black is sent as the target and the black row becomes visible.
        ScreenHelper.tap(screen, R.id.bt_black);
        sent("/line_following/set_target_color", is("color_name", "black"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color_black).getVisibility());
        ScreenHelper.tap(screen, R.id.left_button);
        sent("/line_following/exit");
    }

    @Test
    public void lineFollowShowsTheVideoAndEntersAgainWhenTheAppComesBack() {
        Activity screen = startDirectly(JetHexaStandardLineFollowActivity.class, ID);
        sent("/line_following/enter");
        // Drops the first enter so that the check after the full stop/restart cycle sees the
        // second one.
        ScreenHelper.robot.clear();
        // After the full lifecycle the video must be loaded again and the service entered again.
        LegSteps.controller(screen).pause().stop().restart().resume();
        assertEquals(stream("/line_following/image_result"), url(screen, R.id.video));
        sent("/line_following/enter");
    }

    @Test
    public void objectTrackFollowsAColourOrATag() {
        Activity screen = startDirectly(JetHexaStandardObjectTrackActivity.class, ID);
        assertEquals(stream("/object_tracking/image_result"), url(screen, R.id.video));
        sent("/object_tracking/enter");
        flip(screen, R.id.switch_button);
        sent("/object_tracking/set_running", data(true));
        // Colour and AprilTag targets each go to their own topic; tag_num_2 sends tag id 2.
        ScreenHelper.tap(screen, R.id.bt_green);
        sent("/object_tracking/set_target_color", is("color_name", "green"));
        ScreenHelper.tap(screen, R.id.tag_num_2);
        sent("/object_tracking/set_target_apriltag", is("tag_id", 2));
        screen.onBackPressed();
        sent("/object_tracking/exit");
    }

    @Test
    public void patrolWalksTheDrawnShapeAndStops() {
        JetHexaStandardPatrolActivity screen = startDirectly(JetHexaStandardPatrolActivity.class, ID);
        // The patrol helper sends over the screen's client, so the test waits until it is open.
        ScreenHelper.waitUntil(() -> screen.client != null && screen.client.isOpen());
        LegSteps.patrol(screen, TRAVELING);
    }

    @Test
    public void rgbControlRunsOnePresetAtATimeAndSendsThePickedColour() throws Exception {
        JetHexaStandardRGBControlActivity screen = startDirectly(JetHexaStandardRGBControlActivity.class, ID);
        // Mode messages go over the client, so the test waits for it to be open before flipping
        // switches.
        ScreenHelper.waitUntil(() -> screen.client != null && screen.client.isOpen());
        // Preset 3 sends mode 3 and shows the animation.
        flip(screen, R.id.color3_switch);
        sent("/rgb_ring/set_mode", data(3));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.gif_iv).getVisibility());
        // Turning preset 1 on sends mode 5 and turns preset 3's switch off without sending a 0;
        // turning preset 1 off then sends 0.
        flip(screen, R.id.color1_switch);
        sent("/rgb_ring/set_mode", data(5));
        assertFalse(((SwitchButton) screen.findViewById(R.id.color3_switch)).isChecked());
        LegSteps.assertNone("/rgb_ring/set_mode", data(0));
        flip(screen, R.id.color1_switch);
        sent("/rgb_ring/set_mode", data(0));

        // A finger on the wheel's centre, white (the first touch reaches the robot too), then
        // dragged to its right rim: red.
        ScreenHelper.robot.clear();
        View wheel = screen.findViewById(R.id.color_picker);
        // r is half the wheel's smaller side, so a point r to the right of the centre lies on the
        // right rim.
        float r = Math.min(wheel.getWidth(), wheel.getHeight()) / 2f;
        LegSteps.touch(wheel, MotionEvent.ACTION_DOWN);
        sent("/rgb_ring/set_color", json("data", "[255,255,255]"));
        LegSteps.settle();
        Thread.sleep(250); // the screen sends at most one colour per 200 ms
        ScreenHelper.touch(wheel, MotionEvent.ACTION_MOVE, wheel.getWidth() / 2f + r, wheel.getHeight() / 2f);
        sent("/rgb_ring/set_color", json("data", "[255,0,0]"));
        LegSteps.settle();
        // After the colours, mode 5 is sent.
        sent("/rgb_ring/set_mode", data(5));
    }

    @Test
    public void setThresholdKeepsEachValueWithin0To255() {
        Activity screen = startDirectly(JetHexaStandardSetThresholdActivity.class, ID);
        assertEquals(stream("/csi_camera/image_rect_color"), url(screen, R.id.video));
        // Opening the screen fetches blue's range and shows an L max of 255 before sending
        // set_range.
        sent(LAB + "get_range", is("color_name", "blue"));
        ScreenHelper.waitUntil(() -> text(screen, R.id.L_max_value).equals("255"));
        sent(LAB + "set_range");
        assertEquals(stream("/lab_config_manager/image_result"), url(screen, R.id.colorVideo));

        // Blue's L runs 0..255: neither end moves further, and nothing is sent for them.
        ScreenHelper.robot.clear();
        // At L min 0 and L max 255, these presses change neither value.
        press(screen, R.id.L_min_minus);
        press(screen, R.id.L_max_add);
        assertEquals("0", text(screen, R.id.L_min_value));
        assertEquals("255", text(screen, R.id.L_max_value));
        press(screen, R.id.L_min_add);
        assertEquals("1", text(screen, R.id.L_min_value));
        sent(LAB + "set_range", json("min", "[1,0,0]"));
        // Only the set_range for the min of 1 is sent, which proves the two clamped presses sent
        // nothing.
        assertEquals(1, LegSteps.count(LAB + "set_range"));
        ScreenHelper.tap(screen, R.id.left_button);
        sent(LAB + "exit");
    }

    @Test
    public void showModePlaysAStoredActionAndBalances() {
        Activity screen = startDirectly(JetHexaStandardShowModeActivity.class, ID);
        sent("/self_balancing/enter");
        // action_8 plays kick.d6a.
        ScreenHelper.tap(screen, R.id.action_8);
        sent("/jethexa_controller/run_actionset", is("action_path", "kick.d6a"));
        flip(screen, R.id.switch_button);
        sent("/self_balancing/set_running", data(true));
        // The back arrow exits self-balancing.
        ScreenHelper.tap(screen, R.id.left_button);
        sent("/self_balancing/exit");
    }

    /**
     * Reads a TextView's current text, such as "255".
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
