/*
 * Drives each JetMaxPro screen in Robolectric the way the app reaches it. A home page is started
 * for a device id, then a tile (or, for tile 1, a dialog choice) is tapped, and the activity that
 * home page fired is started through ArmScreens.open. Each test checks the video stream URL the
 * screen loads and the topics or services it sends to ScreenHelper.robot, matched with sent, all
 * and ScreenHelper.waitFor. MainActivity's video size and recvFlag are statics shared by every
 * test, so the @After method puts them back as well as closing the screens ArmScreens opened.
 */
package com.tellavan.wonder_ai.activity.JetMaxPro;

import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.all;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.open;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.sent;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.stream;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.tapInDialog;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.tapSwitch;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.touchAt;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.tellavan.wonder_ai.ScreenHelper;
import com.tellavan.wonder_ai.activity.JetMax.ArmScreens;
import com.tellavan.wonder_ai.activity.JetMaxProThresholdActivity;
import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonderai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.function.Supplier;

/**
 * The JetMaxPro screens, each opened from its tile on JetMaxProHomePageActivity (the home page the
 * search screen opens for JETMAX ids containing "PRO"); robot-protocol.md 5.9.
 */
@RunWith(RobolectricTestRunner.class)
public class JetMaxProScreensTest {
    /**
     * Plain id with no size parts; as homePageTakesTheVideoSizeFromTheDeviceId shows, such an id
     * leaves MainActivity's video size as it was.
     */
    private static final String ID = "JETMAX_PRO";

    /**
     * Statics on MainActivity outlive the activity within one test run, so the values the home
     * page writes are reset here to 640 x 480 and false after each test.
     */
    @After
    public void closeScreens() {
        ArmScreens.closeAll();
        MainActivity.videoWidth = 640;
        MainActivity.videoHeight = 480;
        MainActivity.recvFlag = false;
    }

    /**
     * The generic return lets a test assign the opened screen to its own activity type with no
     * cast; a wrong tile index then fails as a ClassCastException at that assignment.
     */
    private static <T extends Activity> T tile(int i) {
        JetMaxProHomePageActivity home = ScreenHelper.start(JetMaxProHomePageActivity.class, ID);
        ArmScreens.tapTile(home, i);
        return open(home);
    }

    /**
     * Tile 1 shows SelectJetMaxProFormDialog instead of a screen. The id picks an option in it:
     * form1 gives the arm control screen and form2 the car control screen in the tests below.
     */
    private static <T extends Activity> T form(int id) {
        JetMaxProHomePageActivity home = ScreenHelper.start(JetMaxProHomePageActivity.class, ID);
        ArmScreens.tapTile(home, 1);
        tapInDialog(home, "SelectJetMaxProFormDialog", id);
        T screen = open(home);
        // The dialog hands on the device id with the IP, as every other tile does.
        assertEquals(ID, screen.getIntent().getStringExtra("deviceid"));
        return screen;
    }

    /** The control screens send nothing on start: wait for their socket instead. */
    private static void connected(Supplier<JWebSocketClient> client) {
        // client.get() is called anew on every poll because the socket field may still be null
        // when the wait begins.
        ScreenHelper.waitUntil(() -> client.get() != null && client.get().isOpen());
    }

    /**
     * Down then up at the same offset on rcv_remote; where the touch lands decides whether a
     * relative step or the home move goes out.
     */
    private static void pad(Activity a, float dx, float dy) {
        View pad = a.findViewById(R.id.rcv_remote);
        touchAt(pad, MotionEvent.ACTION_DOWN, dx, dy);
        touchAt(pad, MotionEvent.ACTION_UP, dx, dy);
    }

    @Test
    public void homePageTakesTheVideoSizeFromTheDeviceId() {
        // Four parts ending in two numbers set the width to 800 and the height to 600, and turn
        // recvFlag on.
        ScreenHelper.start(JetMaxProHomePageActivity.class, "JETMAX_PRO_800_600");
        assertEquals(800, MainActivity.videoWidth);
        assertEquals(600, MainActivity.videoHeight);
        assertTrue(MainActivity.recvFlag);
        // Fewer than four parts, or a height that is no number, leave the size as it was.
        ScreenHelper.start(JetMaxProHomePageActivity.class, "JETMAX_PRO_1024");
        ScreenHelper.start(JetMaxProHomePageActivity.class, "JETMAX_PRO_1024_x");
        // Both ids are refused, so the 800 x 600 from the first start stays rather than becoming
        // 1024 or the 640 x 480 reset values.
        assertEquals(800, MainActivity.videoWidth);
        assertEquals(600, MainActivity.videoHeight);
    }

