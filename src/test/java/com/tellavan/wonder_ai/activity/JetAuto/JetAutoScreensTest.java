package com.tellavan.wonder_ai.activity.JetAuto;

import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.await;
import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.joint;
import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.loadedUrl;
import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.stream;
import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.twist;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tellavan.wonder_ai.ScreenHelper;
import com.tellavan.wonder_ai.activity.SetThresholdActivity;
import com.tellavan.wonderai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The JetAuto screens, each opened from JetAutoHomePageActivity the way the app opens it, driven by
 * touches and checked at the stand-in robot.
 */
@RunWith(RobolectricTestRunner.class)
public class JetAutoScreensTest {
    /**
     * Sent as deviceid; tapTile asserts that the screen it opens receives this exact string.
     */
    private static final String ID = "JETAUTO";
    private static final String CMD = "/jetauto_controller/cmd_vel";

    /**
     * Runs after each test so screens from one test stop and cannot send messages that a later
     * test's await would match.
     */
    @After
    public void closeScreens() {
        CarSteps.closeAll();
    }

    @Test
    public void homeOpensItsScreensAndTheThresholdScreen() {
        // The order must match the tile row, because tapTile clicks child i of R.id.id_hsll and
        // index i here names the screen that child opens.
        Class<?>[] screens = {JetAutoControlActivity.class, JetAutoRadarActivity.class, JetAutoPatrolActivity.class,
                JetAutoObjectTrackingActivity.class, JetAutoDriveActivity.class, JetAutoArActivity.class};
        for (int i = 0; i < screens.length; i++) {
            assertEquals(screens[i].getName(), CarSteps.tapTile(JetAutoHomePageActivity.class, ID, i).getComponent().getClassName());
        }
        // Started apart from the loop because tapTile does not return its home page, and
        // ScreenHelper.next needs the page that fired the intent.
        Activity home = ScreenHelper.start(JetAutoHomePageActivity.class, ID);
        ScreenHelper.tap(home, R.id.set_button);
        assertEquals(SetThresholdActivity.class.getName(), ScreenHelper.next(home).getComponent().getClassName());
    }

    @Test
    public void controlDrivesByStickButtonAndTiltAndMovesTheArm() {
        JetAutoControlActivity screen = CarSteps.open(JetAutoHomePageActivity.class, ID, 0, JetAutoControlActivity.class);
        // stream() appends the topic after "?topic=", so "&type=ros_compressed" reaches the URL as
        // a second query parameter.
        assertEquals(stream("/astra_cam/rgb/image_raw&type=ros_compressed"), loadedUrl(screen));
        // The arm's start pose is sent on open, before any touch, with a duration of 1000 for this
        // id.
        await("/joint1_controller/command_duration", joint(0.0, 1000));
        await(CMD, twist(0, 0, 0));

        CarSteps.chassis(screen, CMD);
        CarSteps.press(screen.findViewById(R.id.right_1));
        // One tap is a 5 deg step: 5 deg is about 0.087 rad, which the robot receives as 0.09 with
        // duration 100.
        await("/r_joint_controller/command_duration", joint(0.09, 100));
        CarSteps.press(screen.findViewById(R.id.camera_left_btn));
        // The camera pan steps the same 0.09 rad the other way, with duration 20 instead of 100.
        await("/joint1_controller/command_duration", joint(-0.09, 20));
    }

    @Test
    public void radarSendsModesAndParameters() {
        JetAutoRadarActivity screen = CarSteps.open(JetAutoHomePageActivity.class, ID, 1, JetAutoRadarActivity.class);
        assertEquals(stream("/astra_cam/rgb/image_raw&type=ros_compressed"), loadedUrl(screen));
        // The plain id uses the set_parameters service; the ROS2 Pro radar test passes set_param.
        CarSteps.radar(screen, "/lidar_app/set_parameters");
    }

    @Test
    public void patrolRunsTheChosenShapeOnlyWhileSwitchedOn() {
        JetAutoPatrolActivity screen = CarSteps.open(JetAutoHomePageActivity.class, "JETAUTO_ROS2", 2, JetAutoPatrolActivity.class);
        assertEquals(stream("/depth_cam/rgb/image_raw&type=ros_compressed"), loadedUrl(screen));
        CarSteps.patrol(screen);
    }

    @Test
    public void objectTrackingPicksTheColourUnderTheFinger() {
        JetAutoObjectTrackingActivity screen = CarSteps.open(JetAutoHomePageActivity.class, ID, 3, JetAutoObjectTrackingActivity.class);
        assertEquals(stream("/object_tracking/image_result"), loadedUrl(screen));
        // colourPick prefixes every service with the node, so this checks /object_tracking/enter,
        // /set_running and so on.
        CarSteps.colourPick(screen, "/object_tracking");
    }

    @Test
    public void lineFollowingPicksTheColourUnderTheFinger() {
        JetAutoDriveActivity screen = CarSteps.open(JetAutoHomePageActivity.class, ID, 4, JetAutoDriveActivity.class);
        assertEquals(stream("/line_following/image_result"), loadedUrl(screen));
        CarSteps.colourPick(screen, "/line_following");
    }

    @Test
    public void arShowsAndStopsModels() {
        JetAutoArActivity screen = CarSteps.open(JetAutoHomePageActivity.class, ID, 5, JetAutoArActivity.class);
        assertEquals(stream("/ar_app/image_result"), loadedUrl(screen));
        CarSteps.ar(screen);
    }

    @Test
    public void arTakesTapsAgainOnceTheRobotRefusesAModel() throws Exception {
        CarSteps.arRefused(CarSteps.open(JetAutoHomePageActivity.class, ID, 5, JetAutoArActivity.class));
    }

