/*
 * Checks the JetArm starter and advanced home pages. For each device id variant (plain, _ROS2,
 * _2.0, _ROS2_2.0, _ROS2_TRACK, _ROS2_MECANUM_TRACK), each checked tile or set button must start
 * the named screen with deviceid and deviceip passed on, and the threshold screen must receive the
 * camera URL. Most other tests open one screen through tile, drive it with the ArmScreens steps
 * press, touchAt and tapSwitch, and check with sent the topic and JSON it publishes, or with video
 * the stream it shows. The pause test keeps an ActivityController instead, and ArmScreens.closeAll
 * runs after every test.
 */
package com.tellavan.wonder_ai.activity.JetArm;

import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.open;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.press;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.sent;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.stream;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.tapSwitch;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.touchAt;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.video;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tellavan.wonder_ai.ScreenHelper;
import com.tellavan.wonder_ai.activity.JetArm.Pro.JetArmProControlActivity;
import com.tellavan.wonder_ai.activity.JetArm.Pro.JetArmProDeepSortActivity;
import com.tellavan.wonder_ai.activity.JetArm.Pro.JetArmProHomePageActivity;
import com.tellavan.wonder_ai.activity.JetArm.Starter.JetArmROS2StarterControlActivity;
import com.tellavan.wonder_ai.activity.JetArm.Starter.JetArmStarterControlActivity;
import com.tellavan.wonder_ai.activity.JetArm.Starter.JetArmStarterGestureActivity;
import com.tellavan.wonder_ai.activity.JetArm.Starter.JetArmStarterHomePageActivity;
import com.tellavan.wonder_ai.activity.JetArm.Starter.JetArmStarterObjectSortingActivity;
import com.tellavan.wonder_ai.activity.JetArm.chassis.JetArmROS2MecanumControlActivity;
import com.tellavan.wonder_ai.activity.JetArm.chassis.JetArmROS2TrackControlActivity;
import com.tellavan.wonder_ai.activity.JetMax.ArmScreens;
import com.tellavan.wonder_ai.activity.JetMaxPro.JetMaxProColorPalletizingActivity;
import com.tellavan.wonder_ai.activity.JetMaxPro.JetMaxProColorSortingActivity;
import com.tellavan.wonder_ai.activity.JetMaxPro.JetMaxProGarbageClassificationActivity;
import com.tellavan.wonder_ai.activity.JetMaxPro.JetMaxProObjectTrackActivity;
import com.tellavan.wonder_ai.activity.JetMaxPro.JetMaxProPositonActivity;
import com.tellavan.wonder_ai.activity.JetMaxProThresholdActivity;
import com.tellavan.wonderai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * The JetArm home pages (starter and advanced) and the screens their tiles open for each kind of
 * device id; robot-protocol.md 5.11 (and 5.9 for the JetMaxPro screens they share).
 */
@RunWith(RobolectricTestRunner.class)
public class JetArmScreensTest {
    /**
     * The base device ids; the variants are formed by appending suffixes such as "_ROS2" or
     * "_ROS2_TRACK".
     */
    private static final String STARTER = "JETARM_STARTER";
    private static final String PRO = "JETARM_ADVANCED";

    /**
     * Runs after every test, so a screen opened by one test cannot affect the next.
     */
    @After
    public void closeScreens() {
        ArmScreens.closeAll();
    }

    /**
     * Starts the home page with the given id, taps tile i and returns the screen that open picks
     * up from that home page.
     */
    private static <T extends Activity> T tile(Class<? extends Activity> homePage, String id, int i) {
        Activity home = ScreenHelper.start(homePage, id);
        ArmScreens.tapTile(home, i);
        return open(home);
    }

    /** Checks the screen the home page's tile i (-1: its set button) starts, with the ids passed on. */
    private static Intent opens(Activity home, int i, Class<?> screen) {
        // A negative index stands for the set button rather than a tile, e.g. -1 in the checks
        // below.
        if (i < 0) {
            ScreenHelper.tap(home, R.id.set_button);
        } else {
            ArmScreens.tapTile(home, i);
        }
        // next reads the intent that the tap just started, so each call checks its own tap.
        Intent intent = ScreenHelper.next(home);
        String id = home.getIntent().getStringExtra("deviceid");
        // The message carries the id and the tile index, so a failure inside the loops shows which
        // case broke.
        assertEquals(id + " tile " + i, screen.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getStringExtra("deviceid"));
        // The IP must be passed on unchanged, along with the device id.
        assertEquals(ScreenHelper.IP, intent.getStringExtra("deviceip"));
        return intent;
    }

