/*
 * Checks the JetRover product picker, the three home pages and the screens their tiles open, each
 * started from the intent its home page fired and driven against ScreenHelper.robot. open starts a
 * screen and records its ActivityController in screens so @After can tear it down. tile finds a
 * tile inside the id_hsll row; sent, num and servo wait for and read JSON messages; stick, press
 * and flip simulate touches. The tests assert the video URL loaded and the numbers each gesture
 * sends. Ids ending in _ROS2 use controller/cmd_vel and servo_controller, while the others use
 * tellavan_controller/cmd_vel and the joint controller topics.
 */
package com.tellavan.wonder_ai.activity.JetRover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.google.gson.JsonObject;
import com.suke.widget.SwitchButton;
import com.tellavan.wonder_ai.ScreenHelper;
import com.tellavan.wonder_ai.activity.JetAuto.CarSteps;
import com.tellavan.wonder_ai.activity.JetAuto.JetAutoDriveActivity;
import com.tellavan.wonder_ai.activity.JetAuto.JetAutoObjectTrackingActivity;
import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonderai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The JetRover screens, each started the way the program starts it: the home page for the device
 * id (as SearchDeviceActivity opens it), its tile tapped, the screen started from that intent,
 * against the stand-in robot on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class JetRoverScreensTest {
    /**
     * Prefix of every video URL the screens load: port 8080 on ScreenHelper.IP, with the topic and
     * then size or type options added.
     */
    private static final String STREAM = "http://" + ScreenHelper.IP + ":8080/stream?topic=";

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        // The picker writes deviceName as a static, so it is cleared here together with the
        // robot's failing list and the open screens.
        MainActivity.deviceName = null;
        ScreenHelper.robot.setFailing();
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        CarSteps.closeAll();
    }

    @Test
    public void productPickerOpensTheSearchForTheTappedModel() {
        Activity picker = ScreenHelper.start(JetRoverProductHomePageActivity.class, null);
        String[] models = {"JETROVER_MECANUM", "JETROVER_TANK", "JETROVER_ACKER"};
        for (int i = 0; i < models.length; i++) {
            // Cleared before each tap so the assertion proves this tap set the name, not an
            // earlier one.
            MainActivity.deviceName = null;
            tile(picker, i).performClick();
            assertEquals(SearchDeviceActivity.class.getName(), ScreenHelper.next(picker).getComponent().getClassName());
            assertEquals(models[i], MainActivity.deviceName);
        }
    }

    @Test
    public void homePagesOpenTheSharedTilesWithTheDeviceExtras() {
        // Each row pairs a home page with the radar screen its tile 1 opens; the Acker home has
        // its own radar.
        Class<?>[][] tiles = {
                {JetRoverHomePageActivity.class, JetRoverRadarActivity.class},
                {JetRoverTankHomePageActivity.class, JetRoverRadarActivity.class},
                {JetRoverAckerHomePageActivity.class, JetRoverAckerRadarActivity.class}};
        Class<?>[] shared = {JetAutoObjectTrackingActivity.class, JetAutoDriveActivity.class,
                JetRoverGestureControlActivity.class, JetRoverArActivity.class};
        for (Class<?>[] home : tiles) {
            Activity page = ScreenHelper.start(home[0].asSubclass(Activity.class), "JETROVER_X_ROS2");
            // Tile 0 is skipped because its control screen depends on the device id, as the
            // control tests below show; tiles 1 to 5 are checked.
            for (int i = 1; i < 6; i++) {
                tile(page, i).performClick();
                Intent intent = ScreenHelper.next(page);
                // For i == 1 the home page's own radar is expected; i from 2 to 5 maps to
                // shared[0] to shared[3].
                assertEquals((i == 1 ? home[1] : shared[i - 2]).getName(), intent.getComponent().getClassName());
                assertEquals("JETROVER_X_ROS2", intent.getStringExtra("deviceid"));
                assertEquals(ScreenHelper.IP, intent.getStringExtra("deviceip"));
            }
        }
    }

    @Test
    public void mecanumControlDrivesMovesTheCameraAndRescalesWithTheSpeed() throws Exception {
        Activity screen = open(JetRoverHomePageActivity.class, "JETROVER_MECANUM_1.0", 0);
        assertEquals(JetRoverMecanumControlActivity.class, screen.getClass());
        // An id without _ROS2 loads the raw stream at a fixed 640 x 480 rather than as
        // ros_compressed.
        assertEquals(STREAM + "/depth_cam/rgb/image_raw&width=640&height=480", url(screen));
        // The reset pose on connect: index 4 (claw, 48 degrees) on the r_joint topic, in radians.
        JsonObject claw = sent("/r_joint_controller/command_duration", m -> true);
        assertEquals(0.84, claw.get("data").getAsDouble(), 0);
        assertEquals(1.5, claw.get("duration").getAsDouble(), 0);

        // A full push up (dy = -1) drives forward at linear x 0.36.
        stick(screen, 0, -1);
        sent("/tellavan_controller/cmd_vel", m -> num(m, "linear", "x") == 0.36);
        ((SeekBar) screen.findViewById(R.id.seekbar)).setProgress(0);
        sent("/tellavan_controller/cmd_vel", m -> num(m, "linear", "x") == 0.05);

        press(screen.findViewById(R.id.camera_right_btn));
        // The predicate picks the pan step with a duration of 0.05, and one press moves joint1 to
        // 0.09.
        JsonObject pan = sent("/joint1_controller/command_duration", m -> m.get("duration").getAsDouble() == 0.05);
        assertEquals(0.09, pan.get("data").getAsDouble(), 0);
    }

    @Test
    public void mecanumROS2ControlUsesTheROS2TopicsAndServoIds() throws Exception {
        Activity screen = open(JetRoverHomePageActivity.class, "JETROVER_MECANUM_ROS2", 0);
        assertEquals(JetRoverMecanumROS2ControlActivity.class, screen.getClass());
        // ROS2 ids load the compressed stream with no size options.
        assertEquals(STREAM + "/depth_cam/rgb/image_raw&type=ros_compressed", url(screen));
        // The reset pose in degrees: index 4, the gripper at 48, goes out as servo 10 and index 5,
        // joint 5, as servo 5.
        JsonObject reset = sent("/servo_controller", m -> servo(m, "id") == 5);
        assertEquals("deg", reset.get("position_unit").getAsString());
        assertEquals(0, servo(reset, "position"), 0);
        // The reset goes out as one message per servo, read here in order: joints 1 to 4, then the
        // gripper as 10, then joint 5 as 5.
        assertEquals("[1, 2, 3, 4, 10, 5]", ScreenHelper.robot.messages().stream()
                .filter(m -> m.name.equals("/servo_controller"))
                .map(m -> (int) servo(m.data.getAsJsonObject(), "id")).collect(Collectors.toList()).toString());
        sent("/servo_controller", m -> servo(m, "id") == 10 && servo(m, "position") == 48);

        stick(screen, 0, -1);
        sent("/controller/cmd_vel", m -> num(m, "linear", "x") == 0.36);
        // The gripper slider (slider 1) opens the gripper on servo 10.
        press(screen.findViewById(R.id.right_1));
        // One press opens the gripper by 5 degrees, from 48 to 53.
        sent("/servo_controller", m -> servo(m, "id") == 10 && servo(m, "position") == 53);
    }

    @Test
    public void tankControlSpinsOnTheStickAndSwitchesTheCamera() throws Exception {
        Activity screen = open(JetRoverTankHomePageActivity.class, "JETROVER_TANK", 0);
        assertEquals(JetRoverTankControlActivity.class, screen.getClass());
        // Waiting for the reset pose means the screen is connected before the stick is touched.
        sent("/r_joint_controller/command_duration", m -> true);

        // Right on the stick turns in place: -0.3611 * 6, as fast as a left turn.
        stick(screen, 1, 0);
        sent("/tellavan_controller/cmd_vel", m -> num(m, "angular", "z") == -2.17 && num(m, "linear", "x") == 0);

        // camera_switch moves the stream to the other camera topic, still compressed.
        ScreenHelper.tap(screen, R.id.camera_switch);
        assertEquals(STREAM + "/depth_cam/image_raw&type=ros_compressed", url(screen));
    }

    @Test
    public void tankGripperStopsAt120() throws Exception {
        Activity screen = open(JetRoverTankHomePageActivity.class, "JETROVER_TANK", 0);
        sent("/r_joint_controller/command_duration", m -> true);

        // From 48 degrees, 15 taps on "open": 118, then the 120 maximum (2.09 rad), not 123 (2.15).
        for (int i = 0; i < 15; i++) {
            press(screen.findViewById(R.id.right_1));
        }
        sent("/r_joint_controller/command_duration", m -> m.get("data").getAsDouble() == 2.09);
        // No recorded message goes past 2.09, so the limit held on every tap, not only the last
        // one.
        assertNull(ScreenHelper.robot.find(m -> m.name.equals("/r_joint_controller/command_duration")
                && m.data.getAsJsonObject().get("data").getAsDouble() > 2.09));
    }

    @Test
    public void tankTiltDrivesAgainAfterTiltControlWasSwitchedOffAndOn() {
        // Opened through CarSteps with the expected class, so flip and tilt from CarSteps can act
        // on it.
        JetRoverTankControlActivity screen = CarSteps.open(JetRoverTankHomePageActivity.class, "JETROVER_TANK", 0,
                JetRoverTankControlActivity.class);
        sent("/r_joint_controller/command_duration", m -> true);
        View tiltSwitch = screen.findViewById(R.id.switch_button);

        // Tilt control on and the phone tilted forward: the tank drives at 0.36.
        CarSteps.flip(tiltSwitch);
        CarSteps.tilt(0, -25);
        sent("/tellavan_controller/cmd_vel", m -> num(m, "linear", "x") == 0.36);
        // Switching tilt control off stops the tank with a zero cmd_vel.
        CarSteps.flip(tiltSwitch);
        sent("/tellavan_controller/cmd_vel", m -> num(m, "linear", "x") == 0);
        // Without this clear, the first 0.36 would still be recorded and would satisfy the final
        // wait even if driving failed.
        ScreenHelper.robot.clear();
        // Tilt control on again, the phone tilted forward again: the tank drives.
        CarSteps.flip(tiltSwitch);
        CarSteps.tilt(0, -25);
        sent("/tellavan_controller/cmd_vel", m -> num(m, "linear", "x") == 0.36);
    }

    @Test
    public void tankROS2ControlDrivesAndMovesJoint5AsServo5() throws Exception {
        Activity screen = open(JetRoverTankHomePageActivity.class, "JETROVER_TANK_ROS2", 0);
        assertEquals(JetRoverTankROS2ControlActivity.class, screen.getClass());
        // The ROS2 tank resets the gripper as servo 10 at 48 degrees.
        sent("/servo_controller", m -> servo(m, "id") == 10 && servo(m, "position") == 48);

        stick(screen, 0, -1);
        sent("/controller/cmd_vel", m -> num(m, "linear", "x") == 0.36);
        // The plus button of index 5, joint 5, lowers it: 0 - 5 degrees on servo 5.
        press(screen.findViewById(R.id.right_6));
        sent("/servo_controller", m -> servo(m, "id") == 5 && servo(m, "position") == -5);
    }

    @Test
    public void ackerControlSteersAndDrivesWithTheLevers() throws Exception {
        Activity screen = open(JetRoverAckerHomePageActivity.class, "JETROVER_ACKER", 0);
        assertEquals(JetRoverAckerControlActivity.class, screen.getClass());
        sent("/r_joint_controller/command_duration", m -> true);

        View steer = screen.findViewById(R.id.acker_turn);
        // A touch at the left edge, half way down the steering view, sets w_joint to 0.6.
        ScreenHelper.touch(steer, MotionEvent.ACTION_DOWN, 0, steer.getHeight() / 2f);
        sent("/w_joint_controller/command_duration", m -> m.get("data").getAsDouble() == 0.6);
        View lever = screen.findViewById(R.id.vertical_controller);
        // A touch near the top of the vertical lever drives forward at 0.36.
        ScreenHelper.touch(lever, MotionEvent.ACTION_DOWN, lever.getWidth() / 2f, 1);
        sent("/tellavan_controller/cmd_vel", m -> num(m, "linear", "x") == 0.36);
    }

    @Test
    public void ackerROS2ControlSteersWithServo9AndDrives() throws Exception {
        Activity screen = open(JetRoverAckerHomePageActivity.class, "JETROVER_ACKER_ROS2", 0);
        assertEquals(JetRoverAckerROS2ControlActivity.class, screen.getClass());
        // The reset pose goes out in one message, index 5 as servo 10.
        JsonObject reset = sent("/servo_controller", m -> true);
        // Index 5 of the position array in that single reset message.
        assertEquals("{\"id\":10,\"position\":48}", reset.getAsJsonArray("position").get(5).toString());

        View steer = screen.findViewById(R.id.acker_turn);
        // The right edge steers servo 9 to -0.6 rad, the opposite sign to the left edge's 0.6 in
        // the non-ROS2 Acker test.
        ScreenHelper.touch(steer, MotionEvent.ACTION_DOWN, steer.getWidth(), steer.getHeight() / 2f);
        JsonObject turn = sent("/servo_controller", m -> servo(m, "id") == 9);
        assertEquals("rad", turn.get("position_unit").getAsString());
        assertEquals(-0.6, servo(turn, "position"), 0);
        // Holding the left button steps the steering back from full right lock, 0.02 rad a tick.
        View left = screen.findViewById(R.id.ibtn_left1);
        ScreenHelper.touch(left, MotionEvent.ACTION_DOWN, 1, 1);
        // One tick back from full right lock: -0.6 + 0.02 = -0.58.
        sent("/servo_controller", m -> servo(m, "id") == 9 && servo(m, "position") == -0.58);
        ScreenHelper.touch(left, MotionEvent.ACTION_UP, 1, 1);
        View lever = screen.findViewById(R.id.vertical_controller);
        // Near the bottom of the lever the car reverses at -0.36, the mirror of 0.36 near the top.
        ScreenHelper.touch(lever, MotionEvent.ACTION_DOWN, lever.getWidth() / 2f, lever.getHeight() - 1);
        sent("/controller/cmd_vel", m -> num(m, "linear", "x") == -0.36);
    }

    @Test
    public void radarEntersSetsParametersRunsAvoidanceAndExits() throws Exception {
        Activity screen = open(JetRoverHomePageActivity.class, "JETROVER_MECANUM_ROS2", 1);
        ScreenHelper.waitFor("/lidar_app/enter");
        // The ROS2 radar sends set_param with its three values as one array.
        JsonObject params = sent("/lidar_app/set_param", m -> true);
        assertEquals("[0.5,90,0.18]", params.get("data").toString());

        flip(screen, R.id.avoid_switch_button);
        // Avoid mode runs as set_running 1.
        sent("/lidar_app/set_running", m -> m.get("data").getAsInt() == 1);
        // Pressing back leaves lidar mode, sending exit.
        screen.onBackPressed();
        ScreenHelper.waitFor("/lidar_app/exit");
    }

    @Test
    public void ackerRadarUsesTheROS1ParametersAndFollows() throws Exception {
        Activity screen = open(JetRoverAckerHomePageActivity.class, "JETROVER_ACKER_1.0", 1);
        assertEquals(STREAM + "/depth_cam/rgb/image_raw&width=640&height=480", url(screen));
        ScreenHelper.waitFor("/lidar_app/enter");
        // The non-ROS2 radar uses set_parameters instead of set_param; only that its data is an
        // array is checked.
        sent("/lidar_app/set_parameters", m -> m.get("data").isJsonArray());

        flip(screen, R.id.follow_switch_button);
        // Follow mode runs as set_running 2.
        sent("/lidar_app/set_running", m -> m.get("data").getAsInt() == 2);
    }

    @Test
    public void gestureControlStartsAndLeavesTheMode() throws Exception {
        Activity screen = open(JetRoverTankHomePageActivity.class, "JETROVER_TANK_1.0", 4);
        assertEquals(STREAM + "/hand_trajectory/image_result&width=640&height=480", url(screen));
        ScreenHelper.waitFor("/hand_gesture/enter");

        flip(screen, R.id.switch_button);
        sent("/hand_gesture/set_running", m -> m.get("data").getAsBoolean());
        // left_button both sends hand_gesture/exit and finishes the screen.
        ScreenHelper.tap(screen, R.id.left_button);
        ScreenHelper.waitFor("/hand_gesture/exit");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void arStartsAModelAndSwitchesOnceTheRobotConfirms() throws Exception {
        Activity screen = open(JetRoverAckerHomePageActivity.class, "JETROVER_ACKER_ROS2", 5);
        assertEquals(STREAM + "/ar_app/image_result&type=ros_compressed", url(screen));
        ScreenHelper.waitFor("/ar_app/enter");

        ScreenHelper.tap(screen, R.id.action0);
        // action0 asks for the bicycle model.
        sent("/ar_app/set_model", m -> m.get("data").getAsString().equals("bicycle"));
        // action1 is tapped again on each poll, because a tap made before the robot confirms
        // bicycle may send nothing.
        ScreenHelper.waitUntil(() -> {
            ScreenHelper.tap(screen, R.id.action1);
            return ScreenHelper.robot.find(m -> m.name.equals("/ar_app/set_model")
                    && m.data.getAsJsonObject().get("data").getAsString().equals("chair")) != null;
        });
    }

    @Test
    public void objectTrackingTileOpensTheTrackingScreen() throws Exception {
        Activity screen = open(JetRoverHomePageActivity.class, "JETROVER_MECANUM_ROS2", 2);
        ScreenHelper.waitFor("/object_tracking/enter");
        flip(screen, R.id.switch_button);
        sent("/object_tracking/set_running", m -> m.get("data").getAsBoolean());
    }

    @Test
    public void lineFollowTileOpensTheDriveScreen() throws Exception {
        Activity screen = open(JetRoverTankHomePageActivity.class, "JETROVER_TANK", 3);
        // Tile 3 opens the drive screen, which enters line following.
        ScreenHelper.waitFor("/line_following/enter");
        flip(screen, R.id.switch_button);
        sent("/line_following/set_running", m -> m.get("data").getAsBoolean());
    }

    @Test
    public void radarModesExcludeEachOtherAndStopOnlyWhenAllAreOff() throws Exception {
        Activity screen = open(JetRoverTankHomePageActivity.class, "JETROVER_TANK_ROS2", 1);
        // Waiting for set_param means the lidar setup is done before any switch is flipped.
        ScreenHelper.waitFor("/lidar_app/set_param");

        flip(screen, R.id.avoid_switch_button);
        sent("/lidar_app/set_running", m -> m.get("data").getAsInt() == 1);
        // Follow takes over: the avoid switch goes off without stopping the lidar.
        flip(screen, R.id.follow_switch_button);
        sent("/lidar_app/set_running", m -> m.get("data").getAsInt() == 2);
        assertTrue(!((SwitchButton) screen.findViewById(R.id.avoid_switch_button)).isChecked());
        flip(screen, R.id.follow_switch_button);
        sent("/lidar_app/set_running", m -> m.get("data").getAsInt() == 0);
        // Exactly three set_running in all (1, 2, 0): the avoid switch going off when follow took
        // over sent no 0 of its own.
        assertEquals(3, ScreenHelper.robot.messages().stream().filter(m -> m.name.equals("/lidar_app/set_running")).count());
    }

    @Test
    public void arIgnoresModelButtonsUntilTheRobotAnswers() throws Exception {
        // The steps are in CarSteps.arRefused; here they run on the mecanum ROS2 AR screen, tile
        // 5.
        CarSteps.arRefused(open(JetRoverHomePageActivity.class, "JETROVER_MECANUM_ROS2", 5));
    }

    /** Starts the home page for the device id, taps its tile and starts the screen it opened. */
    private Activity open(Class<? extends Activity> home, String deviceId, int tile) throws Exception {
        Activity page = ScreenHelper.start(home, deviceId);
        tile(page, tile).performClick();
        Intent intent = ScreenHelper.next(page);
        // The class comes from the intent the tile fired, so the test follows whichever screen the
        // home page picked for this device id.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity through create, start and resume with that intent.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private static View tile(Activity page, int index) {
        // Each tile is a child of the id_hsll row, and the tests click its horizon_img view.
        return ((ViewGroup) page.findViewById(R.id.id_hsll)).getChildAt(index).findViewById(R.id.horizon_img);
    }

    private static String url(Activity screen) {
        // The last URL loaded into the video WebView, as Robolectric's shadow recorded it; a later
        // load, such as after camera_switch, replaces it.
        return shadowOf((WebView) screen.findViewById(R.id.video)).getLastLoadedUrl();
    }

    /** Waits for a message to this service or topic whose args / msg match. */
    private static JsonObject sent(String name, Predicate<JsonObject> p) {
        // The name and the predicate are tested on each message ScreenHelper.waitFor sees, and the
        // matching one's data is returned as an object.
        return ScreenHelper.waitFor(m -> m.name.equals(name) && p.test(m.data.getAsJsonObject())).data.getAsJsonObject();
    }

    private static double num(JsonObject msg, String part, String axis) {
        // For example, part "linear" with axis "x" reads msg.linear.x as a double.
        return msg.getAsJsonObject(part).get(axis).getAsDouble();
    }

    /** A field of the first servo of a /servo_controller message. */
    private static double servo(JsonObject msg, String field) {
        // Only index 0 of position is read, so on a one-message reset with several servos the
        // others are not seen.
        return msg.getAsJsonArray("position").get(0).getAsJsonObject().get(field).getAsDouble();
    }

    /** Pushes the joystick to the edge in direction (dx, dy), screen y growing downwards. */
    private static void stick(Activity screen, int dx, int dy) {
        View stick = screen.findViewById(R.id.hand_shakex);
        // r is 45% of the smaller side, so the touch stays inside the view: for a 200 x 100 view r
        // is 45, and stick(0, -1) touches (100, 5).
        float r = Math.min(stick.getWidth(), stick.getHeight()) * 0.45f;
        ScreenHelper.touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f + dx * r, stick.getHeight() / 2f + dy * r);
    }

    /** A short tap on a button that acts on touch down/up. */
    private static void press(View button) {
        // Both touches land at (1, 1), just inside the view's top-left corner.
        ScreenHelper.touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        ScreenHelper.touch(button, MotionEvent.ACTION_UP, 1, 1);
    }

    /** Taps a SwitchButton and lets its animation end, which is when it reports the change. */
    private static void flip(Activity screen, int id) {
        SwitchButton button = screen.findViewById(id);
        // Comparing with the state before the tap catches a tap that did not register.
        boolean was = button.isChecked();
        press(button);
        // Moves the main looper 1 s ahead so the animation ends and the change is reported before
        // the test checks what was sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(!was, button.isChecked());
    }
}
