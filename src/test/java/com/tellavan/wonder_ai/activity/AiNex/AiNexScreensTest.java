/*
 * Drives each AiNex screen in Robolectric and checks the JSON-RPC calls that ScreenHelper.robot
 * recorded, matched by method name and parsed JSON params. Every test calls open first, which
 * clears the robot's log, builds the activity with the deviceip extra, keeps its controller for
 * teardown, waits for LoadFunc with the screen's function number and checks the stream URL.
 * Gestures go through ScreenHelper.touch and tap or the local swipe, doubleTap and flip helpers,
 * which dispatch MotionEvents and then idle so handlers and timers can run. sent blocks until a
 * matching call arrives, while count only tallies the calls already logged, so a test acts first
 * and then calls sent or count. Because the log is shared, tests clear it between steps that
 * expect the same call twice.
 */
package com.tellavan.wonder_ai.activity.AiNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.tellavan.wonder_ai.ScreenHelper;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonderai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import robot.StandInRobot;

/**
 * The AiNex screens (JSON-RPC on the robot's port 9030, video on 8080). Nothing in the app opens
 * them, so each is started directly with deviceip=127.0.0.1, as its host would; the checks are the
 * RPC calls that reached the stand-in robot and the stream the WebView loads.
 */
@RunWith(RobolectricTestRunner.class)
public class AiNexScreensTest {
    /**
     * Controllers built by open, in the order they were opened; closeScreens walks this list.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        // Called with no method names, so the robot confirms every call again, which undoes
        // setFailing("RunAction") from the resend test before the next test begins.
        ScreenHelper.robot.setFailing();
        for (ActivityController<? extends Activity> screen : screens) {
            // Screens already destroyed are skipped, so no controller drives the lifecycle a
            // second time.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    @Test
    public void controlWalksWithTheJoystickAndLeavesWithUnload() {
        AiNex_Control_Activity screen = open(AiNex_Control_Activity.class, 1);
        View stick = screen.findViewById(R.id.hand_shake);
        // A press at the top centre of the joystick, 10% of its height down, means forward and is
        // sent as RunAction ['1','0']; the release sends ['0','1'].
        ScreenHelper.touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, stick.getHeight() * 0.1f);
        sent("RunAction", "['1','0']");
        // Clearing the log means the following wait can only be met by a call made after the
        // release.
        ScreenHelper.robot.clear();
        ScreenHelper.touch(stick, MotionEvent.ACTION_UP, stick.getWidth() / 2f, stick.getHeight() * 0.1f);
        sent("RunAction", "['0','1']");
        // The turn buttons turn while held.
        View turn = screen.findViewById(R.id.ibtn_left1);
        ScreenHelper.touch(turn, MotionEvent.ACTION_DOWN, 1, 1);
        sent("RunAction", "['7','0']");
        // Without this clear, the ['0','1'] from the joystick release would already satisfy the
        // next wait.
        ScreenHelper.robot.clear();
        ScreenHelper.touch(turn, MotionEvent.ACTION_UP, 1, 1);
        sent("RunAction", "['0','1']");
        ScreenHelper.tap(screen, R.id.bt_3);
        sent("StandUp", "[]");
        ScreenHelper.tap(screen, R.id.left_button);
        sent("UnloadFunc", "[]");
        // The back button sends UnloadFunc before the screen finishes, so both hold by the time
        // UnloadFunc is seen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void controlActionMenuRunsPresetAndCustomActions() {
        AiNex_Control_Activity screen = open(AiNex_Control_Activity.class, 1);
        ScreenHelper.tap(screen, R.id.bt_1);
        // The tap on bt_1 shows the action menu, and the menu is the latest dialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.bt1).performClick();
        sent("RunAction", "['9','1']");
        // Running a preset closes the menu.
        assertTrue(!menu.isShowing());
        ScreenHelper.tap(screen, R.id.bt_1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.bt4).performClick();
        // A first start writes five default custom actions, 255 each.
        sent("RunAction", "['255','1']");
    }

    @Test
    public void customActionNumberOutOfRangeLeavesTheMenuWorking() {
        AiNex_Control_Activity screen = open(AiNex_Control_Activity.class, 1);
        // Each call to holdCustomAction opens a fresh menu and edit dialog, so the checks read
        // that menu's bt4.
        AlertDialog menu = holdCustomAction(screen);
        View edit = edit(screen).getView();
        ((TextView) edit.findViewById(R.id.dance_add_action)).setText("99999999999");
        edit.findViewById(R.id.dialog_right_btn).performClick();
        // Idling lets posted UI updates run before the label is read.
        ScreenHelper.idle();
        assertEquals(screen.getString(R.string.custom), ((TextView) menu.findViewById(R.id.bt4)).getText().toString());
    }

    @Test
    public void customActionSavedOverAShortConfigFileKeepsTheInput() throws Exception {
        AiNex_Control_Activity screen = open(AiNex_Control_Activity.class, 1);
        AlertDialog menu = holdCustomAction(screen);
        View edit = edit(screen).getView();
        ((TextView) edit.findViewById(R.id.dance_add_title)).setText("jump");
        ((TextView) edit.findViewById(R.id.dance_add_action)).setText("7");
        // Three entries in place of five: the defaults are written, with the input in its slot.
        Files.write(new File(screen.getFilesDir(), "config.dat").toPath(),
                "name:a action:1;name:b action:2;name:c action:3;".getBytes());
        // The save runs against the three-entry file that was just written.
        edit.findViewById(R.id.dialog_right_btn).performClick();
        ScreenHelper.idle();
        assertEquals("jump", ((TextView) menu.findViewById(R.id.bt4)).getText().toString());
    }

    @Test
    public void unconfirmedRunActionIsResentUntilTheRobotConfirmsIt() throws Exception {
        // ibtn_middle1 sends RunAction ['0','1']. While RunAction is refused, the screen must send
        // it again, so the first wait needs two or more copies.
        AiNex_Control_Activity screen = open(AiNex_Control_Activity.class, 1);
        ScreenHelper.robot.setFailing("RunAction");
        ScreenHelper.tap(screen, R.id.ibtn_middle1);
        ScreenHelper.waitUntil(() -> count("RunAction", "['0','1']") >= 2);
        int refused = count("RunAction", "['0','1']");
        // Once calls are confirmed, at least one more copy must arrive, and it is the one that
        // gets confirmed.
        ScreenHelper.robot.setFailing();
        ScreenHelper.waitUntil(() -> count("RunAction", "['0','1']") > refused);
        // Once confirmed, the resending stops.
        waitMs(600);
        // This count is taken after 600 ms of timers; a second 600 ms must add nothing.
        int settled = count("RunAction", "['0','1']");
        waitMs(600);
        assertEquals(settled, count("RunAction", "['0','1']"));
    }

    @Test
    public void headSwipesStepTheServosWithinLimitsAndDoubleTapResets() {
        AiNex_Control_Activity screen = open(AiNex_Control_Activity.class, 1);
        View video = screen.findViewById(R.id.video);
        // An upward swipe moves servo 20 one step from 500 to 510, and a leftward swipe moves
        // servo 19 the same way.
        swipe(video, 0, -200);
        sent("SetBusServoPulse", "[20,1,20,510]");
        swipe(video, -200, 0);
        sent("SetBusServoPulse", "[20,1,19,510]");
        // Tilt runs 150..800 in steps of 10: 29 more swipes up reach 800, the next one only vibrates.
        for (int i = 0; i < 30; i++) {
            // The first 29 of these swipes go from 510 to 800 (510 + 29 × 10), so the 30th would
            // be 810, which is above the limit.
            swipe(video, 0, -200);
        }
        doubleTap(video);
        // A double tap sends both servos back to 500 in one call.
        sent("SetBusServoPulse", "[1000,2,19,500,20,500]");
        // Exactly one call reached 800 and none went past it.
        assertEquals(1, count("SetBusServoPulse", "[20,1,20,800]"));
        assertEquals(0, count("SetBusServoPulse", "[20,1,20,810]"));
    }

    @Test
    public void automaticKickTakesABallColourOnlyWhileKicking() {
        // Function 2. Before kicking is switched on, a colour tap only shows a toast.
        AiNex_Automatic_Kick_Activity screen = open(AiNex_Automatic_Kick_Activity.class, 2);
        ScreenHelper.tap(screen, R.id.bt_red);
        assertEquals(screen.getString(R.string.please_open_kick), ShadowToast.getTextOfLatestToast());
        flip(screen);
        sent("StartFunc", "[]");
        ScreenHelper.tap(screen, R.id.bt_red);
        sent("SetBallColor", "['red']");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color_red).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_color).getVisibility());
        flip(screen);
        sent("StopFunc", "[]");
        // Green is tapped after StopFunc, so it must not send a colour.
        ScreenHelper.tap(screen, R.id.bt_green);
        ScreenHelper.tap(screen, R.id.left_button);
        sent("UnloadFunc", "[]");
        // Calls reach the robot in order, so a colour sent after stopping would be here by now.
        assertEquals(1, count("SetBallColor", null));
    }

    @Test
    public void colourRecognitionStartsStopsAndKeepsTheRobotAwake() {
        // Function 3.
        AiNex_Color_Reconize_Activity screen = open(AiNex_Color_Reconize_Activity.class, 3);
        flip(screen);
        sent("StartFunc", "[]");
        // A Heartbeat every 2.1 s keeps the function running on the robot.
        sent("Heartbeat", "[]");
        flip(screen);
        sent("StopFunc", "[]");
        // Back also unloads the function, just as the left button does on the other screens.
        screen.onBackPressed();
        sent("UnloadFunc", "[]");
    }

    @Test
    public void lineTrackingFollowsTheChosenLineColour() {
        // Function 4.
        AiNex_Line_Tracking_Activity screen = open(AiNex_Line_Tracking_Activity.class, 4);
        flip(screen);
        sent("StartFunc", "[]");
        ScreenHelper.tap(screen, R.id.bt_white);
        sent("SetVisualPatrolColor", "['white']");
        ScreenHelper.tap(screen, R.id.left_button);
        sent("UnloadFunc", "[]");
    }

    @Test
    public void colourTrackingFollowsTheChosenColour() {
        // Function 5. A colour tap before tracking is on only shows a toast.
        AiNex_Color_Tracking_Activity screen = open(AiNex_Color_Tracking_Activity.class, 5);
        ScreenHelper.tap(screen, R.id.bt_blue);
        assertEquals(screen.getString(R.string.please_open_tracking), ShadowToast.getTextOfLatestToast());
        flip(screen);
        sent("StartFunc", "[]");
        ScreenHelper.tap(screen, R.id.bt_blue);
        sent("SetTargetTrackingColor", "['blue']");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color_blue).getVisibility());
    }

    @Test
    public void faceRecognitionTiltsTheHeadAndResetsIt() {
        // Function 6. Head moves here are sent as SetPWMServo, not as bus servo pulses.
        AiNex_Face_Recognition_Activity screen = open(AiNex_Face_Recognition_Activity.class, 6);
        flip(screen);
        sent("StartFunc", "[]");
        View video = screen.findViewById(R.id.video);
        swipe(video, 0, -200);
        // An upward swipe takes PWM servo 1 to 1850, and the double tap returns it to 1800.
        sent("SetPWMServo", "[20,1,1,1850]");
        doubleTap(video);
        sent("SetPWMServo", "[1000,1,1,1800]");
    }

    @Test
    public void labelRecognitionStartsStopsAndTakesAPhoto() {
        // Function 7.
        AiNex_Label_Recognition_Activity screen = open(AiNex_Label_Recognition_Activity.class, 7);
        flip(screen);
        sent("StartFunc", "[]");
        flip(screen);
        sent("StopFunc", "[]");
        File photos = new File(screen.getFilesDir(), "photos");
        // The static photo path is pointed into the app's files directory, so the saved file can
        // be listed and the toast ends with that path.
        SearchDeviceActivity.photofile_path = photos.getPath();
        ScreenHelper.tap(screen, R.id.video_take_photo);
        assertEquals(screen.getString(R.string.video_take_photo_text) + photos.getPath(), ShadowToast.getTextOfLatestToast());
        assertTrue(photos.list()[0].startsWith("IMG _01  "));
        ScreenHelper.tap(screen, R.id.left_button);
        sent("UnloadFunc", "[]");
    }

    @Test
    public void stepsClimbOnTheChosenLadderColour() {
        // Function 6, the same number the face recognition screen loads.
        AiNex_Down_Up_Steps_Activity screen = open(AiNex_Down_Up_Steps_Activity.class, 6);
        // A colour tapped before StartFunc sends nothing; the check after StartFunc proves it.
        ScreenHelper.tap(screen, R.id.bt_black);
        flip(screen);
        sent("StartFunc", "[]");
        assertEquals(0, count("SetLadderColor", null));
        ScreenHelper.tap(screen, R.id.bt_black);
        sent("SetLadderColor", "['black']");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_color_black).getVisibility());
        ScreenHelper.tap(screen, R.id.left_button);
        sent("UnloadFunc", "[]");
    }

    /**
     * Starts the screen with deviceip as its host would, and checks that it loads its function
     * (LoadFunc [function]) and shows the robot's stream.
     */
    private <T extends Activity> T open(Class<T> cls, int function) {
        // The log is cleared first so that LoadFunc and later waits only see this screen's calls.
        ScreenHelper.robot.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("deviceip", ScreenHelper.IP);
        // setup() takes the activity through create, start and resume, which is when it sends
        // LoadFunc and loads the stream.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        // The controller is registered so closeScreens can destroy it after the test.
        screens.add(controller);
        sent("LoadFunc", "[" + function + "]");
        WebView video = controller.get().findViewById(R.id.video);
        // The WebView must have loaded port 8080 on the same host that was passed in deviceip.
        assertEquals("http://" + ScreenHelper.IP + ":8080/?action=stream", shadowOf(video).getLastLoadedUrl());
        return controller.get();
    }