    @Test
    public void homeTilesOpenTheScreenTheDeviceIdCallsFor() {
        // Both pages share most tile targets; only tile 1 differs, and tile 7 is checked only on
        // the advanced page.
        for (Class<? extends Activity> page : Arrays.asList(JetArmStarterHomePageActivity.class, JetArmProHomePageActivity.class)) {
            boolean starter = page == JetArmStarterHomePageActivity.class;
            String id = starter ? STARTER : PRO;
            Activity plain = ScreenHelper.start(page, id);
            opens(plain, 0, JetMaxProPositonActivity.class);
            opens(plain, 1, starter ? JetArmStarterControlActivity.class : JetArmProControlActivity.class);
            opens(plain, 2, JetArmStarterObjectSortingActivity.class);
            opens(plain, 3, JetArmStarterGestureActivity.class);
            opens(plain, 4, JetMaxProObjectTrackActivity.class);
            opens(plain, 5, JetMaxProGarbageClassificationActivity.class);
            opens(plain, 6, JetMaxProColorPalletizingActivity.class);
            // The set button hands the threshold screen the camera URL: the USB camera for starter
            // and the rgbd camera for advanced.
            assertEquals(starter ? "/usb_cam/image_raw&type=ros_compressed" : "/rgbd_cam/color/image_raw&type=ros_compressed",
                    opens(plain, -1, JetMaxProThresholdActivity.class).getStringExtra("camerUrl"));
            if (!starter) {
                opens(plain, 7, JetArmProDeepSortActivity.class);
            }

            // The _ROS2 id changes tile 1 and the threshold camera, while tiles 2 and 4 keep their
            // screens.
            Activity ros2 = ScreenHelper.start(page, id + "_ROS2");
            opens(ros2, 1, JetArmROS2StarterControlActivity.class);
            opens(ros2, 2, JetArmStarterObjectSortingActivity.class);
            opens(ros2, 4, JetMaxProObjectTrackActivity.class);
            assertEquals("/depth_cam/rgb/image_raw", opens(ros2, -1, JetMaxProThresholdActivity.class).getStringExtra("camerUrl"));
            // With _2.0, tile 2 opens colour sorting only together with ROS2; without ROS2 it
            // keeps object sorting.
            opens(ScreenHelper.start(page, id + "_ROS2_2.0"), 2, JetMaxProColorSortingActivity.class);
            opens(ScreenHelper.start(page, id + "_2.0"), 2, JetArmStarterObjectSortingActivity.class);
            opens(ScreenHelper.start(page, id + "_ROS2_TRACK"), 1, JetArmROS2TrackControlActivity.class);
            // MECANUM is asked first.
            opens(ScreenHelper.start(page, id + "_ROS2_MECANUM_TRACK"), 1, JetArmROS2MecanumControlActivity.class);
        }
    }

    @Test
    public void starterControlCentresTheArmAndStepsAServo() {
        JetArmStarterControlActivity a = tile(JetArmStarterHomePageActivity.class, STARTER, 1);
        assertEquals(stream("/usb_cam/image_raw&type=ros_compressed"), video(a));
        // On opening, servo 10 is expected to be set to 500 over 2.
        sent("/controllers/set_servo", "{\"id\":10,\"position\":500,\"duration\":2}");
        // right_6 steps servo 1 down by 5, from 500 to 495, over 0.02, and the slider6 label
        // follows.
        press(a, R.id.right_6);
        sent("/controllers/set_servo", "{\"id\":1,\"position\":495,\"duration\":0.02}");
        assertEquals("495", ((TextView) a.findViewById(R.id.slider6_value)).getText().toString());
    }

    @Test
    public void proControlStepsTheClawAndResetsOnRequest() {
        JetArmProControlActivity a = tile(JetArmProHomePageActivity.class, PRO, 1);
        assertEquals(stream("/rgbd_cam/color/image_raw&type=ros_compressed"), video(a));
        // The advanced screen is expected to send servo 5 to 500 over 2 on opening.
        sent("/controllers/set_servo", "{\"id\":5,\"position\":500,\"duration\":2}");
        // left_1 steps servo 10 up by 5, from 500 to 505.
        press(a, R.id.left_1);
        sent("/controllers/set_servo", "{\"id\":10,\"position\":505,\"duration\":0.02}");
        // Clearing the log makes the next sent match only the message produced by the reset.
        ScreenHelper.robot.clear();
        ScreenHelper.tap(a, R.id.reset_arm);
        sent("/controllers/set_servo", "{\"id\":10,\"position\":500,\"duration\":2}");
        // After the reset, the slider1 label shows 500 again.
        assertEquals("500", ((TextView) a.findViewById(R.id.slider1_value)).getText().toString());
    }

