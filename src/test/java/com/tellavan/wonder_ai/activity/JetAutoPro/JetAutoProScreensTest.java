package com.tellavan.wonder_ai.activity.JetAutoPro;

import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.await;
import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.joint;
import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.loadedUrl;
import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.servo;
import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.stream;
import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.twist;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.tellavan.wonder_ai.ScreenHelper;
import com.tellavan.wonder_ai.activity.JetAuto.CarSteps;
import com.tellavan.wonder_ai.activity.JetAuto.JetAutoControlActivity;
import com.tellavan.wonder_ai.activity.SetThresholdActivity;
import com.tellavan.wonderai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The JetAutoPro screens, opened from JetAutoProHomePageActivity (tile 0 by device id: ROS2 ->
 * JetAutoControlActivity, "1.0" -> 6 servos, else Control2); ControlActivity and PatrolActivity,
 * which nothing opens, started directly.
 */
@RunWith(RobolectricTestRunner.class)
public class JetAutoProScreensTest {
    private static final String ID = "JETAUTOPRO";
    private static final String CMD = "/jetauto_controller/cmd_vel";

    @After
    public void closeScreens() {
        // Closes only the screens that CarSteps started; the pause test destroys its own
        // controller.
        CarSteps.closeAll();
    }

    @Test
    public void homeOpensItsScreensByDeviceIdAndTheThresholdScreen() {
        // This id contains both "ROS2" and "1.0", yet it opens JetAutoControlActivity, so ROS2
        // takes precedence over 1.0.
        assertEquals(JetAutoControlActivity.class.getName(),
                CarSteps.tapTile(JetAutoProHomePageActivity.class, "JETAUTOPRO_ROS2_1.0", 0).getComponent().getClassName());
        assertEquals(JetAutoPro6ServosControlActivity.class.getName(),
                CarSteps.tapTile(JetAutoProHomePageActivity.class, "JETAUTOPRO_1.0", 0).getComponent().getClassName());
        // With the plain id, tile 0 is Control2, and tiles 1 to 4 follow this array's order.
        Class<?>[] screens = {JetAutoProControlActivity2.class, JetAutoProRadarActivity.class,
                JetAutoProObjectTrackingActivity.class, JetAutoProDriveActivity.class, JetAutoProArActivity.class};
        for (int i = 0; i < screens.length; i++) {
            assertEquals(screens[i].getName(), CarSteps.tapTile(JetAutoProHomePageActivity.class, ID, i).getComponent().getClassName());
        }
        Activity home = ScreenHelper.start(JetAutoProHomePageActivity.class, ID);
        ScreenHelper.tap(home, R.id.set_button);
        assertEquals(SetThresholdActivity.class.getName(), ScreenHelper.next(home).getComponent().getClassName());
    }

    /** A ROS2 robot: chassis on /controller/cmd_vel, arm servos by id in degrees, seconds. */
    @Test
    public void ros2ControlUsesTheRos2TopicsAndCamera() {
        JetAutoControlActivity screen = CarSteps.open(JetAutoProHomePageActivity.class, "JETAUTOPRO_ROS2", 0, JetAutoControlActivity.class);
        assertEquals(stream("/depth_cam/rgb/image_raw&type=ros_compressed"), loadedUrl(screen));
        // On open, servo 1 goes to 0 deg over 1.0 s.
        await("/servo_controller", servo(1, 0, 1.0));
        // The shared chassis flow runs unchanged; only the topic differs.
        CarSteps.chassis(screen, "/controller/cmd_vel");
        CarSteps.press(screen.findViewById(R.id.right_2));
        // The same 5 deg step as the JetAuto arm, sent in degrees as 5 rather than 0.09 rad.
        await("/servo_controller", servo(4, 5, 0.1));
    }

    @Test
    public void sixServosControlDrivesAndMovesSixJoints() {
        JetAutoPro6ServosControlActivity screen = CarSteps.open(JetAutoProHomePageActivity.class, "JETAUTOPRO_1.0", 0, JetAutoPro6ServosControlActivity.class);
        assertEquals(stream("/astra_cam/rgb/image_raw&type=ros_compressed"), loadedUrl(screen));
        // The "1.0" id gives durations in seconds: 1.5 here and 0.1 per tap below.
        await("/r_joint_controller/command_duration", joint(0.84, 1.5));
        CarSteps.chassis(screen, CMD);
        CarSteps.press(screen.findViewById(R.id.right_6));
        await("/joint5_controller/command_duration", joint(-0.09, 0.1));
    }

    @Test
    public void control2DrivesAndMovesTheArm() {
        JetAutoProControlActivity2 screen = CarSteps.open(JetAutoProHomePageActivity.class, ID, 0, JetAutoProControlActivity2.class);
        assertEquals(stream("/astra_cam/rgb/image_raw&type=ros_compressed"), loadedUrl(screen));
        // The plain id gives the start pose a duration of 1500, against 1.5 for the 1.0 id.
        await("/joint3_controller/command_duration", joint(1.92, 1500));
        CarSteps.chassis(screen, CMD);
        CarSteps.press(screen.findViewById(R.id.left_4));
        await("/joint2_controller/command_duration", joint(-0.79, 100));
    }

