/*
 * Drives the JetMax screens under Robolectric against ScreenHelper's robot. Each test starts the
 * JetMax home page, reaches a screen by a tile, the form dialog or the set button, and starts it
 * through ArmScreens.open, which keeps its controller for closeScreens to pause, stop and destroy
 * after the test. Tests then check the video URL and wait for the messages the robot got, matching
 * a subset of fields with sent or the exact texts in order with all. The private helpers turn pad
 * parts, the control screen's reset flag, servo2 payloads and threshold ranges into what the tests
 * press or assert.
 */
package com.tellavan.wonder_ai.activity.JetMax;

import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.all;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.open;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.press;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.sent;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.stream;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.tapInDialog;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.tapSwitch;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.touchAt;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.suke.widget.SwitchButton;
import com.tellavan.wonder_ai.ScreenHelper;
import com.tellavan.wonder_ai.activity.SetThresholdActivity;
import com.tellavan.wonderai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import robot.StandInRobot;

/**
 * The JetMax screens, each opened from its tile on the JetMax home page (the remote-control tile
 * through SelectJetMaxFormDialog), against the stand-in robot; robot-protocol.md 5.8, 5.12, 6.2, 6.5.
 */
@RunWith(RobolectricTestRunner.class)
public class JetMaxScreensTest {
    /**
     * Passed as deviceid to every home page; form checks that it reaches the opened control screen
     * unchanged.
     */
    private static final String ID = "JETMAX";

    @After
    public void closeScreens() {
        // setFailing() with no names is called before the screens close, so the exit calls their
        // destroy sends meet normal answers even after a test made go_home fail.
        ScreenHelper.robot.setFailing();
        ArmScreens.closeAll();
    }

    /**
     * The screen class is cast unchecked from the started intent, so a tile that opens another
     * screen fails with a ClassCastException where the result is assigned.
     */
    private static <T extends Activity> T tile(int i) {
        JetMaxHomePageActivity home = ScreenHelper.start(JetMaxHomePageActivity.class, ID);
        ArmScreens.tapTile(home, i);
        return open(home);
    }

    /** Tile 1 opens the form dialog; its form button opens one of the two control screens. */
    private static <T extends Activity> T form(int id) {
        JetMaxHomePageActivity home = ScreenHelper.start(JetMaxHomePageActivity.class, ID);
        ArmScreens.tapTile(home, 1);
        // R.id.form1 leads to JetMaxControlActivity and R.id.form2 to JetMaxControlCarActivity, as
        // the tests below use them.
        tapInDialog(home, "SelectJetMaxFormDialog", id);
        T screen = open(home);
        // The dialog hands on the device id with the IP, as every other tile does.
        assertEquals(ID, screen.getIntent().getStringExtra("deviceid"));
        return screen;
    }

    /** Presses and releases one part of the direction pad: 1 right, 2 down, 3 left, 4 up, 5 the centre. */
    private static void pad(Activity a, int part) {
        // Offsets in fractions of half the pad's shorter side, negative dy being up; part 1 is 0.8
        // of that radius right of the centre, part 5 the centre itself.
        float[][] at = {{0.8f, 0}, {0, 0.8f}, {-0.8f, 0}, {0, -0.8f}, {0, 0}};
        View pad = a.findViewById(R.id.rcv_remote);
        // Down and up at the same point, so each call is one complete press of that part.
        touchAt(pad, MotionEvent.ACTION_DOWN, at[part - 1][0], at[part - 1][1]);
        touchAt(pad, MotionEvent.ACTION_UP, at[part - 1][0], at[part - 1][1]);
    }