    /**
     * Speed slider value v becomes (0.4444 v + 0.55) / 100 m/s, rounded twice (10 -> 0.05, 80 ->
     * 0.36 forward); the stick angle splits it into x and y (45 deg -> 0.26, -0.26) and snaps
     * within 15 deg of an axis (80 -> straight ahead); the rotate buttons turn at 6x the speed,
     * right as fast as left (-2.17 against 2.17).
     */
    @Test
    public void speedAndAngleConversions() {
        JetAutoControlActivity screen = CarSteps.open(JetAutoHomePageActivity.class, ID, 0, JetAutoControlActivity.class);
        await(CMD, twist(0, 0, 0));
        View stick = screen.findViewById(R.id.hand_shakex);
        CarSteps.stick(stick, 45);
        // At 45 deg the knob is up and to the right; y comes out negative, so rightward is
        // negative y on this topic.
        await(CMD, twist(0.26, -0.26, 0));
        CarSteps.stick(stick, 80);
        // 80 deg is within 15 deg of 90, so it snaps to straight ahead: y drops to 0 and x takes
        // the full (0.4444 × 80 + 0.55) / 100 ≈ 0.361, sent as 0.36.
        await(CMD, twist(0.36, 0, 0));
        // stick() sends only ACTION_DOWN, so the knob is still held and the turn adds z while x
        // stays at 0.36.
        CarSteps.press(screen.findViewById(R.id.ibtn_right1));
        await(CMD, twist(0.36, 0, -2.17));
        CarSteps.slide(screen.findViewById(R.id.seekbar), 0f);
        // The bar's low end reads 10, not 0.
        assertEquals("10", ((TextView) screen.findViewById(R.id.tv_size1)).getText().toString());
        CarSteps.stick(stick, 270);
        // 270 deg is straight down, and at speed 10 the formula gives (4.444 + 0.55) / 100 ≈
        // 0.0499, sent as -0.05 backwards.
        await(CMD, twist(-0.05, 0, 0));
    }

    /** Tilt mode turned off and on again with the phone still tilted drives the car again. */
    @Test
    public void tiltDrivesAgainAfterTheSwitchIsTurnedOffAndOn() {
        JetAutoControlActivity screen = CarSteps.open(JetAutoHomePageActivity.class, ID, 0, JetAutoControlActivity.class);
        await(CMD, twist(0, 0, 0));
        View tiltSwitch = screen.findViewById(R.id.switch_button);
        CarSteps.flip(tiltSwitch);
        CarSteps.tilt(25, 0);
        await(CMD, twist(0, 0.36, 0));
        CarSteps.flip(tiltSwitch);
        // Clearing here means the next await can only match a twist sent after tilt mode is
        // switched back on.
        ScreenHelper.robot.clear();
        CarSteps.flip(tiltSwitch);
        // The same tilt as before is sent again, because the phone is meant to still be tilted.
        CarSteps.tilt(25, 0);
        await(CMD, twist(0, 0.36, 0));
    }

    /** Confirming the colour picker where it starts, without dragging it, sends the video's centre. */
    @Test
    public void objectTrackingSendsTheStartPointWhenThePickerIsNotDragged() {
        JetAutoObjectTrackingActivity screen = CarSteps.open(JetAutoHomePageActivity.class, ID, 3, JetAutoObjectTrackingActivity.class);
        await("/object_tracking/enter");
        // The size a phone shows the 640x480 stream at, given before the tap (see CarSteps.colourPick).
        View video = screen.findViewById(R.id.video);
        video.setTop(0);
        video.setBottom(480);
        video.setLeft(0);
        video.setRight(640);
        // Two taps with no touch between them open the picker and confirm it where it starts.
        ScreenHelper.tap(screen, R.id.choose_color_btn);
        ScreenHelper.tap(screen, R.id.choose_color_btn);
        JsonObject point = await("/object_tracking/set_target_color").getAsJsonObject().getAsJsonObject("data");
        // The centre of the 640 x 480 view is 320 / 640 = 0.5, and the delta of 0 demands that
        // exact value.
        assertEquals(0.5, point.get("x").getAsDouble(), 0);
        assertEquals(0.5, point.get("y").getAsDouble(), 0);
    }

    /**
     * A "1.0" robot takes joint durations in seconds; each tap steps 5 deg and the claw stops at
     * -20 deg: the tap past the limit sends nothing.
     */
    @Test
    public void armStepsStopAtTheLimitAndDurationsFollowTheDeviceId() {
        // The "1.0" id turns the start pose duration of 1000 into 1.0, a factor of 1000 that shows
        // again in the 0.1 below.
        JetAutoControlActivity screen = CarSteps.open(JetAutoHomePageActivity.class, "JETAUTO_1.0", 0, JetAutoControlActivity.class);
        await("/joint1_controller/command_duration", joint(0.0, 1.0));
        View minus = screen.findViewById(R.id.left_1);
        // Steps of 5 deg reach -5, -10, -15 and -20; the fifth tap would go past -20.
        for (int i = 0; i < 5; i++) {
            CarSteps.press(minus);
        }
        // -20 deg is about -0.349 rad, sent as -0.35.
        await("/r_joint_controller/command_duration", joint(-0.35, 0.1));
        CarSteps.press(screen.findViewById(R.id.right_2));
        await("/joint4_controller/command_duration", joint(0.09, 0.1));
        // Four r_joint messages, one for each tap that moved the claw; the tap at the limit adds
        // none.
        assertEquals(4, ScreenHelper.robot.messages().stream().filter(m -> m.name.equals("/r_joint_controller/command_duration")).count());
        assertEquals("-20", ((TextView) screen.findViewById(R.id.slider1_value)).getText().toString());
    }
}
