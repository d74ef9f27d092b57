package com.tellavan.wonder_ai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.tellavan.wonder_ai.ScreenHelper;
import com.tellavan.wonder_ai.activity.JetAuto.JetAutoHomePageActivity;
import com.tellavan.wonder_ai.activity.JetAutoPro.JetAutoProHomePageActivity;
import com.tellavan.wonder_ai.activity.JetHexa.JetHexaROS2.JetHexaROS2HomePageActivity;
import com.tellavan.wonder_ai.activity.JetMaxPro.JetMaxProHomePageActivity;
import com.tellavan.wonder_ai.activity.JetSpider.SpiderHomePageActivity;
import com.tellavan.wonderai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.Arrays;

import robot.StandInRobot;

/**
 * Device search and connect: a robot found on the network opens its home page; Wi-Fi provisioning
 * hands the router's name and password to the robot.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchDeviceActivityTest {

    /**
     * ScreenHelper.robot outlives each test and openFound changes its id, so the default id is
     * restored after every test.
     */
    @After
    public void defaultRobot() {
        ScreenHelper.robot.setDeviceId("JETAUTO_ROS2");
    }

    @Test
    public void aFoundRobotOpensItsHomePageWithItsIdAndAddress() {
        // deviceName is a static the search screen reads, so it must be set before the screen
        // starts.
        MainActivity.deviceName = "JETAUTO";
        SearchDeviceActivity search = ScreenHelper.start(SearchDeviceActivity.class, null);
        // Starting the screen is expected to leave photofile_path as an existing directory.
        assertTrue(new File(SearchDeviceActivity.photofile_path).isDirectory());
        Intent home = openFound(search, "JETAUTO_ROS2");
        assertEquals(JetAutoHomePageActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("JETAUTO_ROS2", home.getStringExtra("deviceid"));
        assertEquals(ScreenHelper.IP, home.getStringExtra("deviceip"));
    }

    /** The refresh button searches again; the home page follows the id, in the adapter's order. */
    @Test
    public void theHomePageFollowsTheDeviceIdAndFallsBackOnTheTappedProduct() {
        // The last case's id names no product, so the page it opens follows the product chosen
        // here, JETHEXA, giving the JetHexa ROS2 home page.
        MainActivity.deviceName = "JETHEXA";
        SearchDeviceActivity search = ScreenHelper.start(SearchDeviceActivity.class, null);
        Object[][] cases = {
                {"JETAUTOPRO_ROS2", JetAutoProHomePageActivity.class},
                {"JETMAXPRO_640_480", JetMaxProHomePageActivity.class},
                {"JETSPIDER", SpiderHomePageActivity.class},
                {"robot-7", JetHexaROS2HomePageActivity.class},
        };
        for (Object[] c : cases) {
            // Each search starts only after the refresh button's animation from the previous one
            // has ended, so openFound's tap starts a new search.
            ScreenHelper.waitUntil(() -> search.findViewById(R.id.refresh_button).getAnimation() == null);
            assertEquals(((Class<?>) c[1]).getName(), openFound(search, (String) c[0]).getComponent().getClassName());
        }
    }

    @Test
    public void provisioningSendsTheRoutersNameAndPasswordToTheRobot() {
        // The phone's network is set before the screen starts, so provisioning later sends HomeNet
        // as the router's name.
        setSsid("HomeNet");
        SearchDeviceActivity search = ScreenHelper.start(SearchDeviceActivity.class, null);
        ScreenHelper.tap(search, R.id.network_config_btn);
        // The provisioning dialog is a framework Fragment found by its "searchDialog" tag; its
        // password field and OK button are reached through its view.
        android.app.Fragment dialog = search.getFragmentManager().findFragmentByTag("searchDialog");
        ((EditText) dialog.getView().findViewById(R.id.passwordET)).setText("secret-1");
        dialog.getView().findViewById(R.id.okBtn).performClick();
        // Provisioning leaves model at 2, where the direct-connect button leaves it at 1.
        assertEquals(2, SearchDeviceActivity.model);

        // The phone is now on the robot's own access point. Provisioning lists no access point
        // to tap, as a tap would only join it.
        setSsid("HW-robot");
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HW-robot", "00:00:00:00:00:02", "", -55, 2437)));
        DirectConnectionModeActivity direct = ScreenHelper.startNext(search);
        assertEquals(0, ((ListView) direct.findViewById(R.id.wifi_list)).getAdapter().getCount());
        StandInRobot.Message wifi = ScreenHelper.waitFor(m -> m.port == StandInRobot.WIFI_PORT);
        JsonObject setwifi = wifi.data.getAsJsonObject();
        assertEquals("HomeNet", setwifi.get("ssid").getAsString());
        assertEquals("secret-1", setwifi.get("passwd").getAsString());
        // The password is also kept in the "wifi" preferences under the router's SSID; "" is only
        // the default when the key is missing.
        assertEquals("secret-1", RuntimeEnvironment.getApplication()
                .getSharedPreferences("wifi", Context.MODE_PRIVATE).getString("HomeNet", ""));
    }

    @Test
    public void directConnectionListsTheRobotsAccessPointsAndJoinsTheTappedOne() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Two networks are visible, but the list built from them shows one entry, so the home
        // network is left out and only the robot's access point is offered.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "00:00:00:00:00:01", "", -40, 2412),
                ShadowScanResult.newInstance("HW-robot", "00:00:00:00:00:02", "", -55, 2437)));
        SearchDeviceActivity search = ScreenHelper.start(SearchDeviceActivity.class, null);
        ScreenHelper.tap(search, R.id.direct_connect_btn);
        assertEquals(1, SearchDeviceActivity.model);
        DirectConnectionModeActivity direct = ScreenHelper.startNext(search);
        ListView list = direct.findViewById(R.id.wifi_list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Joining may finish after the click returns, so the test waits until a network has been
        // configured.
        ScreenHelper.waitUntil(() -> !wifi.getConfiguredNetworks().isEmpty());
        // WifiConfiguration stores SSIDs wrapped in double quotes, so the joined name is compared
        // with its quotes.
        assertEquals("\"HW-robot\"", wifi.getConfiguredNetworks().get(0).SSID);
    }

    /**
     * Sets the robot's id before pressing refresh so the search finds it under that id, waits for
     * exactly one entry, taps it and returns the intent the screen starts next.
     */
    private static Intent openFound(SearchDeviceActivity search, String deviceId) {
        ScreenHelper.robot.setDeviceId(deviceId);
        GridView list = search.findViewById(R.id.device_list);
        ScreenHelper.tap(search, R.id.refresh_button);
        ScreenHelper.waitUntil(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        return ScreenHelper.next(search);
    }

    /**
     * Replaces the phone's current connection info and clears the scan list; callers that need
     * access points must add them afterwards.
     */
    private static void setSsid(String ssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(Arrays.asList());
    }
}
