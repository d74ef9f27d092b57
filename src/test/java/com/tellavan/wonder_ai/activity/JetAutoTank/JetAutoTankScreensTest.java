/*
 * Drives the JetAutoTank screens in Robolectric through the CarSteps helpers. Tiles on the tank
 * home page are tapped, and the class each launched intent names is checked. The control and radar
 * screens are then opened and operated, with await confirming that each expected command reached
 * the robot's topic. Every test opens its own screens, and the @After hook closes them all so none
 * carry over into the next test.
 */
package com.tellavan.wonder_ai.activity.JetAutoTank;

import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.await;
import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.joint;
import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.loadedUrl;
import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.stream;
import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.twist;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.tellavan.wonder_ai.ScreenHelper;
import com.tellavan.wonder_ai.activity.JetAuto.CarSteps;
import com.tellavan.wonder_ai.activity.JetAuto.JetAutoArActivity;
import com.tellavan.wonder_ai.activity.JetAuto.JetAutoDriveActivity;
import com.tellavan.wonder_ai.activity.JetAuto.JetAutoObjectTrackingActivity;
import com.tellavan.wonder_ai.activity.SetThresholdActivity;
import com.tellavan.wonderai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JetAutoTank screens, opened from JetAutoTankHomePageActivity. */
@RunWith(RobolectricTestRunner.class)
public class JetAutoTankScreensTest {
    /**
     * Velocity topic for the control screen. In the twist values checked here, the first argument
     * carries the drive speed and the third carries the spin, as the control test's javadoc pairs
     * them.
     */
    private static final String CMD = "/tellavan_controller/cmd_vel";

    @After
    public void closeScreens() {
        // Runs after every test, even one that failed, so screens opened by one test cannot keep
        // sending while the next test runs.
        CarSteps.closeAll();
    }

    @Test
    public void homeOpensItsScreensAndTheJetAutoOnesAndTheThresholdScreen() {
        // Array order is tile order: index i is passed as the tile position, so tiles 2 to 4 open
        // the shared JetAuto screens.
        Class<?>[] screens = {JetAutoTankControlActivity.class, JetAutoTankRadarActivity.class,
                JetAutoObjectTrackingActivity.class, JetAutoDriveActivity.class, JetAutoArActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // tapTile starts the home page with the plain "JETTANK" id, taps tile i and returns
            // the intent it fired.
            assertEquals(screens[i].getName(), CarSteps.tapTile(JetAutoTankHomePageActivity.class, "JETTANK", i).getComponent().getClassName());
        }
        // The threshold screen is reached through set_button rather than a tile, so the home page
        // is started separately here.
        Activity home = ScreenHelper.start(JetAutoTankHomePageActivity.class, "JETTANK");
        ScreenHelper.tap(home, R.id.set_button);
        assertEquals(SetThresholdActivity.class.getName(), ScreenHelper.next(home).getComponent().getClassName());
    }

    /**
     * The tank's stick has four ways: up drives, right spins at -2.17 rad/s; the turn button spins
     * at 2.17; tilted back 10 deg past 30 it reverses; a "1.0" robot takes the camera joint's
     * duration in seconds.
     */
    @Test
    public void controlDrivesByStickButtonAndTiltAndPansTheCamera() {
        // The "JETTANK_1.0" id gives the version suffix that the camera-duration rule in the
        // javadoc depends on; tile 0 is the control screen.
        JetAutoTankControlActivity screen = CarSteps.open(JetAutoTankHomePageActivity.class, "JETTANK_1.0", 0, JetAutoTankControlActivity.class);
        assertEquals(stream("/depth_cam/rgb/image_raw&type=ros_compressed"), loadedUrl(screen));
        // With no input yet, the screen must already have sent an all-zero twist.
        await(CMD, twist(0, 0, 0));
        View stick = screen.findViewById(R.id.hand_shakex);
        // A stick angle of 90 is "up" and drives forward at 0.36; an angle of 0 is "right" and
        // spins at -2.17.
        CarSteps.stick(stick, 90);
        await(CMD, twist(0.36, 0, 0));
        CarSteps.stick(stick, 0);
        await(CMD, twist(0, 0, -2.17));
        CarSteps.down(screen.findViewById(R.id.ibtn_left1));
        await(CMD, twist(0, 0, 2.17));
        // The turn button is released before the tilt, so only the tilt's command is expected
        // next.
        CarSteps.up(screen.findViewById(R.id.ibtn_left1));
        // The switch moves control to tilt; a tilt of 40 lies 10 past the 30 threshold, so the
        // tank reverses at -0.36.
        CarSteps.flip(screen.findViewById(R.id.switch_button));
        CarSteps.tilt(0, 40);
        await(CMD, twist(-0.36, 0, 0));
        // The camera pan goes to the duration topic with the joint values checked below.
        CarSteps.press(screen.findViewById(R.id.camera_right_btn));
        await("/joint1_controller/command_duration", joint(0.09, 0.02));
    }

    @Test
    public void radarSendsModesAndParameters() {
        JetAutoTankRadarActivity screen = CarSteps.open(JetAutoTankHomePageActivity.class, "JETTANK", 1, JetAutoTankRadarActivity.class);
        assertEquals(stream("/astra_cam/rgb/image_raw&type=ros_compressed"), loadedUrl(screen));
        // The radar helper drives the screen's modes and checks the parameters it sends to this
        // topic.
        CarSteps.radar(screen, "/lidar_app/set_parameters");
    }
}
