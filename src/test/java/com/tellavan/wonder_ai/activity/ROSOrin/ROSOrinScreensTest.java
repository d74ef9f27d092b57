/*
 * Opens each ROSOrin screen by starting ROSOrinHomePageActivity with a device id, clicking a tile
 * and launching the intent that tile produced, then checks the video URL and the messages the
 * screen sends, as recorded by ScreenHelper.robot. The device id selects both the screen class and
 * its topics: the chassis part, ROS1 or ROS2, and an optional width and height. Launched
 * controllers are kept in screens so that closeScreens can pause, stop and destroy them.
 * MainActivity's static video size, recvFlag and deviceName are reset around each test because the
 * home page writes them. The helpers at the end handle what Robolectric's views need, such as
 * giving the WebView a frame and letting a SwitchButton's animation finish.
 */
package com.tellavan.wonder_ai.activity.ROSOrin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonderai.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The ROSOrin screens, each started the way the program starts it: the home page for the device
 * id (as SearchDeviceActivity opens it), its tile tapped, the screen started from that intent,
 * against the stand-in robot on the loopback address. ROSOrinArActivity, which nothing opens, is started
 * directly with the same extras.
 */
@RunWith(RobolectricTestRunner.class)
public class ROSOrinScreensTest {
    /**
     * Prefix of every video URL; tests append the topic and, for a sized id, width and height
     * parameters.
     */
    private static final String STREAM = "http://" + ScreenHelper.IP + ":8080/stream?topic=";

    /**
     * Every controller that launch built, in start order; the driverless test removes its own last
     * entry to close that screen early.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** The home page sets the video size from the device id into MainActivity's statics. */
    @Before
    @After
    public void resetVideoSize() {
        // 640 x 480 with recvFlag false is the state the video size test expects to remain for ids
        // whose last two fields are not numbers.
        MainActivity.videoWidth = 640;
        MainActivity.videoHeight = 480;
        MainActivity.recvFlag = false;
    }

