/*
 * Starts MainActivity under Robolectric and checks the kit buttons, the number of product tiles
 * each kit lists, which screen a tile opens and the name it leaves in MainActivity.deviceName, the
 * about dialog, and the update dialog. The chosen kit is shared through the kit preferences under
 * kit_select. The version that the update check compares against comes from ScreenHelper.updates,
 * which sameVersionAgain sets back to 1.4.2 after every test.
 */
package com.tellavan.wonder_ai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellavan.wonder_ai.ScreenHelper;
import com.tellavan.wonder_ai.activity.JetHexa.JetHexaHomePageActivity;
import com.tellavan.wonder_ai.activity.JetRover.JetRoverProductHomePageActivity;
import com.tellavan.wonder_ai.activity.ROSOrin.ROSOrinProductHomePageActivity;
import com.tellavan.wonderai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: kits and their product tiles, the tile routes, the about dialog and the version check.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void sameVersionAgain() {
        // Sets the version back so that a test which raised it does not make later starts see a
        // newer version.
        ScreenHelper.updates.setVersion("1.4.2");
    }

    /** The launcher of the manifest; with -Dstart.show=true it prints what the start screen holds. */
    @Test
    public void theLauncherShowsTheKitsAndTheSavedKitsTiles() {
        Context app = RuntimeEnvironment.getApplication();
        // Saves kit index 2 before launch; the screen must come up with seniorkit selected (white
        // text) and its four tiles.
        app.getSharedPreferences("kit", Context.MODE_PRIVATE).edit().putInt("kit_select", 2).commit();
        // The manifest's launcher intent must name MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = ScreenHelper.start(MainActivity.class, null);

        LinearLayout tiles = main.findViewById(R.id.id_hsll);
        assertEquals(4, tiles.getChildCount());
        assertEquals(0xFFFFFFFF, ((Button) main.findViewById(R.id.seniorkit_btn)).getCurrentTextColor());
        if (Boolean.getBoolean("start.show")) {
            System.out.println("Start screen " + main.getClass().getName() + ": title \""
                    + ((TextView) main.findViewById(R.id.logo_tv)).getText() + "\"");
            for (int id : new int[]{R.id.primarykit_btn, R.id.advancedkit_btn, R.id.seniorkit_btn, R.id.majorkit_btn}) {
                Button kit = main.findViewById(id);
                // White text marks the selected kit, as asserted above.
                System.out.println("  kit button \"" + kit.getText() + "\"" + (kit.getCurrentTextColor() == 0xFFFFFFFF ? " (selected)" : ""));
            }
            System.out.println("  product tiles of the selected kit: " + tiles.getChildCount());
        }
    }

    @Test
    public void eachKitListsItsTilesAndATileOpensItsScreenWithTheDeviceName() {
        MainActivity main = ScreenHelper.start(MainActivity.class, null);
        int[] kits = {R.id.primarykit_btn, R.id.advancedkit_btn, R.id.seniorkit_btn, R.id.majorkit_btn};
        // Tiles per kit in the order of kits: primary 2, advanced 4, senior 4, major 2.
        int[] counts = {2, 4, 4, 2};
        for (int i = 0; i < kits.length; i++) {
            ScreenHelper.tap(main, kits[i]);
            assertEquals(counts[i], ((LinearLayout) main.findViewById(R.id.id_hsll)).getChildCount());
        }
        // The last kit tapped, majorkit at index 3, is the one saved.
        assertEquals(3, RuntimeEnvironment.getApplication().getSharedPreferences("kit", Context.MODE_PRIVATE).getInt("kit_select", -1));

        // Each row holds the kit button, the tile index, the screen the tile opens and the
        // deviceName the tile sets.
        Object[][] routes = {
                {R.id.primarykit_btn, 1, SearchDeviceActivity.class, "JETARM_STARTER"},
                {R.id.advancedkit_btn, 3, SearchDeviceActivity.class, "JETAUTOPRO"},
                {R.id.seniorkit_btn, 1, JetHexaHomePageActivity.class, "JETHEXA"},
                {R.id.seniorkit_btn, 3, JetRoverProductHomePageActivity.class, "JETROVER"},
                {R.id.majorkit_btn, 0, ROSOrinProductHomePageActivity.class, "ROSORIN"},
                {R.id.majorkit_btn, 1, SearchDeviceActivity.class, "ROSORIN_MECANUM_PRO"},
        };
        for (Object[] route : routes) {
            ScreenHelper.tap(main, (int) route[0]);
            tile(main, (int) route[1]).performClick();
            // ScreenHelper.next gives the intent the tile started; only its target class is
            // compared.
            assertEquals(((Class<?>) route[2]).getName(), ScreenHelper.next(main).getComponent().getClassName());
            assertEquals(route[3], MainActivity.deviceName);
        }
    }

    @Test
    public void theAboutDialogShowsTheVersion() {
        MainActivity main = ScreenHelper.start(MainActivity.class, null);
        ScreenHelper.tap(main, R.id.left_button);
        // The about dialog opened by left_button is found by its fragment tag.
        Fragment about = main.getFragmentManager().findFragmentByTag("AboutUsDialog");
        assertTrue(((TextView) about.getView().findViewById(R.id.about_version)).getText().toString().contains("1.4.2"));
    }

    @Test
    public void aNewerVersionOpensTheUpdateDialogAndTheSameOneDoesNot() throws Exception {
        // Both screens run the version check when they start; only the one started after the
        // version became 1.4.3 may show UpdateDialog.
        MainActivity same = ScreenHelper.start(MainActivity.class, null);
        ScreenHelper.updates.setVersion("1.4.3");
        final MainActivity newer = ScreenHelper.start(MainActivity.class, null);
        // waitUntil polls until the newer screen's dialog appears.
        ScreenHelper.waitUntil(() -> newer.getFragmentManager().findFragmentByTag("UpdateDialog") != null);
        assertNull(same.getFragmentManager().findFragmentByTag("UpdateDialog"));
    }

    /**
     * Each tile is a LinearLayout child of id_hsll, and its horizon_img view takes the click.
     */
    private static View tile(Activity main, int index) {
        return ((LinearLayout) ((LinearLayout) main.findViewById(R.id.id_hsll)).getChildAt(index)).findViewById(R.id.horizon_img);
    }
}