    /** The control screen's reset flag, set while it waits for the go_home reply. */
    private static boolean resetting(Activity a) {
        try {
            // Read by the field name as spelled in the screen; renaming the field there turns
            // every reset check into an AssertionError.
            Field f = a.getClass().getDeclaredField("resetingFlag");
            f.setAccessible(true);
            return f.getBoolean(a);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static final String SERVO2 = "/jetmax/end_effector/servo2/command";

    /** The gripper position a servo2 message carries. */
    private static int grip(StandInRobot.Message m) {
        // servo2 messages carry the position under "data"; a message of another shape throws here.
        return m.data.getAsJsonObject().get("data").getAsInt();
    }

    /** Blue's range at the stand-in with its B max set to this. */
    private static String range(int bMax) {
        // For example range(110) gives {"min":[0,0,0],"max":[255,255,110]}; all returns message
        // text, so key order and spacing must match what the screen sends exactly.
        return "{\"min\":[0,0,0],\"max\":[255,255," + bMax + "]}";
    }

    @Test
    public void positionCalibratesThroughTheStepDialog() {
        JetMaxPositonActivity a = tile(0);
        assertEquals(stream("/camera_cal/image_result"), video(a));
        // The enter call comes first; only then does the test look for set_running true.
        ScreenHelper.waitFor("/camera_cal/enter");
        sent("/camera_cal/set_running", "{\"data\":true}");

        // Each step of the dialog sends one call in turn: the first step button down, the dialog
        // button up, the OK button save.
        ScreenHelper.tap(a, R.id.first_step_btn);
        ScreenHelper.waitFor("/camera_cal/down");
        tapInDialog(a, "PositionStepDialog", R.id.dialog_btn);
        ScreenHelper.waitFor("/camera_cal/up");
        tapInDialog(a, "PositionStepDialog", R.id.ok_btn);
        ScreenHelper.waitFor("/camera_cal/save");
    }

    @Test
    public void controlMovesTheArmAndItsResetHoldsMovesUntilTheGoHomeReply() {
        JetMaxControlActivity a = form(R.id.form1);
        assertEquals(stream("/usb_cam/image_rect_color"), video(a));
        ScreenHelper.waitFor("/remote_control/enter");

        // Pad right gives x 5 with duration 0.05; sent only checks these fields, so other fields
        // may be present.
        pad(a, 1);
        sent("/jetmax/relative_command", "{\"x\":5,\"y\":0,\"z\":0,\"duration\":0.05}");
        ScreenHelper.tap(a, R.id.absorb_btn);
        sent("/jetmax/end_effector/sucker/command", "{\"data\":true}");

        // The centre resets: go_home, then sucker off and both servos to 90.
        pad(a, 5);
        ScreenHelper.waitFor("/jetmax/go_home");
        sent("/jetmax/end_effector/sucker/command", "{\"data\":false}");
        sent("/jetmax/end_effector/servo1/command", "{\"data\":90}");
        sent("/jetmax/end_effector/servo2/command", "{\"data\":90}");
        // The robot's go_home reply (result true) lets the moves through again.
        ScreenHelper.waitUntil(() -> !resetting(a));
        // Pad up moves y, not z, once the flag has cleared.
        pad(a, 4);
        sent("/jetmax/relative_command", "{\"x\":0,\"y\":5,\"z\":0}");

        // The back button sends exit and finishes the screen.
        ScreenHelper.tap(a, R.id.left_button);
        ScreenHelper.waitFor("/remote_control/exit");
        assertTrue(a.isFinishing());
    }

    @Test
    public void aFailedGoHomeKeepsArmMovesBlockedButNotTheSucker() {
        // Only go_home fails, so the reset flag is never cleared.
        ScreenHelper.robot.setFailing("go_home");
        JetMaxControlActivity a = form(R.id.form1);
        ScreenHelper.waitFor("/remote_control/enter");
        pad(a, 5);
        ScreenHelper.waitFor("/jetmax/go_home");

        pad(a, 1);
        ScreenHelper.tap(a, R.id.absorb_btn);
        // One socket keeps the order: a move sent before the sucker would have arrived first.
        sent("/jetmax/end_effector/sucker/command", "{\"data\":true}");
        // Zero relative moves confirm that the pad press before the sucker tap was held back.
        assertEquals(0, all("/jetmax/relative_command").size());
        assertTrue(resetting(a));
    }

    @Test
    public void aGripperLeftOutsideTheNextFormsRangeSnapsToItsLimit() {
        JetMaxControlActivity a = form(R.id.form1);
        ScreenHelper.waitFor("/remote_control/enter");
        View hand = a.findViewById(R.id.horizontal_controller);
        // One pixel inside the right edge, at mid height, pushes the gripper control fully to one
        // side.
        float right = hand.getWidth() - 1, mid = hand.getHeight() / 2f;
        // Form 4 (0..100) opens the gripper downwards from 90, below form 2's closed end, 80.
        ScreenHelper.tap(a, R.id.cur_form_layout);
        ScreenHelper.tap(a, R.id.form_4_layout);
        ScreenHelper.touch(hand, MotionEvent.ACTION_DOWN, right, mid);
        // Any servo2 value at or below 76 shows form 4 drove the gripper below form 2's range.
        ScreenHelper.waitFor(m -> m.name.equals(SERVO2) && grip(m) <= 76);
        ScreenHelper.touch(hand, MotionEvent.ACTION_UP, right, mid);

        ScreenHelper.tap(a, R.id.cur_form_layout);
        ScreenHelper.tap(a, R.id.form_2_layout);
        // Clearing makes the first servo2 message awaited below the one sent after the switch to
        // form 2.
        ScreenHelper.robot.clear();
        ScreenHelper.touch(hand, MotionEvent.ACTION_DOWN, right, mid);
        ScreenHelper.touch(hand, MotionEvent.ACTION_UP, right, mid);
        int first = grip(ScreenHelper.waitFor(SERVO2));
        // 80 is form 2's lower end, so the first command must already be snapped inside its range.
        assertTrue("servo2 got " + first, first >= 80);
    }

    @Test
    public void controlCarDrivesTheBaseWithStickAndSlideButtons() {
        JetMaxControlCarActivity a = form(R.id.form2);
        ScreenHelper.waitFor("/remote_control/enter");

        // Touching the left slide button turns at angular_rate 80; lifting sends all zeros.
        ScreenHelper.touch(a.findViewById(R.id.left_slide), MotionEvent.ACTION_DOWN, 1, 1);
        sent("/jetmax/mecanum/command", "{\"velocity\":0,\"direction\":0,\"angular_rate\":80}");
        ScreenHelper.touch(a.findViewById(R.id.left_slide), MotionEvent.ACTION_UP, 1, 1);
        sent("/jetmax/mecanum/command", "{\"velocity\":0,\"direction\":0,\"angular_rate\":0}");

        View stick = a.findViewById(R.id.hand_shake);
        // Half-way up on the stick gives velocity 240 in direction 90.
        touchAt(stick, MotionEvent.ACTION_DOWN, 0, -0.5f);
        sent("/jetmax/mecanum/command", "{\"velocity\":240,\"direction\":90,\"angular_rate\":0}");

        // The arm form picked from the list becomes the current one.
        ScreenHelper.tap(a, R.id.form_2_layout);
        assertEquals(((TextView) a.findViewById(R.id.form_2_tv)).getText(), ((TextView) a.findViewById(R.id.arm_form)).getText());
    }

    @Test
    public void garbageClassificationRunsAndHandsOverToPositioning() {
        JetMaxGarbageClassificationActivity a = tile(2);
        assertEquals(stream("/waste_classification/image_result"), video(a));
        ScreenHelper.waitFor("/waste_classification/enter");
        // tapSwitch lets the switch animation end, when it reports the change and set_running true
        // goes out.
        tapSwitch(a, R.id.switch_button);
        sent("/waste_classification/set_running", "{\"data\":true}");

        ScreenHelper.tap(a, R.id.goto_position_btn);
        // settle runs the looper so a switch the screen turns off itself reports that before
        // set_running false is awaited.
        ArmScreens.settle();
        sent("/waste_classification/set_running", "{\"data\":false}");
        ScreenHelper.waitFor("/waste_classification/exit");
        Intent next = ScreenHelper.next(a);
        assertEquals(JetMaxPositonActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ScreenHelper.IP, next.getStringExtra("deviceip"));
    }

    @Test
    public void colorSortingSendsTheTickedColoursOnlyWhileRunning() {
        // Boxes are set before running is switched on; the exact list below then shows only ticked
        // colours went out, and only after the switch.
        JetMaxColorSortingActivity a = tile(3);
        ScreenHelper.waitFor("/color_sorting/enter");
        ((CheckBox) a.findViewById(R.id.red_checkbox)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.green_checkbox)).setChecked(false);
        ((CheckBox) a.findViewById(R.id.blue_checkbox)).setChecked(false);

        tapSwitch(a, R.id.switch_button);
        sent("/color_sorting/set_running", "{\"data\":true}");
        ((CheckBox) a.findViewById(R.id.green_checkbox)).setChecked(true);
        sent("/color_sorting/set_target", "{\"data_str\":\"green\"}");
        // Red comes from switching on with red ticked, green from ticking it while running;
        // unticked colours send nothing.
        assertEquals(Arrays.asList("{\"data_str\":\"red\",\"data_bool\":true}", "{\"data_str\":\"green\",\"data_bool\":true}"),
                all("/color_sorting/set_target"));

        // Leaving for the threshold screen sends exit and starts SetThresholdActivity.
        ScreenHelper.tap(a, R.id.goto_threshold_btn);
        ScreenHelper.waitFor("/color_sorting/exit");
        assertEquals(SetThresholdActivity.class.getName(), ScreenHelper.next(a).getComponent().getClassName());
    }

    @Test
    public void palletizingStartsAndStops() {
        JetMaxColorPalletizingActivity a = tile(4);
        assertEquals(stream("/palletizing/image_result"), video(a));
        ScreenHelper.waitFor("/palletizing/enter");
        tapSwitch(a, R.id.switch_button);
        sent("/palletizing/set_running", "{\"data\":true}");
        // A second tap flips the switch back and sends false.
        tapSwitch(a, R.id.switch_button);
        sent("/palletizing/set_running", "{\"data\":false}");
    }

    @Test
    public void objectTrackFollowsThePickedColourOrFacesNotBoth() {
        JetMaxObjectTrackActivity a = tile(5);
        ScreenHelper.waitFor("/object_tracking/enter");
        // The colour is picked before colour tracking starts, so set_target red follows
        // set_running_color true.
        ScreenHelper.tap(a, R.id.red_color_iv);
        tapSwitch(a, R.id.color_switch_button);
        sent("/object_tracking/set_running_color", "{\"data\":true}");
        sent("/object_tracking/set_target", "{\"data\":\"red\"}");

        // Turning faces on turns colour off: false is sent and the colour switch shows unchecked.
        tapSwitch(a, R.id.face_switch_button);
        sent("/object_tracking/set_running_face", "{\"data\":true}");
        sent("/object_tracking/set_running_color", "{\"data\":false}");
        assertFalse(((SwitchButton) a.findViewById(R.id.color_switch_button)).isChecked());
    }

    @Test
    public void letterSortRunsLettersOrNumbersNotBoth() {
        // No tile is used here; ArmScreens.start clears the robot's messages and passes deviceid
        // and deviceip itself.
        JetMaxLetterSortActivity a = ArmScreens.start(JetMaxLetterSortActivity.class, ID);
        assertEquals(stream("/alphabetically/image_result"), video(a));
        ScreenHelper.waitFor("/alphabetically/enter");
        tapSwitch(a, R.id.letter_switch_button);
        sent("/alphabetically/set_running_char", "{\"data\":true}");
        tapSwitch(a, R.id.number_switch_button);
        sent("/alphabetically/set_running_num", "{\"data\":true}");
        assertFalse(((SwitchButton) a.findViewById(R.id.letter_switch_button)).isChecked());

        // The numbers switch off sends its own false.
        tapSwitch(a, R.id.number_switch_button);
        sent("/alphabetically/set_running_num", "{\"data\":false}");
        // Switching letters off for the numbers sent no stop of its own.
        assertEquals(Arrays.asList("{\"data\":true}"), all("/alphabetically/set_running_char"));
    }

    @Test
    public void thresholdFromTheHomePageShowsTheRobotsRangeAndSavesIt() {
        JetMaxHomePageActivity home = ScreenHelper.start(JetMaxHomePageActivity.class, ID);
        ScreenHelper.tap(home, R.id.set_button);
        // The set button starts SetThresholdActivity directly from the home page.
        SetThresholdActivity a = open(home);
        assertEquals(stream("/usb_cam/image_raw"), video(a));
        // The stand-in lists red, green, blue, black, white; the screen takes blue first.
        sent("/lab_config_manager/get_range", "{\"color_name\":\"blue\"}");
        TextView bMax = a.findViewById(R.id.B_max_value);
        // 110 is the B max the robot answers for blue; the screen shows it once the reply arrives.
        ScreenHelper.waitUntil(() -> "110".equals(bMax.getText().toString()));

        // A press changes the value at once, with no wait: 110 plus one gives 111.
        press(a, R.id.B_max_add);
        assertEquals("111", bMax.getText().toString());
        press(a, R.id.B_max_minus);
        ScreenHelper.tap(a, R.id.save_btn);
        sent("/lab_config_manager/stash_range", "{\"color_name\":\"blue\"}");
        ScreenHelper.waitFor("/lab_config_manager/save_to_disk");
        // set_range goes out for the loaded value and after each press: 110, 111, then 110 again.
        assertEquals(Arrays.asList(range(110), range(111), range(110)), all("/lab_config_manager/set_range"));
        ScreenHelper.waitUntil(() -> ShadowToast.showedToast(a.getString(R.string.save_success)));
        ScreenHelper.tap(a, R.id.left_button);
        // Back sends the lab_config_manager exit.
        ScreenHelper.waitFor("/lab_config_manager/exit");
    }
}
