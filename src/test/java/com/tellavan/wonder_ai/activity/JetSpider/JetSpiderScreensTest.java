/*
 * Drives each JetSpider screen under Robolectric in landscape with the device id JETSPIDER_1 and
 * checks the messages each screen sends to the robot. Most tests reach a screen through open,
 * which starts SpiderHomePageActivity and follows a tile by index: 0 control, 1 show mode, 2
 * lidar, 3 line follow, 4 object tracking and 5 gesture. SpiderShowModeActivity2 is reached
 * through startDirectly instead. Assertions go through LegSteps.sent, which returns the data of a
 * message sent on a given path that passes a given condition, so the tests can read fields from
 * it. Screens opened in one test are ended by closeScreens before the next test runs.
 */
package com.tellavan.wonder_ai.activity.JetSpider;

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
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tellavan.wonder_ai.ScreenHelper;
import com.tellavan.wonder_ai.activity.JetHexa.LegSteps;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.db.CommandDAO;
import com.tellavan.wonderai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/**
 * The JetSpider screens, each started the way the program starts it: the device search opens the
 * home page for a JETSPIDER id, a tile opens the screen; SpiderShowModeActivity2, which nothing
 * opens, with the extras it reads. All against the stand-in robot on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = LegSteps.LANDSCAPE)
public class JetSpiderScreensTest {
    /**
     * Device id handed to every screen and reported by the robot in the search test.
     */
    private static final String ID = "JETSPIDER_1";
    /**
     * Walking path: gait -5 is expected on connect and on pause, and gait 2 while the stick is
     * held.
     */
    private static final String TRAVELING = "/controller/traveling";
    /**
     * Path that plays an action set; action_path names the action to play.
     */
    private static final String RUN_ACTIONSET = "/controller/run_actionset";

    /**
     * Ends all screens a test opened so none of them carries over into the next test.
     */
    @After
    public void closeScreens() {
        LegSteps.closeAll();
    }

    @Test
    public void theSearchOpensTheSpiderHomeForAJetSpiderId() {
        // Sets the id the robot reports before the search starts, so tapFound has an entry to tap.
        ScreenHelper.robot.setDeviceId(ID);
        Activity search = ScreenHelper.start(SearchDeviceActivity.class, null);
        // Only the class named by the resulting intent is checked; the home page itself is not
        // started here.
        assertEquals(SpiderHomePageActivity.class.getName(), LegSteps.tapFound(search, ID).getComponent().getClassName());
    }

    @Test
    public void controlResetsOnConnectWalksMovesTheClawAndResetsOnLeaving() {
        // Tile 0 of the home page opens the control screen.
        Activity screen = open(SpiderHomePageActivity.class, ID, 0, SpiderControlActivity.class);
        assertEquals(stream("/depth_cam/rgb/image_raw"), url(screen, R.id.video));
        // On connect the screen sends a gait -5 stop, then a servo pose with duration 1.5 whose
        // sixth entry has id 24 and whose second entry has position 52.
        sent(TRAVELING, is("gait", -5));
        JsonObject reset = sent("/servo_controller");
        assertEquals(1.5, num(reset, "duration"), 0);
        JsonArray pose = reset.getAsJsonArray("position");
        assertEquals(24, pose.get(5).getAsJsonObject().get("id").getAsInt());
        assertEquals(52, pose.get(1).getAsJsonObject().get("position").getAsInt());

        // Holding the stick at 90 must produce a gait 2 walk with stride 45 and height 30.
        LegSteps.stick(screen, 90);
        JsonObject walk = sent(TRAVELING, is("gait", 2));
        assertEquals(45, num(walk, "stride"), 0);
        assertEquals(30, num(walk, "height"), 0);

        // The arm panel is shown before right_1 is pressed; the claw message is told apart from
        // the reset pose by its 0.02 duration, and its position 2 is also shown on slider1_value.
        ScreenHelper.tap(screen, R.id.show_arm);
        LegSteps.press(screen, R.id.right_1);
        JsonObject claw = sent("/servo_controller", d -> num(d, "duration") == 0.02).getAsJsonArray("position")
                .get(0).getAsJsonObject();
        assertEquals(24, claw.get("id").getAsInt());
        assertEquals(2, claw.get("position").getAsInt());
        assertEquals("2", ((TextView) screen.findViewById(R.id.slider1_value)).getText().toString());

        // Clearing the recorded messages makes the gait -5 and the 1.5 s pose found below come
        // from pause rather than from the reset on connect.
        ScreenHelper.robot.clear();
        LegSteps.controller(screen).pause();
        sent(TRAVELING, is("gait", -5));
        sent("/servo_controller", d -> num(d, "duration") == 1.5);
    }

    @Test
    public void showModePlaysAStoredActionAUserActionAndBalances() {
        // Stores one JetSpider user action so the custom popup has an entry at index 0, which
        // plays the path spin.
        new CommandDAO(RuntimeEnvironment.getApplication(), "JetSpider").add(1, "Spin", "spin");
        Activity screen = open(SpiderHomePageActivity.class, ID, 1, SpiderShowModeActivity.class);
        sent("/self_balancing/enter");
        ScreenHelper.tap(screen, R.id.action_1);
        // The built-in action_1 button plays greet with interrupt set to true.
        assertEquals(true, sent(RUN_ACTIONSET, is("action_path", "greet")).get("interrupt").getAsBoolean());
        ScreenHelper.tap(screen, R.id.custom);
        LegSteps.pickFromPopup(0);
        sent(RUN_ACTIONSET, is("action_path", "spin"));
        // Turning the switch on sends set_running true; going back sends exit.
        flip(screen, R.id.switch_button);
        sent("/self_balancing/set_running", data(true));
        screen.onBackPressed();
        sent("/self_balancing/exit");
    }

    @Test
    public void showMode2StopsTogglesBalanceAndPlaysUserActionsAsD6a() {
        // Same stored action as in show mode, which this screen must play as spin.d6a rather than
        // spin.
        new CommandDAO(RuntimeEnvironment.getApplication(), "JetSpider").add(1, "Spin", "spin");
        Activity screen = LegSteps.startDirectly(SpiderShowModeActivity2.class, ID);
        sent("/self_balancing/enter");
        ScreenHelper.tap(screen, R.id.stop_btn);
        sent(RUN_ACTIONSET, is("action_path", "stop"));
        ScreenHelper.tap(screen, R.id.custom);
        LegSteps.pickFromPopup(0);
        sent(RUN_ACTIONSET, is("action_path", "spin.d6a"));

        // The balance button toggles: the first click sends true and shows close_self_balance, the
        // second sends false and shows open_self_balance.
        TextView balance = screen.findViewById(R.id.self_balance_btn);
        balance.performClick();
        sent("/self_balancing/set_running", data(true));
        assertEquals(screen.getString(R.string.close_self_balance), balance.getText().toString());
        balance.performClick();
        sent("/self_balancing/set_running", data(false));
        assertEquals(screen.getString(R.string.open_self_balance), balance.getText().toString());
    }

    @Test
    public void lidarEntersSetsItsParametersStandsAndAvoids() {
        // Lidar is tile 2; it sends enter, three parameters, then gait -2 on the
        // rospider_controller path rather than the controller path.
        Activity screen = open(SpiderHomePageActivity.class, ID, 2, SpiderLidarActivity.class);
        assertEquals(stream("/depth_cam/rgb/image_raw"), url(screen, R.id.video));
        sent("/lidar_app/enter");
        sent("/lidar_app/set_param", json("data", "[0.5,90,0.08]"));
        sent("/rospider_controller/traveling", is("gait", -2));
        // The avoid switch sends set_running with the number 1 rather than a boolean; left_button
        // leaves the screen and sends exit.
        flip(screen, R.id.avoid_switch_button);
        sent("/lidar_app/set_running", data(1));
        ScreenHelper.tap(screen, R.id.left_button);
        sent("/lidar_app/exit");
    }

    @Test
    public void lineFollowPicksAColourAndSetsTheThreshold() {
        // Line follow is tile 3 and shows the line_following result stream.
        Activity screen = open(SpiderHomePageActivity.class, ID, 3, SpiderLineFollowActivity.class);
        assertEquals(stream("/line_following/image_result"), url(screen, R.id.video));
        sent("/line_following/enter");
        flip(screen, R.id.switch_button);
        sent("/line_following/set_running", data(true));
        // Runs the colour pick flow under the /line_following prefix.
        LegSteps.colourPick(screen, "/line_following", 1.6);
        ((SeekBar) screen.findViewById(R.id.color_seekbar)).setProgress(0);
        // A threshold slider at 0 must give a threshold of 0.05.
        sent("/line_following/set_threshold", data(0.05));
        ScreenHelper.tap(screen, R.id.left_button);
        sent("/line_following/exit");
    }

    @Test
    public void lineFollowTakesTheColourUnderThePickerWhereItFirstStands() {
        Activity screen = open(SpiderHomePageActivity.class, ID, 3, SpiderLineFollowActivity.class);
        sent("/line_following/enter");
        // Robolectric's WebView stays 0 x 0; a real one fills its frame (match_parent).
        View video = screen.findViewById(R.id.video);
        // Gives the video its parent's size so that the picker's first position has real
        // coordinates.
        video.setRight(((View) video.getParent()).getWidth());
        video.setBottom(((View) video.getParent()).getHeight());
        // Tapped twice without touching the video: the first tap shows the picker and the second
        // confirms it where it first appeared.
        ScreenHelper.tap(screen, R.id.choose_color_btn);
        ScreenHelper.tap(screen, R.id.choose_color_btn);
        JsonObject point = sent("/line_following/set_target_color").getAsJsonObject("data");
        // y is the picker's height as a fraction, computed with integer division: a height of 400
        // expects 200/400 = 0.5, and a height of 401 expects 200/401 ≈ 0.4988, each within 0.0051.
        assertEquals((video.getHeight() / 2) / (double) video.getHeight(), num(point, "y"), 0.0051);
    }

    @Test
    public void objTrackingPicksAColour() {
        // Object tracking is tile 4.
        Activity screen = open(SpiderHomePageActivity.class, ID, 4, SpiderObjTracking.class);
        assertEquals(stream("/object_tracking/image_result"), url(screen, R.id.video));
        sent("/object_tracking/enter");
        LegSteps.colourPick(screen, "/object_tracking", 1.6);
        screen.onBackPressed();
        sent("/object_tracking/exit");
    }

    @Test
    public void colourPickAsksTenTimesThenGivesUpWhenTheRobotHasNoColour() throws Exception {
        // Makes the robot fail every get_target_color request, so the screen never gets a colour
        // back.
        ScreenHelper.robot.setFailing("get_target_color");
        Activity screen = open(SpiderHomePageActivity.class, ID, 4, SpiderObjTracking.class);
        sent("/object_tracking/enter");
        int h = 200;
        LegSteps.pickColour(screen, "/object_tracking", h / 2f, h / 2f + 80);
        // Waits for ten requests, then sleeps past another poll step and drains the main looper; a
        // count that is still ten shows the screen stopped asking.
        ScreenHelper.waitUntil(() -> LegSteps.count("/object_tracking/get_target_color") == 10);
        Thread.sleep(200);
        ScreenHelper.idle();
        assertEquals(10, LegSteps.count("/object_tracking/get_target_color"));
        // No success toast may have been shown.
        assertNotEquals(screen.getString(R.string.getting_color_success), LegSteps.toast());
    }

    @Test
    public void gestureEntersRaisesTheHeadAndStartsAndStops() {
        Activity screen = open(SpiderHomePageActivity.class, ID, 5, SpiderGestureActivity.class);
        assertEquals(stream("/hand_trajectory/image_result"), url(screen, R.id.video));
        sent("/hand_gesture/enter");
        // On entry the head rotation y is set to 0.3.
        assertEquals(0.3, num(sent("/controller/set_head_absolute").getAsJsonObject("rotation"), "y"), 0);
        // Switching on and then off sends true and then false; going back sends exit.
        flip(screen, R.id.switch_button);
        sent("/hand_gesture/set_running", data(true));
        flip(screen, R.id.switch_button);
        sent("/hand_gesture/set_running", data(false));
        screen.onBackPressed();
        sent("/hand_gesture/exit");
    }
}