    @After
    public void closeScreens() {
        MainActivity.deviceName = null;
        // Called with no names after each test, following the tests that set get_target_color to
        // fail.
        ScreenHelper.robot.setFailing();
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void productPickerOpensTheSearchForEveryChassis() {
        Activity picker = ScreenHelper.start(ROSOrinProductHomePageActivity.class, null);
        // Three chassis tiles, each of which must open the search and set deviceName to ROSORIN;
        // deviceName is cleared first so that each click is shown to set it.
        for (int i = 0; i < 3; i++) {
            MainActivity.deviceName = null;
            tile(picker, i).performClick();
            assertEquals(SearchDeviceActivity.class.getName(), ScreenHelper.next(picker).getComponent().getClassName());
            assertEquals("ROSORIN", MainActivity.deviceName);
        }
    }

    @Test
    public void controlDrivesAndPansTheCameraOnThePiCamera() throws Exception {
        Activity screen = open("ROSORIN_MECANUM_ROS2_PI", 0);
        assertEquals(ROSOrinControlActivity.class, screen.getClass());
        assertEquals(STREAM + "/ascamera/camera_publisher/rgb0/image", url(screen));
        // The control screen sends a cmd_vel as soon as it opens, whatever its content.
        sent("/controller/cmd_vel", m -> true);

        // Pushing the stick fully forward must give linear x 0.36.
        stick(screen);
        sent("/controller/cmd_vel", m -> num(m, "linear", "x") == 0.36);
        // camera_right_btn acts on touch rather than click, so press sends down and up; the pan
        // goes to joint1 with data 0.09 and duration 20.
        press(screen.findViewById(R.id.camera_right_btn));
        JsonObject pan = sent("/joint1_controller/command_duration", m -> true);
        assertEquals(0.09, pan.get("data").getAsDouble(), 0);
        assertEquals(20, pan.get("duration").getAsInt());
    }

    @Test
    public void proControlResetsTheArmInOneServoMessageAndDrives() throws Exception {
        Activity screen = open("ROSORIN_PRO_ROS2", 0);
        assertEquals(ROSOrinProControlActivity.class, screen.getClass());
        assertEquals(STREAM + "/depth_cam/rgb0/image_raw", url(screen));
        // The arm reset is a single servo_controller message that lists six servos in exactly this
        // order and format.
        JsonObject reset = sent("/servo_controller", m -> true);
        assertEquals("[{\"id\":1,\"position\":0},{\"id\":2,\"position\":-40},{\"id\":3,\"position\":110},"
                + "{\"id\":4,\"position\":70},{\"id\":5,\"position\":0},{\"id\":10,\"position\":48}]",
                reset.get("position").toString());

        stick(screen);
        sent("/controller/cmd_vel", m -> num(m, "linear", "x") == 0.36);
    }

    @Test
    public void proROS1ControlResetsTheJointsAndDrives() throws Exception {
        Activity screen = open("ROSORIN_PRO_ROS1", 0);
        assertEquals(ROSOrinProROS1ControlActivity.class, screen.getClass());
        // Index 5 (48 degrees) goes to the r_joint topic, in radians.
        JsonObject claw = sent("/r_joint_controller/command_duration", m -> true);
        assertEquals(0.84, claw.get("data").getAsDouble(), 0);
        // The ROS1 joint command carries a duration of 1.5.
        assertEquals(1.5, claw.get("duration").getAsDouble(), 0);

        stick(screen);
        sent("/controller/cmd_vel", m -> num(m, "linear", "x") == 0.36);
    }

    @Test
    public void ackerControlDrivesAndSteersOnAppCmdVel() throws Exception {
        Activity screen = open("ROSORIN_ACKER_ROS2", 0);
        assertEquals(ROSOrinAckerControlActivity.class, screen.getClass());
        // The Acker screen drives on /app/cmd_vel rather than /controller/cmd_vel.
        sent("/app/cmd_vel", m -> true);

        View lever = screen.findViewById(R.id.vertical_controller);
        // Touching the top of the vertical lever (y = 1) gives full speed 0.36; touching the left
        // edge of the steering strip keeps that speed and adds angular z 0.55.
        ScreenHelper.touch(lever, MotionEvent.ACTION_DOWN, lever.getWidth() / 2f, 1);
        sent("/app/cmd_vel", m -> num(m, "linear", "x") == 0.36);
        View steer = screen.findViewById(R.id.acker_turn);
        ScreenHelper.touch(steer, MotionEvent.ACTION_DOWN, 0, steer.getHeight() / 2f);
        sent("/app/cmd_vel", m -> num(m, "linear", "x") == 0.36 && num(m, "angular", "z") == 0.55);
    }

    @Test
    public void radarOfTheAckerHidesAlertRunsAvoidanceAndExits() throws Exception {
        Activity screen = open("ROSORIN_ACKER_ROS2", 1);
        // The Acker's radar screen hides the alert switch.
        assertEquals(View.GONE, screen.findViewById(R.id.alert_switch_button).getVisibility());
        ScreenHelper.waitFor("/lidar_app/enter");
        ScreenHelper.waitFor("/lidar_app/heartbeat");
        // After enter and heartbeat, set_param must carry a three-value array.
        sent("/lidar_app/set_param", m -> m.get("data").getAsJsonArray().size() == 3);

        flip(screen, R.id.avoid_switch_button);
        // The avoid switch sends set_running with the number 1.
        sent("/lidar_app/set_running", m -> m.get("data").getAsInt() == 1);
        ScreenHelper.tap(screen, R.id.left_button);
        ScreenHelper.waitFor("/lidar_app/exit");
    }

    @Test
    public void objectTrackingPicksTheColourUnderTheFinger() throws Exception {
        // Tile 2 opens object tracking.
        Activity screen = open("ROSORIN_MECANUM_ROS2", 2);
        ScreenHelper.waitFor("/object_tracking/enter");
        ScreenHelper.waitFor("/object_tracking/heartbeat");

        pickColour(screen);
        // The left fifth of the robot's frame is red.
        sent("/object_tracking/set_target_color", m -> num(m, "data", "x") < 0.2);
        // After the pick the screen asks for the colour back; the test passes once the success
        // toast shows.
        ScreenHelper.waitFor("/object_tracking/get_target_color");
        String success = screen.getString(R.string.getting_color_success);
        ScreenHelper.waitUntil(() -> success.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void lineFollowRunsAndSetsTheThreshold() throws Exception {
        // A sized id puts 640 and 400 into the stream URL.
        Activity screen = open("ROSORIN_MECANUM_ROS1_640_400", 3);
        assertEquals(STREAM + "/line_following/image_result&width=640&height=400", url(screen));
        ScreenHelper.waitFor("/line_following/heartbeat");

        flip(screen, R.id.switch_button);
        sent("/line_following/set_running", m -> m.get("data").getAsBoolean());
        ((SeekBar) screen.findViewById(R.id.color_seekbar)).setProgress(0);
        // A threshold slider at 0 must give 0.05.
        sent("/line_following/set_threshold", m -> m.get("data").getAsDouble() == 0.05);
    }

    @Test
    public void driverlessRunsAndLeavesTheModeWhenPaused() throws Exception {
        Activity screen = open("ROSORIN_MECANUM_ROS2", 4);
        ScreenHelper.waitFor("/self_driving/enter");
        ScreenHelper.waitFor("/self_driving/heartbeat");

        flip(screen, R.id.switch_button);
        sent("/self_driving/set_running", m -> m.get("data").getAsBoolean());
        // Closing the screen through its controller rather than a button must still send
        // self_driving exit; removing it from screens keeps closeScreens from closing it a second
        // time.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        ScreenHelper.waitFor("/self_driving/exit");
    }

    @Test
    public void arTakesTapsAgainOnceTheRobotRefusesAModel() throws Exception {
        // Clears earlier messages so that the AR steps see only this screen's messages.
        ScreenHelper.robot.clear();
        // Started directly with the deviceid and deviceip extras; CarSteps.arRefused drives the
        // rest.
        CarSteps.arRefused(launch(new Intent(RuntimeEnvironment.getApplication(), ROSOrinArActivity.class)
                .putExtra("deviceid", "ROSORIN_MECANUM_ROS2").putExtra("deviceip", ScreenHelper.IP)));
    }

    @Test
    public void arStartedDirectlyStartsAModelAndSwitchesOnceConfirmed() throws Exception {
        ScreenHelper.robot.clear();
        Activity screen = launch(new Intent(RuntimeEnvironment.getApplication(), ROSOrinArActivity.class)
                .putExtra("deviceid", "ROSORIN_MECANUM_ROS2").putExtra("deviceip", ScreenHelper.IP));
        assertEquals(STREAM + "/ar_app/image_result", url(screen));
        ScreenHelper.waitFor("/ar_app/enter");

        // action2 requests the fox model; action3 is tapped repeatedly until a message mentioning
        // cow appears, which happens only once the first model is confirmed.
        ScreenHelper.tap(screen, R.id.action2);
        sent("/ar_app/set_model", m -> m.get("data").getAsString().equals("fox"));
        ScreenHelper.waitUntil(() -> {
            ScreenHelper.tap(screen, R.id.action3);
            return ScreenHelper.robot.find(m -> m.data.toString().contains("cow")) != null;
        });
    }

    @Test
    public void homeTakesTheModelAndTheVideoSizeFromTheDeviceId() throws Exception {
        // ACKER is tested before PRO; a diff chassis has no branch of its own; a non-number in the
        // last two fields leaves the video size alone.
        assertEquals(ROSOrinAckerControlActivity.class.getName(), tileIntent("ROSORIN_PRO_ACKER_ROS2", 0));
        // A diff id lands on the plain control screen and leaves recvFlag false and the width at
        // 640.
        assertEquals(ROSOrinControlActivity.class.getName(), tileIntent("ROSORIN_DIFF_ROS1_X", 0));
        assertFalse(MainActivity.recvFlag);
        assertEquals(640, MainActivity.videoWidth);

        // An id ending in 800_600 together with the trailing :1 sets 800 x 600 and raises
        // recvFlag.
        tileIntent("ROSORIN_MECANUM_ROS1_800_600:1", 0);
        assertTrue(MainActivity.recvFlag);
        assertEquals(800, MainActivity.videoWidth);
        assertEquals(600, MainActivity.videoHeight);
    }

    @Test
    public void lineFollowSendsThePickerWhereItStartsWhenConfirmedUntouched() throws Exception {
        Activity screen = open("ROSORIN_MECANUM_ROS2", 3);
        ScreenHelper.waitFor("/line_following/heartbeat");

        // Robolectric's WebView has no frame of its own; on a device it fills its parent.
        View video = screen.findViewById(R.id.video);
        View parent = (View) video.getParent();
        video.setRight(parent.getWidth());
        video.setBottom(parent.getHeight());
        // Get colour, then confirm the picker where it appeared, without touching the video.
        ScreenHelper.tap(screen, R.id.choose_color_btn);
        ScreenHelper.tap(screen, R.id.choose_color_btn);
        // Any x strictly between 0 and 1 shows that the picker's starting position was sent as a
        // fraction of the frame.
        sent("/line_following/set_target_color", m -> num(m, "data", "x") > 0 && num(m, "data", "x") < 1);
    }

    @Test
    public void colourPickGivesUpAfterTenUnansweredRequests() throws Exception {
        // The robot fails every get_target_color request, so no colour ever comes back.
        ScreenHelper.robot.setFailing("get_target_color");
        Activity screen = open("ROSORIN_MECANUM_ROS2", 3);
        ScreenHelper.waitFor("/line_following/heartbeat");

        pickColour(screen);
        // set_target_color is sent first, and get_target_color is then repeated.
        ScreenHelper.waitFor("/line_following/set_target_color");
        ScreenHelper.waitUntil(() -> count("/line_following/get_target_color") == 10);
        // The poll sends one more only within its 100 ms step.
        Thread.sleep(200);
        // Still ten after the sleep shows that the polling stopped at ten requests.
        assertEquals(10, count("/line_following/get_target_color"));
        assertNotEquals(screen.getString(R.string.getting_color_success), ShadowToast.getTextOfLatestToast());
    }

    /** Starts the ROSOrin home page for the device id and returns the class its tile opens. */
    private static String tileIntent(String deviceId, int tile) {
        // Only the target class is returned; the screen is not started, so nothing needs closing.
        Activity page = ScreenHelper.start(ROSOrinHomePageActivity.class, deviceId);
        tile(page, tile).performClick();
        return ScreenHelper.next(page).getComponent().getClassName();
    }

    /** Starts the ROSOrin home page for the device id, taps its tile and starts the screen it opened. */
    private Activity open(String deviceId, int tile) throws Exception {
        Activity page = ScreenHelper.start(ROSOrinHomePageActivity.class, deviceId);
        tile(page, tile).performClick();
        // The opened screen is launched through launch, so it is recorded for closeScreens.
        return launch(ScreenHelper.next(page));
    }

    private Activity launch(Intent intent) throws Exception {
        // Resolves the class the intent names so Robolectric can build that screen with the
        // intent's extras; setup runs it through create, start and resume.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent).setup();
        // Recorded so that closeScreens ends it after the test.
        screens.add(screen);
        return screen.get();
    }

    private static View tile(Activity page, int index) {
        return ((ViewGroup) page.findViewById(R.id.id_hsll)).getChildAt(index).findViewById(R.id.horizon_img);
    }

    private static String url(Activity screen) {
        // The URL the screen last loaded into its WebView, as recorded by Robolectric's shadow.
        return shadowOf((WebView) screen.findViewById(R.id.video)).getLastLoadedUrl();
    }

    private static long count(String name) {
        // Counts every recorded message with this name, whatever its data.
        return ScreenHelper.robot.messages().stream().filter(m -> m.name.equals(name)).count();
    }

    /** Waits for a message to this service or topic whose args / msg match. */
    private static JsonObject sent(String name, Predicate<JsonObject> p) {
        // Waits through ScreenHelper.waitFor for a message with this name whose data passes p, and
        // returns that data as an object.
        return ScreenHelper.waitFor(m -> m.name.equals(name) && p.test(m.data.getAsJsonObject())).data.getAsJsonObject();
    }

    private static double num(JsonObject msg, String part, String axis) {
        // Reads a nested number such as linear.x; a missing part makes the read fail with an
        // exception.
        return msg.getAsJsonObject(part).get(axis).getAsDouble();
    }

    /** Pushes the joystick forward to its edge. */
    private static void stick(Activity screen) {
        View stick = screen.findViewById(R.id.hand_shakex);
        // r is 45% of the smaller side, so the touch lands straight above the centre inside the
        // stick; for example, a 200 x 200 view gives r = 90 and a touch at (100, 10).
        float r = Math.min(stick.getWidth(), stick.getHeight()) * 0.45f;
        ScreenHelper.touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, stick.getHeight() / 2f - r);
    }

    /** Get colour, a finger near the left edge of the video, confirm. */
    private static void pickColour(Activity screen) {
        ScreenHelper.tap(screen, R.id.choose_color_btn);
        View video = screen.findViewById(R.id.video);
        // Robolectric's WebView has no frame of its own; on a device it fills its parent.
        View parent = (View) video.getParent();
        video.setRight(parent.getWidth());
        video.setBottom(parent.getHeight());
        // x = 5 puts the finger at the left edge, inside the red left fifth of the frame that the
        // object tracking test relies on.
        ScreenHelper.touch(video, MotionEvent.ACTION_DOWN, 5, video.getHeight() / 2f);
        ScreenHelper.tap(screen, R.id.choose_color_btn);
    }

    /** A short tap on a button that acts on touch down/up. */
    private static void press(View button) {
        // Down then up at (1, 1), inside the button's bounds.
        ScreenHelper.touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        ScreenHelper.touch(button, MotionEvent.ACTION_UP, 1, 1);
    }

    /** Taps a SwitchButton and lets its animation end, which is when it reports the change. */
    private static void flip(Activity screen, int id) {
        SwitchButton button = screen.findViewById(id);
        boolean was = button.isChecked();
        press(button);
        // Advances the main looper one second so the animation ends and the change is reported;
        // the assert checks that the state really flipped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(!was, button.isChecked());
    }
}