    /** Opens the action menu and holds custom action button 4 until its edit dialog shows. */
    private static AlertDialog holdCustomAction(Activity screen) {
        // The tap opens a new action menu, and that menu is the latest dialog.
        ScreenHelper.tap(screen, R.id.bt_1);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Held about 2.5 s, a custom action button opens its edit dialog.
        ScreenHelper.touch(menu.findViewById(R.id.bt4), MotionEvent.ACTION_DOWN, 1, 1);
        // The dialog counts as shown only once its fragment is attached and its view has been
        // created.
        ScreenHelper.waitUntil(() -> edit(screen) != null && edit(screen).getView() != null);
        return menu;
    }

    private static DialogFragment edit(Activity screen) {
        // This returns null until the edit dialog has been added under the tag InputActionDialog.
        return (DialogFragment) screen.getFragmentManager().findFragmentByTag("InputActionDialog");
    }

    /** Waits for the RPC method with these params (lenient JSON, e.g. "['red']") at the robot. */
    private static void sent(String method, String params) {
        // Blocks in ScreenHelper.waitFor until a logged message matches. Calls that came before
        // the last clear are no longer in the log.
        ScreenHelper.waitFor(m -> isRpc(m, method, params));
    }

    /** How many calls of the method (with these params, or any if null) the robot got. */
    private static int count(String method, String params) {
        // This counts the matches logged so far and does not wait.
        return (int) ScreenHelper.robot.messages().stream().filter(m -> isRpc(m, method, params)).count();
    }