    @Test
    public void controlStartedDirectlyDrivesAndMovesTheArm() {
        // startDirectly clears the robot's messages first, so the awaits below only match what
        // this screen sends.
        JetAutoProControlActivity screen = CarSteps.startDirectly(JetAutoProControlActivity.class, ID);
        assertEquals(stream("/astra_cam/rgb/image_raw&type=ros_compressed"), loadedUrl(screen));
        await("/joint2_controller/command_duration", joint(-0.7, 1000));
        await(CMD, twist(0, 0, 0));
        CarSteps.chassis(screen, CMD);
        CarSteps.press(screen.findViewById(R.id.right_5));
        await("/joint1_controller/command_duration", joint(0.09, 100));
    }

    @Test
    public void radarOfARos2RobotSendsModesAndParameters() {
        JetAutoProRadarActivity screen = CarSteps.open(JetAutoProHomePageActivity.class, "JETAUTOPRO_ROS2", 1, JetAutoProRadarActivity.class);
        assertEquals(stream("/depth_cam/rgb/image_raw&type=ros_compressed"), loadedUrl(screen));
        // The ROS2 radar sends its stored parameters to set_param, not set_parameters.
        CarSteps.radar(screen, "/lidar_app/set_param");
    }

    @Test
    public void objectTrackingPicksTheColourUnderTheFinger() {
        // The tile index is 2 here, against 3 on JetAuto, because the Pro home page has no patrol
        // tile.
        JetAutoProObjectTrackingActivity screen = CarSteps.open(JetAutoProHomePageActivity.class, ID, 2, JetAutoProObjectTrackingActivity.class);
        assertEquals(stream("/object_tracking/image_result"), loadedUrl(screen));
        CarSteps.colourPick(screen, "/object_tracking");
    }

    @Test
    public void lineFollowingPicksTheColourUnderTheFinger() {
        JetAutoProDriveActivity screen = CarSteps.open(JetAutoProHomePageActivity.class, ID, 3, JetAutoProDriveActivity.class);
        assertEquals(stream("/line_following/image_result"), loadedUrl(screen));
        CarSteps.colourPick(screen, "/line_following");
    }

    @Test
    public void arShowsAndStopsModels() {
        JetAutoProArActivity screen = CarSteps.open(JetAutoProHomePageActivity.class, ID, 4, JetAutoProArActivity.class);
        assertEquals(stream("/ar_app/image_result"), loadedUrl(screen));
        CarSteps.ar(screen);
    }

    /** Until the reply to set_model the buttons stay locked; a refusal frees them. */
    @Test
    public void arIgnoresTapsUntilTheRobotAnswersTheModel() throws Exception {
        CarSteps.arRefused(CarSteps.open(JetAutoProHomePageActivity.class, ID, 4, JetAutoProArActivity.class));
    }

    /** A model left unanswered when the screen pauses does not lock the buttons after it resumes. */
    @Test
    public void arTakesTapsAgainAfterAPauseWithAnUnansweredModel() {
        // Built directly instead of through CarSteps.open so the test holds the controller for
        // pause and resume; that also keeps it out of closeAll, so the outer finally destroys it.
        ActivityController<JetAutoProArActivity> ar = Robolectric.buildActivity(JetAutoProArActivity.class,
                CarSteps.tapTile(JetAutoProHomePageActivity.class, ID, 4)).setup();
        try {
            await("/ar_app/enter");
            // The refusal is turned on only around the first tap and reset in the finally, so the
            // robot stops refusing even if the await fails.
            ScreenHelper.robot.setFailing("set_model");
            try {
                ScreenHelper.tap(ar.get(), R.id.action0);
                await("/ar_app/set_model", CarSteps.data("bicycle"));
            } finally {
                ScreenHelper.robot.setFailing();
            }
            // Clearing here makes the next await need a fresh enter sent after the resume.
            ScreenHelper.robot.clear();
            ar.pause().resume();
            await("/ar_app/enter");
            // The chair request reaching the robot shows the pending bicycle request no longer
            // locks the buttons.
            ScreenHelper.tap(ar.get(), R.id.action1);
            await("/ar_app/set_model", CarSteps.data("chair"));
        } finally {
            ar.pause().stop().destroy();
        }
    }

    @Test
    public void patrolStartedDirectlyRunsTheChosenShape() {
        // The patrol screen starts with the plain id, so it shows the astra_cam stream, unlike the
        // depth_cam stream JetAuto's ROS2 patrol shows.
        JetAutoProPatrolActivity screen = CarSteps.startDirectly(JetAutoProPatrolActivity.class, ID);
        assertEquals(stream("/astra_cam/rgb/image_raw&type=ros_compressed"), loadedUrl(screen));
        CarSteps.patrol(screen);
    }
}
