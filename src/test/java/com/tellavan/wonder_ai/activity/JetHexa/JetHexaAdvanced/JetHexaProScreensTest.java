/*
 * Exercises each JetHexa Pro screen in Robolectric. Screens are opened through the same home-page
 * tile or set_button path the app uses; the patrol screen is started directly instead. sent(topic,
 * predicate) waits for a matching message on the robot side and returns its JSON so fields can be
 * checked, while assertNone proves a message never went out. ScreenHelper.robot.setFailing makes
 * chosen services fail so the error toasts can be tested, and clear forgets earlier traffic. The
 * @After hook closes every screen LegSteps opened.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaAdvanced;

import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.data;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.flip;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.is;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.json;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.num;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.open;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.press;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.sent;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.stream;
import static com.tellavan.wonder_ai.activity.JetHexa.LegSteps.url;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tellavan.wonder_ai.ScreenHelper;
import com.tellavan.wonder_ai.activity.JetHexa.LegSteps;
import com.tellavan.wonder_ai.db.CommandDAO;
import com.tellavan.wonderai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/**
 * The JetHexa Pro screens, each started the way the program starts it (its home page with the
 * extras the device search passes, the tile tapped), against the stand-in robot on 127.0.0.1;
 * the patrol screen, which nothing opens, with the extras it reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = LegSteps.LANDSCAPE)
public class JetHexaProScreensTest {
    /**
     * Device id handed to every screen as its extra.
     */
    static final String ID = "JETHEXAPRO_1";
    /**
     * Walking topic. The gait field picks the command: -5 is sent on connect, 2 walks or turns, 0
     * stops and -2 is the stand/reset.
     */
    static final String TRAVELING = "/jethexa_controller/traveling";
    private static final String RUN_ACTIONSET = "/jethexa_controller/run_actionset";
    /**
     * Prefix for the colour-threshold services; each test appends the service name, such as
     * "enter" or "get_range".
     */
    private static final String LAB = "/lab_config_manager/";

    @After
    public void closeScreens() {
        LegSteps.closeAll();
    }

    @Test
    public void controlResetsOnConnectWalksStandsAndRestartsTheBringup() {
        Activity screen = open(JetHexaProHomePageActivity.class, ID, 0, JetHexaProControlActivity.class);
        assertEquals(stream("/camera/rgb/image_raw"), url(screen, R.id.video));
        // Before any input, connecting must already have sent the gait -5 reset.
        sent(TRAVELING, is("gait", -5));

        // Stick at 90 produces a walk with stride 30, height 20, direction 0 and time 0.68, each
        // compared exactly.
        LegSteps.stick(screen, 90);
        JsonObject walk = sent(TRAVELING, is("gait", 2));
        assertEquals(30, num(walk, "stride"), 0);
        assertEquals(20, num(walk, "height"), 0);
        assertEquals(0, num(walk, "direction"), 0);
        assertEquals(0.68, num(walk, "time"), 0);
        // Letting go of the stick must send gait 0, which stops the walk.
        LegSteps.releaseStick(screen);
        sent(TRAVELING, is("gait", 0));

        // The middle button sends the -2 stand with a time of 1.
        ScreenHelper.tap(screen, R.id.ibtn_middle1);
        assertEquals(1, num(sent(TRAVELING, is("gait", -2)), "time"), 0);
        // A message that only names the topic is enough here, because the restart carries nothing
        // the test checks.
        ScreenHelper.tap(screen, R.id.reset_mode);
        sent("/restart_jethexa_bringup");
    }

    @Test
    public void controlStopsATurnWhoseTouchIsCancelled() {
        Activity screen = open(JetHexaProHomePageActivity.class, ID, 0, JetHexaProControlActivity.class);
        sent(TRAVELING, is("gait", -5));
        // Holding the left turn button turns in place with a rotation of 0.1884, compared to
        // within 1e-9.
        LegSteps.touch(screen.findViewById(R.id.ibtn_left1), MotionEvent.ACTION_DOWN);
        assertEquals(0.1884, num(sent(TRAVELING, is("gait", 2)), "rotation"), 1e-9);
        // The system takes the finger away (a dialog, a notification shade): the turn must end too.
        LegSteps.touch(screen.findViewById(R.id.ibtn_left1), MotionEvent.ACTION_CANCEL);
        // A cancelled touch must send the same gait 0 stop that lifting the finger would.
        sent(TRAVELING, is("gait", 0));
    }

    @Test
    public void showModePlaysAStoredActionAUserActionAndBalances() {
        // Stores a user action before the screen opens so it is there when the screen reads it; it
        // is later played as spin.d6a.
        new CommandDAO(RuntimeEnvironment.getApplication(), "JetHexa").add(1, "Spin", "spin");
        Activity screen = open(JetHexaProHomePageActivity.class, ID, 1, JetHexaProShowModeActivity.class);
        // Opening show mode enters the self-balancing service.
        sent("/self_balancing/enter");

        // action_3 plays bow.d6a, with repeat checked to be exactly 1.
        ScreenHelper.tap(screen, R.id.action_3);
        JsonObject bow = sent(RUN_ACTIONSET, is("action_path", "bow.d6a"));
        assertEquals(1, num(bow, "repeat"), 0);
        ScreenHelper.tap(screen, R.id.custom);
        // Entry 0 of the custom popup is the action stored above.
        LegSteps.pickFromPopup(0);
        sent(RUN_ACTIONSET, is("action_path", "spin.d6a"));

        // The balance switch starts self-balancing, and leaving the screen exits the service.
        flip(screen, R.id.switch_button);
        sent("/self_balancing/set_running", data(true));
        screen.onBackPressed();
        sent("/self_balancing/exit");
    }

    @Test
    public void radarEntersSetsItsParametersAndRunsOneModeAtATime() {
        Activity screen = open(JetHexaProHomePageActivity.class, ID, 2, JetHexaProRadarActivity.class);
        // On opening, the radar screen enters the lidar app, sends its three parameters as a JSON
        // array, then sends the -2 stand.
        sent("/lidar_app/enter");
        sent("/lidar_app/set_parameters", json("data", "[0.5,90,0.08]"));
        sent(TRAVELING, is("gait", -2));

        // Avoid runs mode 1 and follow runs mode 2. Turning follow on while avoid is on switches
        // straight to 2, with no 0 sent in between.
        flip(screen, R.id.avoid_switch_button);
        sent("/lidar_app/set_running", data(1));
        flip(screen, R.id.follow_switch_button);
        sent("/lidar_app/set_running", data(2));
        LegSteps.assertNone("/lidar_app/set_running", data(0));
        // The back arrow exits the lidar app, just as the system back key does on the other
        // screens.
        ScreenHelper.tap(screen, R.id.left_button);
        sent("/lidar_app/exit");
    }

    @Test
    public void gestureEntersRaisesTheHeadAndStartsAndStops() {
        Activity screen = open(JetHexaProHomePageActivity.class, ID, 3, JetHexaProGestureActivity.class);
        assertEquals(stream("/hand_gesture/image_result"), url(screen, R.id.video));
        sent("/hand_gesture/enter");
        // Entering gesture mode also sets the head's absolute rotation; its y must be 0.3.
        JsonObject head = sent("/jethexa_controller/set_head_absolute");
        assertEquals(0.3, num(head.getAsJsonObject("rotation"), "y"), 0);

        flip(screen, R.id.switch_button);
        sent("/hand_gesture/set_running", data(true));
        // Starting gesture control shows the start_control toast.
        assertEquals(screen.getString(R.string.start_control), LegSteps.toast());
        flip(screen, R.id.switch_button);
        sent("/hand_gesture/set_running", data(false));
        screen.onBackPressed();
        sent("/hand_gesture/exit");
    }

    @Test
    public void thresholdShowsTheRobotsRangeStepsItAndSaves() {
        Activity home = ScreenHelper.start(JetHexaProHomePageActivity.class, ID);
        ScreenHelper.tap(home, R.id.set_button);
        // The threshold screen is opened from the home page's set_button.
        Activity screen = LegSteps.openNext(home, JetHexaProSetThresholdActivity.class);
        assertEquals(stream("/camera/rgb/image_raw"), url(screen, R.id.video));
        sent(LAB + "enter");
        // Blue comes first of the listed colours; its range is shown and sent back as the live one.
        sent(LAB + "get_range", is("color_name", "blue"));
        // The range arrives asynchronously, so the test waits until blue's B max shows 110 before
        // checking the set_range echo.
        ScreenHelper.waitUntil(() -> text(screen, R.id.B_max_value).equals("110"));
        sent(LAB + "set_range", json("max", "[255,255,110]"));
        assertEquals(stream("/lab_config_manager/image_result"), url(screen, R.id.colorVideo));

        // One press on B max minus shows 109 and sends [255,255,109]; the add press then brings it
        // back to 110.
        press(screen, R.id.B_max_minus);
        assertEquals("109", text(screen, R.id.B_max_value));
        sent(LAB + "set_range", json("max", "[255,255,109]"));
        press(screen, R.id.B_max_add);
        // Saving stashes blue's range first and then writes to disk, and success is shown as a
        // toast.
        ScreenHelper.tap(screen, R.id.save_btn);
        sent(LAB + "stash_range", is("color_name", "blue"));
        sent(LAB + "save_to_disk");
        LegSteps.waitForToast(screen, R.string.save_success);

        // The red button loads red's range; its A min must show 150.
        screen.findViewById(R.id.red_btn).performClick();
        ScreenHelper.waitUntil(() -> text(screen, R.id.A_min_value).equals("150"));
        screen.onBackPressed();
        sent(LAB + "exit");
    }

    @Test
    public void thresholdReportsTheRobotsFailures() {
        // Both get_range and save_to_disk fail, so opening the screen and saving each show their
        // own error toast.
        ScreenHelper.robot.setFailing(LAB + "get_range", LAB + "save_to_disk");
        Activity screen = LegSteps.startDirectly(JetHexaProSetThresholdActivity.class, ID);
        LegSteps.waitForToast(screen, R.string.get_color_range_erro);
        ScreenHelper.tap(screen, R.id.save_btn);
        LegSteps.waitForToast(screen, R.string.save_fail);
    }

    @Test
    public void thresholdSaveWithoutAColourListSendsNothing() {
        // With no colour list fetched, save has nothing to stash; the predicate d -> true matches
        // any message, so none may appear.
        ScreenHelper.robot.setFailing(LAB + "get_all_color_name");
        Activity screen = LegSteps.startDirectly(JetHexaProSetThresholdActivity.class, ID);
        LegSteps.waitForToast(screen, R.string.get_color_list_erro);
        ScreenHelper.tap(screen, R.id.save_btn);
        LegSteps.assertNone(LAB + "stash_range", d -> true);
    }

    @Test
    public void patrolWalksTheDrawnShapeAndStops() {
        JetHexaProPatrolActivity screen = LegSteps.startDirectly(JetHexaProPatrolActivity.class, ID);
        // The patrol helper sends over the screen's client, so the test waits until the client
        // exists and is open.
        ScreenHelper.waitUntil(() -> screen.client != null && screen.client.isOpen());
        LegSteps.patrol(screen, TRAVELING);
    }

    /**
     * Reads a TextView's current text; the value views here hold plain numbers such as "110".
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
