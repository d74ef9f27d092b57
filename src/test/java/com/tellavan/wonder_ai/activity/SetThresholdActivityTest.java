package com.tellavan.wonder_ai.activity;

import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.await;
import static com.tellavan.wonder_ai.activity.JetAuto.CarSteps.stream;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.tellavan.wonder_ai.ScreenHelper;
import com.tellavan.wonder_ai.activity.JetAuto.CarSteps;
import com.tellavan.wonder_ai.activity.JetAuto.JetAutoHomePageActivity;
import com.tellavan.wonderai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The colour threshold screen, opened by a car home page's set button. The stand-in robot keeps
 * LAB ranges per colour (blue: L 0-255, A 0-255; red: A 150-255; saved changes stay).
 */
@RunWith(RobolectricTestRunner.class)
public class SetThresholdActivityTest {
    private static final String LAB = "/lab_config_manager";

    @After
    public void closeScreens() {
        ScreenHelper.robot.setFailing();
        CarSteps.closeAll();
    }

    private static SetThresholdActivity open() {
        Activity home = ScreenHelper.start(JetAutoHomePageActivity.class, "JETAUTO");
        ScreenHelper.tap(home, R.id.set_button);
        return CarSteps.follow(home, SetThresholdActivity.class);
    }

    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void tap(Activity screen, int id) {
        CarSteps.press(screen.findViewById(id));
    }

    /** max[2] (B max) of a set_range call. */
    private static int bMax(JsonElement args) {
        return args.getAsJsonObject().getAsJsonArray("max").get(2).getAsInt();
    }

    /**
     * Shows the first colour's range (blue) and sends it back live; B max minus sends one less;
     * save stashes blue and writes to disk; heartbeats every 2 s; the back key leaves the mode.
     */
    @Test
    public void showsAdjustsAndSavesTheFirstColoursRange() {
        SetThresholdActivity screen = open();
        assertEquals(stream("/usb_cam/image_raw"), shadowOf((WebView) screen.findViewById(R.id.video)).getLastLoadedUrl());
        await(LAB + "/enter");
        await(LAB + "/get_range", d -> d.getAsJsonObject().get("color_name").getAsString().equals("blue"));
        int b = bMax(await(LAB + "/set_range"));
        ScreenHelper.waitUntil(() -> shown(screen, R.id.B_max_value).equals(String.valueOf(b)));
        assertEquals(stream("/lab_config_manager/image_result"),
                shadowOf((WebView) screen.findViewById(R.id.colorVideo)).getLastLoadedUrl());

        tap(screen, R.id.B_max_minus);
        await(LAB + "/set_range", d -> bMax(d) == b - 1);
        assertEquals(String.valueOf(b - 1), shown(screen, R.id.B_max_value));
        ScreenHelper.tap(screen, R.id.save_btn);
        await(LAB + "/stash_range", d -> d.getAsJsonObject().get("color_name").getAsString().equals("blue"));
        await(LAB + "/save_to_disk");
        ScreenHelper.waitUntil(() -> screen.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));
        await(LAB + "/heartbeat", CarSteps.data(true));

        ScreenHelper.robot.clear(); // puts the robot's saved range back for later tests
        tap(screen, R.id.B_max_add);
        ScreenHelper.tap(screen, R.id.save_btn);
        await(LAB + "/save_to_disk");
        screen.onBackPressed();
        await(LAB + "/exit");
    }

    /**
     * Each bound stays within 0..255: minus at 0 and plus at 255 send nothing; another colour's
     * button asks for that colour's range.
     */
    @Test
    public void boundsStayWithinTheLabRange() {
        SetThresholdActivity screen = open();
        await(LAB + "/set_range");
        ScreenHelper.waitUntil(() -> shown(screen, R.id.L_max_value).equals("255"));
        tap(screen, R.id.L_min_minus);
        tap(screen, R.id.L_max_add);
        tap(screen, R.id.L_min_add);
        await(LAB + "/set_range", d -> d.getAsJsonObject().getAsJsonArray("min").get(0).getAsInt() == 1);
        assertEquals(2, ScreenHelper.robot.messages().stream().filter(m -> m.name.equals(LAB + "/set_range")).count());
        assertEquals("255", shown(screen, R.id.L_max_value));

        ScreenHelper.tap(screen, R.id.red_btn);
        ScreenHelper.waitUntil(() -> shown(screen, R.id.A_min_value).equals("150"));
    }

    /** A failed get_range or save_to_disk reply shows its error toast. */
    @Test
    public void failedRepliesShowErrors() {
        ScreenHelper.robot.setFailing("get_range", "save_to_disk");
        SetThresholdActivity screen = open();
        ScreenHelper.waitUntil(() -> screen.getString(R.string.get_color_range_erro).equals(ShadowToast.getTextOfLatestToast()));
        ScreenHelper.tap(screen, R.id.save_btn);
        ScreenHelper.waitUntil(() -> screen.getString(R.string.save_fail).equals(ShadowToast.getTextOfLatestToast()));
    }
}