    private static boolean isRpc(StandInRobot.Message m, String method, String params) {
        // Only the RPC port counts. Params are compared as parsed JSON, so "['1','0']" equals the
        // array ["1","0"] but not [1,0], because quoted values are strings.
        return m.port == StandInRobot.RPC_PORT && m.name.equals(method)
                && (params == null || m.data.equals(JsonParser.parseString(params)));
    }

    /** Lets the screen's timers run for about ms milliseconds. */
    private static void waitMs(int ms) throws InterruptedException {
        // The wait runs ms / 20 rounds, so 600 gives 30 rounds of idling plus 20 ms of real sleep;
        // any remainder under 20 ms is dropped.
        for (int i = 0; i < ms / 20; i++) {
            ScreenHelper.idle();
            // The real sleep lets work on other threads move forward between idles.
            Thread.sleep(20);
        }
    }

    /** Taps the screen's switch and lets its animation end, when it reports the change. */
    private static void flip(Activity screen) {
        // Screens name their switch either switch_button or switch_button1.
        View button = screen.findViewById(R.id.switch_button);
        if (button == null) {
            button = screen.findViewById(R.id.switch_button1);
        }
        long t = SystemClock.uptimeMillis();
        // Down and up with no time between: a tap, not a drag.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events are placed at the centre of the switch.
            MotionEvent event = MotionEvent.obtain(t, t, action, button.getWidth() / 2f, button.getHeight() / 2f, 0);
            button.dispatchTouchEvent(event);
            event.recycle();
        }
        // One second of main-looper time lets the switch animation finish, and only then does the
        // switch report the change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A quick swipe across the view by dx, dy pixels from its centre. */
    private static void swipe(View view, float dx, float dy) {
        // Every swipe starts from the view's centre.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(view, t, t, MotionEvent.ACTION_DOWN, x, y);
        // The move to the midpoint comes 10 ms after the press and the release 20 ms after it.
        // With dy = -200 the finger travels 200 px up in 20 ms, which is a fast swipe.
        touch(view, t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(view, t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** Two taps 150 ms apart. */
    private static void doubleTap(View view) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(view, t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(view, t, t + 50, MotionEvent.ACTION_UP, x, y);
        // The second press comes 100 ms after the first release, well inside Android's 300 ms
        // double-tap timeout.
        touch(view, t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y);
        touch(view, t + 150, t + 200, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View view, long downTime, long time, int action, float x, float y) {
        // downTime is the same for every event of one gesture; only the event time moves forward.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Idling after each event lets the handlers the event posted run before the next event is
        // sent.
        ScreenHelper.idle();
    }
}