    @Test
    public void ros2ControlCentresAllServosInOneMessageAndOnLeaving() {
        JetArmROS2StarterControlActivity a = tile(JetArmStarterHomePageActivity.class, STARTER + "_ROS2", 1);
        // All six servos, 1 to 5 and 10, centred at 500 in one message over 1.
        String all = "{\"position_unit\":\"pulse\",\"position\":[{\"id\":1,\"position\":500},{\"id\":2,\"position\":500},"
                + "{\"id\":3,\"position\":500},{\"id\":4,\"position\":500},{\"id\":5,\"position\":500},"
                + "{\"id\":10,\"position\":500}],\"duration\":1}";
        sent("/servo_controller", all);
        press(a, R.id.right_1);
        // right_1 steps servo 10 from 500 to 495, and the message lists only that servo, without
        // position_unit.
        sent("/servo_controller", "{\"position\":[{\"id\":10,\"position\":495}],\"duration\":0.02}");
        ScreenHelper.robot.clear();
        // Closing the screen is expected to resend the centring message; the clear just before it
        // ensures the match comes from the close.
        ArmScreens.closeAll();
        sent("/servo_controller", all);
    }

    @Test
    public void mecanumChassisDrivesWithTheStickAndTurnsWithTheButtons() {
        JetArmROS2MecanumControlActivity a = tile(JetArmStarterHomePageActivity.class, STARTER + "_ROS2_MECANUM", 1);
        // On opening, a servo message carrying only duration 1 is expected.
        sent("/servo_controller", "{\"duration\":1}");
        // The stored speed 80 drives at 80 * 1.6 and turns at 80 mapped from 10..100 onto 10..30.
        touchAt(a.findViewById(R.id.hand_shakex), MotionEvent.ACTION_DOWN, 0, -0.5f);
        // A touch at (0, -0.5) drives straight ahead, direction 90, at velocity 128, which is 80 *
        // 1.6.
        sent("/chassis_controller/command", "{\"velocity\":128,\"direction\":90,\"angular_rate\":0}");
        ScreenHelper.touch(a.findViewById(R.id.ibtn_left1), MotionEvent.ACTION_DOWN, 1, 1);
        // Holding left keeps the drive and adds the turn rate: (80 - 10) / 90 * 20 + 10 is about
        // 25.6, which is sent as 26.
        sent("/chassis_controller/command", "{\"velocity\":128,\"direction\":90,\"angular_rate\":26}");
    }

    @Test
    public void trackChassisGoesForwardAndTurnsInPlace() {
        JetArmROS2TrackControlActivity a = tile(JetArmProHomePageActivity.class, PRO + "_ROS2_TRACK", 1);
        // The ROS2 stream URL carries no &type suffix.
        assertEquals(stream("/depth_cam/rgb/image_raw"), video(a));
        sent("/servo_controller", "{\"duration\":1}");
        View pad = a.findViewById(R.id.hand_shakex);
        touchAt(pad, MotionEvent.ACTION_DOWN, 0, -0.5f);
        sent("/chassis_controller/command", "{\"velocity\":128,\"direction\":90,\"angular_rate\":0}");
        // Moving to (0.5, 0) turns on the spot: velocity and direction become 0 and angular_rate
        // is -26, the same rate as the mecanum turn but negative.
        touchAt(pad, MotionEvent.ACTION_MOVE, 0.5f, 0);
        sent("/chassis_controller/command", "{\"velocity\":0,\"direction\":0,\"angular_rate\":-26}");
    }

