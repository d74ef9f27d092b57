/*
 * Tests the colour threshold screen that the JetMaxPro home page's set button opens, against
 * ScreenHelper.robot, which answers the lab_config_manager calls and keeps the ranges sent to it.
 * Each test opens a screen with open, reads its six L/A/B values with shows and checks messages
 * with toast. Failing calls are chosen with robot.setFailing before the screen is opened. The
 * robot keeps saved ranges between tests, so the save test puts red's range back before it ends.
 */
package com.tellavan.wonder_ai.activity;

import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.all;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.press;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.sent;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.stream;
import static com.tellavan.wonder_ai.activity.JetMax.ArmScreens.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.tellavan.wonder_ai.ScreenHelper;
import com.tellavan.wonder_ai.activity.JetMax.ArmScreens;
import com.tellavan.wonder_ai.activity.JetMaxPro.JetMaxProHomePageActivity;
import com.tellavan.wonderai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * JetMaxProThresholdActivity as the JetMaxPro home page's set button opens it, against the stand-in
 * robot, which keeps the colour ranges; robot-protocol.md 6.2.
 */
@RunWith(RobolectricTestRunner.class)
public class JetMaxProThresholdActivityTest {

    @After
    public void closeScreens() {
        // Called with no names after each test, before the screens close, so that failures one
        // test asks for are not left for the next.
        ScreenHelper.robot.setFailing();
        ArmScreens.closeAll();
    }

    private static JetMaxProThresholdActivity open() {
        // Every call builds a new home page, so calling open twice gives two separate screen
        // instances.
        JetMaxProHomePageActivity home = ScreenHelper.start(JetMaxProHomePageActivity.class, "JETMAX_PRO");
        ScreenHelper.tap(home, R.id.set_button);
        return ArmScreens.open(home);
    }

    /** Waits until the six values read L min, L max, A min, A max, B min, B max. */
    private static void shows(JetMaxProThresholdActivity a, String values) {
        // The order of these ids is the order of the numbers in values.
        int[] ids = {R.id.L_min_value, R.id.L_max_value, R.id.A_min_value, R.id.A_max_value, R.id.B_min_value, R.id.B_max_value};
        // Polled because the numbers come from the robot's replies some time after the screen
        // starts.
        ScreenHelper.waitUntil(() -> {
            StringBuilder shown = new StringBuilder();
            for (int id : ids) {
                // Joined with single spaces and no leading space, so values is written as, for
                // example, "0 255 0 255 0 110".
                shown.append(shown.length() > 0 ? " " : "").append(((TextView) a.findViewById(id)).getText());
            }
            return shown.toString().equals(values);
        });
    }

    private static void toast(int text) {
        // Looks up the string resource and waits until a toast with that text has been shown; it
        // does not check order or whether it was the latest toast.
        ScreenHelper.waitUntil(() -> ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(text)));
    }

    @Test
    public void aSavedRangeIsWhatTheRobotGivesBackNextTime() {
        JetMaxProThresholdActivity a = open();
        assertEquals(stream("/depth_cam/rgb/image_raw"), video(a));
        ScreenHelper.waitFor("/lab_config_manager/enter");
        // Right after enter the screen shows 0 255 0 255 0 110; red's own range is read only once
        // red_btn is tapped.
        shows(a, "0 255 0 255 0 110");
        ScreenHelper.tap(a, R.id.red_btn);
        sent("/lab_config_manager/get_range", "{\"color_name\":\"red\"}");
        shows(a, "0 255 150 255 130 255");

        // One L min step turns 0 into 1, and the whole range goes out at once, min then max, each
        // in L, A, B order.
        press(a, R.id.L_min_add);
        sent("/lab_config_manager/set_range", "{\"min\":[1,150,130],\"max\":[255,255,255]}");
        // Save sends stash_range under the picked colour, then save_to_disk, then shows
        // save_success; the test waits for them in that order.
        ScreenHelper.tap(a, R.id.save_btn);
        sent("/lab_config_manager/stash_range", "{\"color_name\":\"red\"}");
        ScreenHelper.waitFor("/lab_config_manager/save_to_disk");
        toast(R.string.save_success);
        // left_button sends exit; closeAll then makes the second open start from a new home page.
        ScreenHelper.tap(a, R.id.left_button);
        ScreenHelper.waitFor("/lab_config_manager/exit");
        ArmScreens.closeAll();

        a = open();
        // A new screen shows the first range again, and tapping red reads back the saved L min of
        // 1.
        shows(a, "0 255 0 255 0 110");
        ScreenHelper.tap(a, R.id.red_btn);
        shows(a, "1 255 150 255 130 255");
        // Back to the stand-in's first range, for the other tests.
        press(a, R.id.L_min_minus);
        ScreenHelper.tap(a, R.id.save_btn);
        ScreenHelper.waitFor("/lab_config_manager/save_to_disk");
    }

    @Test
    public void valuesStayWithin0And255() {
        JetMaxProThresholdActivity a = open();
        shows(a, "0 255 0 255 0 110");
        // L min is already 0 and L max already 255, so these two steps are held at the limits and
        // send nothing; B max goes from 110 to 111.
        press(a, R.id.L_min_minus);
        press(a, R.id.L_max_add);
        press(a, R.id.B_max_add);
        sent("/lab_config_manager/set_range", "{\"max\":[255,255,111]}");
        shows(a, "0 255 0 255 0 111");
        // Only the range echoed on arrival and the B max step went out.
        assertEquals(Arrays.asList("{\"min\":[0,0,0],\"max\":[255,255,110]}", "{\"min\":[0,0,0],\"max\":[255,255,111]}"),
                all("/lab_config_manager/set_range"));
    }

    @Test
    public void failedRepliesShowTheirErrors() {
        // enter and get_range both fail from the start, and each shows its own toast.
        ScreenHelper.robot.setFailing("lab_config_manager/enter", "get_range");
        JetMaxProThresholdActivity a = open();
        toast(R.string.armpi_fpv_toast_4);
        toast(R.string.get_color_range_erro);
        // With save_to_disk failing, the save shows save_fail instead of save_success.
        ScreenHelper.robot.setFailing("save_to_disk");
        ScreenHelper.tap(a, R.id.save_btn);
        toast(R.string.save_fail);
        ArmScreens.closeAll();

        // With no colour list the screen never asks for a range, so no get_range is recorded.
        ScreenHelper.robot.setFailing("get_all_color_name");
        open();
        toast(R.string.get_color_list_erro);
        assertTrue(all("/lab_config_manager/get_range").isEmpty());
    }

    @Test
    public void saveWithoutAColourListSendsNothing() {
        ScreenHelper.robot.setFailing("get_all_color_name");
        JetMaxProThresholdActivity a = open();
        toast(R.string.get_color_list_erro);
        // With no colour list there is no colour name to stash under, so the tap must send no
        // stash_range.
        ScreenHelper.tap(a, R.id.save_btn);
        assertTrue(all("/lab_config_manager/stash_range").isEmpty());
    }
}
