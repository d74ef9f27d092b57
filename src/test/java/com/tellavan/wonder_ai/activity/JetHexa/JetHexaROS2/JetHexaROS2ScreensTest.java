/*
 * Exercises the JetHexa ROS2 screens in Robolectric, opening each from its home page by tile
 * position (0 control, 1 show, 2 radar, 3 tracking, 4 line follow, 5 gesture, 6 large model). Each
 * test drives the screen's widgets and uses sent or assertNone to check the JSON messages the
 * robot receives, in order. ScreenHelper.robot can fail chosen services, or forget its traffic
 * with clear, so later checks see only what follows. The lifecycle tests pause and resume a screen
 * to check it re-enters its service and resets its switches.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaROS2;

import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.data;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.flip;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.is;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.json;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.num;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.open;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.sent;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.stream;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.suke.widget.SwitchButton;
import com.tellavan.wonder_ai.ScreenHelper;
import com.tellavan.wonder_ai.activity.JetHexa.LegSteps;
import com.tellavan.wonder_ai.utils.Parameters;
import com.tellavan.wonderai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The JetHexa ROS2 screens, each started from its home page (with the extras the device search
 * passes) by its tile, against the stand-in robot on 127.0.0.1. Ids ending in 640_480 or 640_400
 * take the two video-size branches the screens test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = LegSteps.LANDSCAPE)
public class JetHexaROS2ScreensTest {
    /**
     * The two id endings select the video height, which assertAspect checks: 640/480 ≈ 1.33 and
     * 640/400 = 1.6.
     */
    private static final String ID_480 = "JETHEXA_ROS2_640_480";
    private static final String ID_400 = "JETHEXA_ROS2_640_400";
    /**
     * These topics are under /controller, where the Pro and Standard robots use
     * /jethexa_controller.
     */
    private static final String TRAVELING = "/controller/traveling";
    private static final String RUN_ACTIONSET = "/controller/run_actionset";

    @After
    public void closeScreens() {
        LegSteps.closeAll();
    }

    @Test
    public void homePassesAMissingIdOnAsEmpty() {
        // Started with a null id. Tile 5 is the gesture screen, and the missing id must reach it
        // as an empty string alongside the address.
        Activity home = ScreenHelper.start(JetHexaROS2HomePageActivity.class, null);
        ((ViewGroup) home.findViewById(R.id.id_hsll)).getChildAt(5).performClick();
        Intent gesture = ScreenHelper.next(home);
        assertEquals(JetHexaROS2GestureActivity.class.getName(), gesture.getComponent().getClassName());
        assertEquals("", gesture.getStringExtra("deviceid"));
        assertEquals(ScreenHelper.IP, gesture.getStringExtra("deviceip"));
    }

    @Test
    public void controlFitsItsVideoResetsWalksAndPlaysAnAction() {
        Activity screen = open(JetHexaROS2HomePageActivity.class, ID_480, 0, JetHexaROS2ControlActivity.class);
        assertEquals(stream("/depth_cam/rgb/image_raw"), url(screen, R.id.video));
        assertAspect(screen, 480);
        // As on the other models, connecting sends the -5 reset first.
        sent(TRAVELING, is("gait", -5));

        // Stick at 180 walks with a direction of 1.57.
        LegSteps.stick(screen, 180);
        assertEquals(1.57, num(sent(TRAVELING, is("gait", 2)), "direction"), 0);
        ScreenHelper.tap(screen, R.id.action_image);
        RecyclerView actions = LegSteps.popup().findViewById(R.id.recyclerView);
        // RecyclerView only creates its rows during layout, so the popup list is measured and laid
        // out at 600×600 before row 1 is looked up.
        actions.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        actions.layout(0, 0, 600, 600);
        actions.getChildAt(1).findViewById(R.id.btnItem).performClick();
        // Row 1 first sends the -2 stand, then runs the "wave" action set.
        sent(TRAVELING, is("gait", -2));
        sent(RUN_ACTIONSET, is("action_path", "wave"));

        // The other video size: a 640x400 stream gets a 16:10 view.
        assertAspect(open(JetHexaROS2HomePageActivity.class, ID_400, 0, JetHexaROS2ControlActivity.class), 400);
    }

    @Test
    public void controlResetsTheBodyWhenThePadCentreIsReleased() {
        Activity screen = open(JetHexaROS2HomePageActivity.class, ID_480, 0, JetHexaROS2ControlActivity.class);
        sent(TRAVELING, is("gait", -5));
        LegSteps.press(screen, R.id.rcv_remote);
        // Releasing the pad's centre sends the -2 reset with interrupt false; .and requires both
        // fields to match.
        sent(TRAVELING, is("gait", -2).and(is("interrupt", false)));
    }

    @Test
    public void showModePlaysActionsOnlyWhileNotBalancing() {
        Activity screen = open(JetHexaROS2HomePageActivity.class, ID_480, 1, JetHexaROS2ShowModeActivity.class);
        sent("/self_balancing/enter");
        ScreenHelper.tap(screen, R.id.action_2);
        // Preset actions are sent with interrupt true; the custom button plays "dance".
        assertEquals(true, sent(RUN_ACTIONSET, is("action_path", "wave")).get("interrupt").getAsBoolean());
        ScreenHelper.tap(screen, R.id.custom);
        sent(RUN_ACTIONSET, is("action_path", "dance"));

        // Turning balancing on first sends the "stop" action, then starts self-balancing.
        flip(screen, R.id.switch_button);
        sent(RUN_ACTIONSET, is("action_path", "stop"));
        sent("/self_balancing/set_running", data(true));
        // Earlier action messages are forgotten, so the assertNone below only sees what the tap
        // after this produces.
        ScreenHelper.robot.clear();
        // While balancing, an action tap only shows a tip toast and sends no action set.
        ScreenHelper.tap(screen, R.id.action_1);
        assertEquals(screen.getString(R.string.close_self_balance_tip), LegSteps.toast());
        LegSteps.assertNone(RUN_ACTIONSET, d -> true);
        screen.onBackPressed();
        sent("/self_balancing/exit");
    }

    @Test
    public void radarEntersSetsItsParametersStandsAndAlerts() {
        Activity screen = open(JetHexaROS2HomePageActivity.class, ID_480, 2, JetHexaROS2RadarActivity.class);
        assertEquals(stream("/depth_cam/rgb/image_raw"), url(screen, R.id.video));
        sent("/lidar_app/enter");
        // The ROS2 radar sends its parameters to set_param, where the Pro radar uses
        // set_parameters.
        sent("/lidar_app/set_param", json("data", "[0.5,90,0.08]"));
        sent(TRAVELING, is("gait", -2));
        flip(screen, R.id.alert_switch_button);
        // The alert switch runs lidar mode 3.
        sent("/lidar_app/set_running", data(3));
        ScreenHelper.tap(screen, R.id.left_button);
        sent("/lidar_app/exit");
    }

    @Test
    public void radarTurnsTheAlertOffOnResumeSoItCanBeStoppedAgain() {
        Activity screen = open(JetHexaROS2HomePageActivity.class, ID_480, 2, JetHexaROS2RadarActivity.class);
        sent("/lidar_app/enter");
        flip(screen, R.id.alert_switch_button);
        sent("/lidar_app/set_running", data(3));
        ScreenHelper.robot.clear();
        // Pausing and resuming re-enters the lidar app, and the alert switch must come back off.
        LegSteps.controller(screen).pause().resume();
        sent("/lidar_app/enter");
        // Queued work is allowed to finish before the switch state is read.
        LegSteps.settle();
        assertFalse(((SwitchButton) screen.findViewById(R.id.alert_switch_button)).isChecked());
        // Because the switch is off again, one flip starts mode 3 and the next sends 0.
        flip(screen, R.id.alert_switch_button);
        sent("/lidar_app/set_running", data(3));
        flip(screen, R.id.alert_switch_button);
        sent("/lidar_app/set_running", data(0));
    }

    @Test
    public void objectTrackingPicksAColourOnA400Stream() {
        Activity screen = open(JetHexaROS2HomePageActivity.class, ID_400, 3, JetHexaROS2ObjectTrackingActivity.class);
        assertEquals(stream("/object_tracking/image_result"), url(screen, R.id.video));
        sent("/object_tracking/enter");
        flip(screen, R.id.switch_button);
        sent("/object_tracking/set_running", data(true));
        // The ratio 1.6 passed here equals 640/400 for this id's stream; the line-follow test uses
        // 1.33, that is 640/480.
        LegSteps.colourPick(screen, "/object_tracking", 1.6);
        screen.onBackPressed();
        sent("/object_tracking/exit");
    }

    @Test
    public void lineFollowPicksAColourOnA480StreamAndSetsTheThreshold() {
        Activity screen = open(JetHexaROS2HomePageActivity.class, ID_480, 4, JetHexaROS2LineFollowActivity.class);
        assertEquals(stream("/line_following/image_result"), url(screen, R.id.video));
        sent("/line_following/enter");
        LegSteps.colourPick(screen, "/line_following", 1.33);
        ((android.widget.SeekBar) screen.findViewById(R.id.color_seekbar)).setProgress(0);
        sent("/line_following/set_threshold", data(0.05));
        ScreenHelper.tap(screen, R.id.left_button);
        sent("/line_following/exit");
    }

    @Test
    public void gestureEntersAndStartsAndStops() {
        Activity screen = open(JetHexaROS2HomePageActivity.class, ID_480, 5, JetHexaROS2GestureActivity.class);
        // The video comes from hand_trajectory, while the service calls go to hand_gesture.
        assertEquals(stream("/hand_trajectory/image_result"), url(screen, R.id.video));
        sent("/hand_gesture/enter");
        flip(screen, R.id.switch_button);
        sent("/hand_gesture/set_running", data(true));
        flip(screen, R.id.switch_button);
        sent("/hand_gesture/set_running", data(false));
        screen.onBackPressed();
        sent("/hand_gesture/exit");
    }

    @Test
    public void largeModelSetsTheKeysThenRuns() {
        Activity screen = open(JetHexaROS2HomePageActivity.class, ID_480, 6, JetHexaLargeModelActivity.class);
        // The asserted stream path has no leading slash, unlike the other screens' paths.
        assertEquals(stream("llm_control/result_image"), url(screen, R.id.video));
        sent("/llm_control/enter");
        // Opening the screen enters llm_control and then asks the robot whether an API key is set.
        sent("/lm_app/check_api_key");

        // English robots take both keys.
        setKeys(screen, "llm-1", "vllm-1");
        // Both keys arrive in a single set_api_key message, and the set_ok toast confirms it.
        JsonObject keys = sent("/lm_app/set_api_key");
        assertEquals("llm-1", keys.get("llm_key").getAsString());
        assertEquals("vllm-1", keys.get("vllm_key").getAsString());
        LegSteps.waitForToast(screen, R.string.set_ok);

        // The next check finds the key, so the switch now starts the model.
        ScreenHelper.robot.clear();
        // Pause and resume exit llm_control and check the key again; the test then waits for the
        // static Parameters.llmKey to hold the key before flipping the switch.
        LegSteps.controller(screen).pause().resume();
        sent("/llm_control/exit");
        ScreenHelper.waitUntil(() -> "llm-1".equals(Parameters.llmKey));
        flip(screen, R.id.switch_button);
        sent("/llm_control/set_running", data(true));
    }

    @Test
    public void largeModelRefusesToRunWithoutNetworkAndShowsTheRobotsKeyError() {
        // The key check fails, so flipping the switch shows the network toast, the switch falls
        // back to off, and set_running true is never sent.
        ScreenHelper.robot.setFailing("/lm_app/check_api_key");
        Activity screen = open(JetHexaROS2HomePageActivity.class, ID_480, 6, JetHexaLargeModelActivity.class);
        sent("/lm_app/check_api_key");
        flip(screen, R.id.switch_button);
        assertEquals(screen.getString(R.string.network_disconect_tip), LegSteps.toast());
        LegSteps.settle();
        assertFalse(((SwitchButton) screen.findViewById(R.id.switch_button)).isChecked());
        LegSteps.assertNone("/llm_control/set_running", data(true));

        // Calling setFailing with no arguments ends the failures. An empty llm key is still sent,
        // and the robot's own error text appears as the toast.
        ScreenHelper.robot.setFailing();
        setKeys(screen, "", "vllm-1");
        sent("/lm_app/set_api_key");
        ScreenHelper.waitUntil(() -> "llm_key is empty".equals(LegSteps.toast()));
    }

    /** The key button's dialog, filled in and confirmed. */
    private static void setKeys(Activity screen, String llmKey, String vllmKey) {
        // Opens the key dialog, fills both fields and presses its right button to confirm.
        ScreenHelper.tap(screen, R.id.larger_model_key);
        View dialog = LegSteps.popup();
        ((EditText) dialog.findViewById(R.id.llm_key_input)).setText(llmKey);
        ((EditText) dialog.findViewById(R.id.vllm_key_input)).setText(vllmKey);
        dialog.findViewById(R.id.dialog_right_btn).performClick();
    }

    /** The video view is sized to the stream: 640 wide by streamHeight high. */
    private static void assertAspect(Activity screen, int streamHeight) {
        // Runs pending main-thread work so the video view's layout params are set before they are
        // read. For example, a 480 stream must give width/height within 0.02 of 1.33.
        ScreenHelper.idle();
        ViewGroup.LayoutParams size = screen.findViewById(R.id.video).getLayoutParams();
        assertEquals(640.0 / streamHeight, (double) size.width / size.height, 0.02);
    }
}