    @Test
    public void positionStartsTheCalibration() {
        // Tile 0 opens positioning. It sends calibration/enter by itself, but calibration/start
        // only goes out once first_step_btn is tapped.
        JetMaxProPositonActivity a = tile(0);
        assertEquals(stream("/calibration/image_result"), video(a));
        ScreenHelper.waitFor("/calibration/enter");
        ScreenHelper.tap(a, R.id.first_step_btn);
        ScreenHelper.waitFor("/calibration/start");
    }

    @Test
    public void controlMovesTheArmSucksAndGoesHome() {
        JetMaxProControlActivity a = form(R.id.form1);
        assertEquals(stream("/depth_cam/rgb/image_raw"), video(a));
        connected(() -> a.client);
        ScreenHelper.tap(a, R.id.absorb_btn);
        sent("/controller_manager/set_suction", "{\"data\":true}");
        // An offset of 0.8 along x moves the arm 0.01 along y, so the pad's horizontal axis is the
        // arm's y axis.
        pad(a, 0.8f, 0);
        sent("/controller_manager/kinematics/relative_move", "{\"x\":0,\"y\":0.01,\"z\":0}");
        // A touch at offset (0, 0) sends an absolute move to 0.172, 0, 0.16 over 1.5 s rather than
        // a relative step.
        pad(a, 0, 0);
        sent("/controller_manager/kinematics/move", "{\"x\":0.172,\"y\":0,\"z\":0.16,\"duration\":1.5}");
    }

    @Test
    public void controlCarKeepsTheTurnOfASlideButtonWhenTheStickIsLetGo() {
        JetMaxProControlCarActivity a = form(R.id.form2);
        connected(() -> a.client);
        View stick = a.findViewById(R.id.hand_shake);
        View slide = a.findViewById(R.id.left_slide);
        // Stick half way up: velocity 160 at direction 90 with no rotation yet.
        touchAt(stick, MotionEvent.ACTION_DOWN, 0, -0.5f);
        sent("/chassis_controller/command", "{\"velocity\":160,\"direction\":90,\"angular_rate\":0}");
        // Holding the left slide adds an angular rate of 80, and the stick's velocity and
        // direction stay as they were.
        ScreenHelper.touch(slide, MotionEvent.ACTION_DOWN, 1, 1);
        sent("/chassis_controller/command", "{\"velocity\":160,\"direction\":90,\"angular_rate\":80}");
        // Letting go of the stick zeroes velocity and direction, but the slide is still held, so
        // the rate of 80 stays.
        touchAt(stick, MotionEvent.ACTION_UP, 0, -0.5f);
        sent("/chassis_controller/command", "{\"velocity\":0,\"direction\":0,\"angular_rate\":80}");
        // Only when the slide is released too does every value return to 0.
        ScreenHelper.touch(slide, MotionEvent.ACTION_UP, 1, 1);
        sent("/chassis_controller/command", "{\"velocity\":0,\"direction\":0,\"angular_rate\":0}");
    }

    @Test
    public void garbageClassificationRunsAndHandsOverToPositioning() {
        JetMaxProGarbageClassificationActivity a = tile(2);
        ScreenHelper.waitFor("/waste_classification/enter");
        tapSwitch(a, R.id.switch_button);
        sent("/waste_classification/set_running", "{\"data\":true}");
        // The position button sends waste_classification/exit; ScreenHelper.next then reads the
        // intent this screen fired.
        ScreenHelper.tap(a, R.id.goto_position_btn);
        ScreenHelper.waitFor("/waste_classification/exit");
        assertEquals(JetMaxProPositonActivity.class.getName(), ScreenHelper.next(a).getComponent().getClassName());
    }