    @Test
    public void objectSortingEnablesAndSendsTheTickedColoursAndTags() {
        JetArmStarterObjectSortingActivity a = tile(JetArmStarterHomePageActivity.class, STARTER + "_ROS2", 2);
        assertEquals(stream("/object_sortting/image_result"), video(a));
        // The sorting service's enter call is awaited before the switch is used.
        ScreenHelper.waitFor("/object_sortting/enter");
        // Only red and checkbox6 are ticked below; checkbox6 is the tick behind tag "3" in the
        // expected messages.
        int[] boxes = {R.id.red_checkbox, R.id.green_checkbox, R.id.blue_checkbox, R.id.checkbox4, R.id.checkbox5, R.id.checkbox6};
        for (int box : boxes) {
            ((CheckBox) a.findViewById(box)).setChecked(box == R.id.red_checkbox || box == R.id.checkbox6);
        }
        // Enabling sends enable_sortting and then one target message for each ticked colour or
        // tag.
        tapSwitch(a, R.id.switch_button);
        sent("/object_sortting/enable_sortting", "{\"data\":true}");
        sent("/object_sortting/set_color_target", "{\"data_str\":\"red\",\"data_bool\":true}");
        sent("/object_sortting/set_tag_target", "{\"data_str\":\"3\",\"data_bool\":true}");
        ((CheckBox) a.findViewById(R.id.green_checkbox)).setChecked(true);
        // Ticking green after sorting is enabled sends its colour target straight away.
        sent("/object_sortting/set_color_target", "{\"data_str\":\"green\",\"data_bool\":true}");
    }

    @Test
    public void gestureControlRunsTheHandGestureService() {
        JetArmStarterGestureActivity a = tile(JetArmStarterHomePageActivity.class, STARTER + "_ROS2", 3);
        assertEquals(stream("/hand_trajectory/image_result"), video(a));
        // The gesture service's enter call is awaited before the switch is tapped.
        ScreenHelper.waitFor("/hand_gesture/enter");
        tapSwitch(a, R.id.switch_button);
        sent("/hand_gesture/set_running", "{\"data\":true}");
    }

    @Test
    public void objectTrackingTunesTheThresholdsOnTheJetArmsCamera() {
        // Each case pairs a device id with the camera URL that the threshold screen must receive
        // from object tracking.
        String[][] cases = {{STARTER, "/usb_cam/image_raw&type=ros_compressed"},
                {PRO, "/rgbd_cam/color/image_raw&type=ros_compressed"}, {PRO + "_ROS2", "/depth_cam/rgb/image_raw"}};
        for (String[] c : cases) {
            // The home page is chosen by the id's prefix, so PRO + "_ROS2" opens the advanced
            // page.
            JetMaxProObjectTrackActivity a = tile(c[0].startsWith(STARTER) ? JetArmStarterHomePageActivity.class
                    : JetArmProHomePageActivity.class, c[0], 4);
            ScreenHelper.tap(a, R.id.goto_threshold_btn);
            assertEquals(c[0], c[1], ScreenHelper.next(a).getStringExtra("camerUrl"));
        }
    }

    @Test
    public void deepSortRunsAndSwitchesToTheDepthCamera() {
        // Tile 7 exists only on the advanced page.
        JetArmProDeepSortActivity a = tile(JetArmProHomePageActivity.class, PRO, 7);
        assertEquals(stream("/shape_recognition/image_result"), video(a));
        ScreenHelper.waitFor("/shape_recognition/enter");
        tapSwitch(a, R.id.switch_button);
        sent("/shape_recognition/set_running", "{\"data\":true}");
        // Ticking the second switch asks for the depth camera with data false.
        tapSwitch(a, R.id.switch_button2);
        sent("/shape_recognition/rgb_or_depth", "{\"data\":false}");
    }

    /** Back from a pause the screen beats again, and unticking the depth camera asks for colour. */
    @Test
    public void deepSortBeatsAndSwitchesBackToColourAfterAPause() {
        Activity home = ScreenHelper.start(JetArmProHomePageActivity.class, PRO);
        ArmScreens.tapTile(home, 7);
        // The screen is built through a controller so the test can pause and resume it.
        ActivityController<JetArmProDeepSortActivity> c = Robolectric.buildActivity(JetArmProDeepSortActivity.class,
                ScreenHelper.next(home)).setup();
        try {
            ScreenHelper.waitFor("/shape_recognition/enter");
            tapSwitch(c.get(), R.id.switch_button2);
            sent("/shape_recognition/rgb_or_depth", "{\"data\":false}");
            // Clearing the log makes the later waits match only messages sent after the resume.
            ScreenHelper.robot.clear();
            c.pause().resume();
            // After the resume, the screen is expected to call enter again.
            ScreenHelper.waitFor("/shape_recognition/enter");
            // The tick was kept through the pause, so this tap unticks it and asks for colour with
            // data true.
            tapSwitch(c.get(), R.id.switch_button2);
            sent("/shape_recognition/rgb_or_depth", "{\"data\":true}");
            // A heartbeat is expected once the screen is running again.
            ScreenHelper.waitFor("/shape_recognition/heartbeat");
        } finally {
            // Runs even if a check fails, so the activity is always taken down.
            c.pause().stop().destroy();
        }
    }
}
