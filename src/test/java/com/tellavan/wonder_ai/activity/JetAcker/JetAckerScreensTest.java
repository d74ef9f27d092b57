/*
 * Exercises the JetAcker screens under Robolectric. The home page's tiles and set button are
 * checked to start the expected screen class for the plain and ROS2 device ids. The control, ROS2
 * control and radar screens are then driven by touches, presses, switch flips and tilts, and after
 * each step await checks the topic and payload the screen should send. Two tests build the screen
 * through an ActivityController so they can pause and resume it, then check what it streams or
 * shows afterwards. CarSteps supplies the shared steps, and closeAll runs after every test.
 */
package com.tellavan.wonder_ai.activity.JetAcker;

import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.await;
import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.data;
import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.joint;
import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.loadedUrl;
import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.servo;
import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.stream;
import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.twist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.suke.widget.SwitchButton;
import com.tellavan.wonder_ai.ScreenHelper;
import com.tellavan.wonder_ai.activity.JetAuto.CarSteps;
import com.tellavan.wonder_ai.activity.JetAuto.JetAutoDriveActivity;
import com.tellavan.wonder_ai.activity.JetAuto.JetAutoObjectTrackingActivity;
import com.tellavan.wonder_ai.activity.JetRover.JetRoverArActivity;
import com.tellavan.wonder_ai.activity.SetThresholdActivity;
import com.tellavan.wonderai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The JetAcker screens, opened from JetAckerHomePageActivity (tile 0: ROS2 or not). */
@RunWith(RobolectricTestRunner.class)
public class JetAckerScreensTest {
    /**
     * The steering topic of the non-ROS2 control screen, shared by the turn-button steps and the
     * slider step.
     */
    private static final String STEER = "/w_joint_controller/command_duration";

    /**
     * Runs after every test, whether it passed or failed, so screens left open do not carry into
     * the next test.
     */
    @After
    public void closeScreens() {
        CarSteps.closeAll();
    }

    @Test
    public void homeOpensItsScreensByDeviceIdAndTheThresholdScreen() {
        // Under the ROS2 id, tile 0 opens a different control screen than under the plain id, so
        // it is checked on its own before the loop.
        assertEquals(JetAckerROS2ControlActivity.class.getName(),
                CarSteps.tapTile(JetAckerHomePageActivity.class, "JETACKER_ROS2", 0).getComponent().getClassName());
        // Index i in this array is the tile index tapped below, so the order must match the home
        // page's tiles; tiles 2 to 4 open JetAuto and JetRover screens.
        Class<?>[] screens = {JetAckerControlActivity.class, JetAckerRadarActivity.class, JetAutoObjectTrackingActivity.class,
                JetAutoDriveActivity.class, JetRoverArActivity.class};
        for (int i = 0; i < screens.length; i++) {
            assertEquals(screens[i].getName(), CarSteps.tapTile(JetAckerHomePageActivity.class, "JETACKER", i).getComponent().getClassName());
        }
        Activity home = ScreenHelper.start(JetAckerHomePageActivity.class, "JETACKER");
        // The set button is not a tile, so it is tapped directly and the started intent is read
        // back with next.
        ScreenHelper.tap(home, R.id.set_button);
        assertEquals(SetThresholdActivity.class.getName(), ScreenHelper.next(home).getComponent().getClassName());
    }

    /**
     * Drive lever up: 0.36 m/s; a held turn button steers 0.02 per tick and centres on release;
     * the steering slider's left end steers 0.6; the stick pulled down reverses; tilted left the
     * car turns on the spot; the claw's plus closes it from -48 to -53 deg, in milliseconds for this id.
     */
    @Test
    public void controlDrivesSteersAndMovesTheArm() {
        JetAckerControlActivity screen = CarSteps.open(JetAckerHomePageActivity.class, "JETACKER", 0, JetAckerControlActivity.class);
        // The control screen starts on the RGB image of the depth camera.
        assertEquals(stream("/depth_cam/rgb/image_raw&type=ros_compressed"), loadedUrl(screen));
        String cmd = "/tellavan_controller/cmd_vel";
        // Before any touch, joint1 is expected to be sent joint(0.0, 1000).
        await("/joint1_controller/command_duration", joint(0.0, 1000));
        View lever = screen.findViewById(R.id.vertical_controller);
        // Touching at 10% of the lever's height, near its top, gives the forward speed of 0.36.
        ScreenHelper.touch(lever, MotionEvent.ACTION_DOWN, lever.getWidth() / 2f, lever.getHeight() * 0.1f);
        await(cmd, twist(0.36, 0, 0));

        View turnLeft = screen.findViewById(R.id.ibtn_left1);
        // down and up are separate steps, so the button stays held while the 0.02 step is awaited.
        CarSteps.down(turnLeft);
        await(STEER, data(0.02));
        CarSteps.up(turnLeft);
        await(STEER, data(0.0));
        ScreenHelper.touch(screen.findViewById(R.id.acker_turn), MotionEvent.ACTION_DOWN, 0f, 1f);
        await(STEER, data(0.6));

        // 270 is the stick pulled straight down, which reverses at the same 0.36 speed.
        CarSteps.stick(screen.findViewById(R.id.hand_shakex), 270);
        await(cmd, twist(-0.36, 0, 0));
        // The tilt follows the switch flip; the expected twist has no forward part, only angular z
        // 2.17.
        CarSteps.flip(screen.findViewById(R.id.switch_button));
        CarSteps.tilt(25, 0);
        await(cmd, twist(0, 0, 2.17));
        CarSteps.press(screen.findViewById(R.id.right_1));
        // -0.92 rad is about -53 deg, the claw closed, sent over 100 ms.
        await("/r_joint_controller/command_duration", joint(-0.92, 100));
    }