    @Test
    public void colorSortingSendsEveryTickedColourAndTagOnStart() {
        JetMaxProColorSortingActivity a = tile(3);
        assertEquals(stream("/object_sorting/image_result"), video(a));
        ScreenHelper.waitFor("/object_sorting/enter");
        int[] boxes = {R.id.red_checkbox, R.id.green_checkbox, R.id.blue_checkbox, R.id.checkbox4, R.id.checkbox5, R.id.checkbox6};
        // Only blue and checkbox5 end up ticked and the other four are cleared, so the start has
        // exactly two targets to send.
        for (int box : boxes) {
            ((CheckBox) a.findViewById(box)).setChecked(box == R.id.blue_checkbox || box == R.id.checkbox5);
        }
        // Starting sends set_running, and then one set_target with data_bool true for each ticked
        // box.
        tapSwitch(a, R.id.switch_button);
        sent("/object_sorting/set_running", "{\"data\":true}");
        ((CheckBox) a.findViewById(R.id.checkbox5)).setChecked(false);
        sent("/object_sorting/set_target", "{\"data_str\":\"tag2\",\"data_bool\":false}");
        // The full list fixes the order and shows that the four unticked boxes sent nothing; on
        // the wire checkbox5 is named tag2.
        assertEquals(Arrays.asList("{\"data_str\":\"blue\",\"data_bool\":true}", "{\"data_str\":\"tag2\",\"data_bool\":true}",
                "{\"data_str\":\"tag2\",\"data_bool\":false}"), all("/object_sorting/set_target"));
    }

    @Test
    public void colorSortingKeepsItsHeartbeatAfterAPause() {
        // Built by hand rather than with tile so the test holds the ActivityController and can
        // pause and resume the same screen.
        JetMaxProHomePageActivity home = ScreenHelper.start(JetMaxProHomePageActivity.class, ID);
        ArmScreens.tapTile(home, 3);
        ActivityController<JetMaxProColorSortingActivity> screen =
                Robolectric.buildActivity(JetMaxProColorSortingActivity.class, ScreenHelper.next(home)).setup();
        try {
            ScreenHelper.waitFor("/object_sorting/enter");
            screen.pause();
            // After the clear, the two waits below can only match what the resume sends, not the
            // enter from the first start.
            ScreenHelper.robot.clear();
            screen.resume();
            ScreenHelper.waitFor("/object_sorting/enter");
            ScreenHelper.waitFor("/object_sorting/heartbeat");
        } finally {
            // In finally, so the screen is torn down even when a wait above fails.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void palletizingStacksTags() {
        JetMaxProColorPalletizingActivity a = tile(4);
        assertEquals(stream("/tag_stackup/image_result"), video(a));
        ScreenHelper.waitFor("/tag_stackup/enter");
        tapSwitch(a, R.id.switch_button);
        sent("/tag_stackup/set_running", "{\"data\":true}");
    }

    @Test
    public void objectTrackSendsThePickedColourAndOpensTheThresholds() {
        JetMaxProObjectTrackActivity a = tile(5);
        ScreenHelper.waitFor("/object_tracking/enter");
        // color_switch_button starts colour tracking; tapping green_color_iv then sets the target
        // colour by name.
        tapSwitch(a, R.id.color_switch_button);
        sent("/object_tracking/set_running_color", "{\"data\":true}");
        ScreenHelper.tap(a, R.id.green_color_iv);
        sent("/object_tracking/set_target_color", "{\"data\":\"green\"}");

        // The threshold button sends object_tracking/exit, passes the raw camera topic under the
        // extra key camerUrl and finishes this screen.
        ScreenHelper.tap(a, R.id.goto_threshold_btn);
        ScreenHelper.waitFor("/object_tracking/exit");
        Intent next = ScreenHelper.next(a);
        assertEquals(JetMaxProThresholdActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/depth_cam/rgb/image_raw", next.getStringExtra("camerUrl"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void letterSortSwitchesLettersAndNumbers() {
        // Started straight from its class with the same device id, not through a home page tile.
        JetMaxProLetterSortActivity a = ArmScreens.start(JetMaxProLetterSortActivity.class, ID);
        ScreenHelper.waitFor("/alphabetically/enter");
        // Each tap toggles the switch: the first sends true and the second false on
        // set_running_num, and each is waited for in turn.
        tapSwitch(a, R.id.number_switch_button);
        sent("/alphabetically/set_running_num", "{\"data\":true}");
        tapSwitch(a, R.id.number_switch_button);
        sent("/alphabetically/set_running_num", "{\"data\":false}");
    }
}