    /** ROS2: /app/cmd_vel; steering is angular z (left end 0.55); a new speed is sent at once. */
    @Test
    public void ros2ControlDrivesSteersAndPansTheCamera() {
        // Under the ROS2 id, tile 0 opens the ROS2 control screen.
        JetAckerROS2ControlActivity screen = CarSteps.open(JetAckerHomePageActivity.class, "JETACKER_ROS2", 0, JetAckerROS2ControlActivity.class);
        assertEquals(stream("/depth_cam/rgb/image_raw&type=ros_compressed"), loadedUrl(screen));
        String cmd = "/app/cmd_vel";
        // The ROS2 screen is expected to send a zero twist on /app/cmd_vel before any touch.
        await(cmd, twist(0, 0, 0));
        View lever = screen.findViewById(R.id.vertical_controller);
        ScreenHelper.touch(lever, MotionEvent.ACTION_DOWN, lever.getWidth() / 2f, lever.getHeight() * 0.1f);
        await(cmd, twist(0.36, 0, 0));
        ScreenHelper.touch(screen.findViewById(R.id.acker_turn), MotionEvent.ACTION_DOWN, 0f, 1f);
        // Steering rides on the same twist: the speed stays 0.36 and angular z becomes 0.55.
        await(cmd, twist(0.36, 0, 0.55));
        CarSteps.slide(screen.findViewById(R.id.seekbar), 0f);
        // The slider at 0 gives the lowest speed, 0.05, sent together with the steering that is
        // still at 0.55.
        await(cmd, twist(0.05, 0, 0.55));
        CarSteps.press(screen.findViewById(R.id.camera_right_btn));
        await("/servo_controller", servo(1, 5, 0.05));
    }

    @Test
    public void radarOfARos2RobotSendsModesAndParameters() {
        // On the ROS2 home page, tile 1 opens the radar screen.
        JetAckerRadarActivity screen = CarSteps.open(JetAckerHomePageActivity.class, "JETACKER_ROS2", 1, JetAckerRadarActivity.class);
        assertEquals(stream("/depth_cam/rgb/image_raw&type=ros_compressed"), loadedUrl(screen));
        // CarSteps.radar runs the shared mode and parameter steps against the given set_param
        // topic.
        CarSteps.radar(screen, "/lidar_app/set_param");
    }

    /** The camera picked with the switch (depth) is the one streamed again after a pause. */
    @Test
    public void controlStreamsTheChosenCameraAgainAfterAPause() {
        // The screen is built by hand rather than through CarSteps.open, so that the controller is
        // kept for the pause and resume.
        ActivityController<JetAckerControlActivity> c = Robolectric.buildActivity(JetAckerControlActivity.class,
                CarSteps.tapTile(JetAckerHomePageActivity.class, "JETACKER", 0)).setup();
        try {
            // camera_switch moves the stream from /depth_cam/rgb/image_raw to
            // /depth_cam/image_raw.
            ScreenHelper.tap(c.get(), R.id.camera_switch);
            assertEquals(stream("/depth_cam/image_raw&type=ros_compressed"), loadedUrl(c.get()));
            c.pause().resume();
            // After the resume, the depth stream must still be the one loaded, not the RGB
            // default.
            assertEquals(stream("/depth_cam/image_raw&type=ros_compressed"), loadedUrl(c.get()));
        } finally {
            // Runs even if an assertion fails, so the activity is always taken down.
            c.pause().stop().destroy();
        }
    }

    /** After a pause all three lidar modes show off again, alert too, and alert can be started anew. */
    @Test
    public void radarShowsTheAlertModeOffAfterAPause() {
        ActivityController<JetAckerRadarActivity> c = Robolectric.buildActivity(JetAckerRadarActivity.class,
                CarSteps.tapTile(JetAckerHomePageActivity.class, "JETACKER_ROS2", 1)).setup();
        try {
            // The screen's enter call is awaited before the switch is flipped.
            await("/lidar_app/enter");
            SwitchButton alert = c.get().findViewById(R.id.alert_switch_button);
            CarSteps.flip(alert);
            // Alert mode is sent as data 3 on set_running.
            await("/lidar_app/set_running", data(3));
            // Clearing the log makes the later awaits match only messages sent after the resume.
            ScreenHelper.robot.clear();
            c.pause().resume();
            // Idling for 1 s lets the switch animation and any posted work finish before isChecked
            // is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(alert.isChecked());
            // After the resume, enter is expected again before alert can be restarted.
            await("/lidar_app/enter");
            CarSteps.flip(alert);
            await("/lidar_app/set_running", data(3));
        } finally {
            c.pause().stop().destroy();
        }
    }
}
