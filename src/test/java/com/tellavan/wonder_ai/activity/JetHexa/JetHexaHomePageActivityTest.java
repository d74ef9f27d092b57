/*
 * Checks the JetHexa model picker, from a tapped model tile through to the home page a found robot
 * opens. For each tile, the test confirms the click starts the device search and sets the static
 * MainActivity.deviceName to that model. The search intent is then passed to LegSteps.search with
 * a robot id, and the class of the home page it opens is checked.
 */
package com.tellavan.wonder_ai.activity.JetHexa;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.tellavan.wonder_ai.ScreenHelper;
import com.tellavan.wonder_ai.activity.JetHexa.JetHexaAdvanced.JetHexaProHomePageActivity;
import com.tellavan.wonder_ai.activity.JetHexa.JetHexaROS2.JetHexaROS2HomePageActivity;
import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonderai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The JetHexa model picker: a tile names the model in MainActivity.deviceName and opens the device
 * search, which opens the home page the found robot's id calls for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = LegSteps.LANDSCAPE)
public class JetHexaHomePageActivityTest {

    @After
    public void closeScreens() {
        LegSteps.closeAll();
    }

    @Test
    public void aTileSearchesForItsModelAndTheFoundIdOpensItsHomePage() {
        // Starts the picker with a null id.
        Activity picker = ScreenHelper.start(JetHexaHomePageActivity.class, null);
        // Parallel arrays: index i gives tile i's expected model name, the id the search reports,
        // and the home page that id must open.
        String[] names = {"JETHEXA", "JETHEXAPRO"};
        String[] ids = {"JETHEXA_ROS2_640_400", "JETHEXAPRO_1"};
        Class<?>[] homes = {JetHexaROS2HomePageActivity.class, JetHexaProHomePageActivity.class};
        for (int i = 0; i < names.length; i++) {
            ((ViewGroup) picker.findViewById(R.id.id_hsll)).getChildAt(i).findViewById(R.id.horizon_img).performClick();
            Intent search = ScreenHelper.next(picker);
            assertEquals(SearchDeviceActivity.class.getName(), search.getComponent().getClassName());
            // deviceName is static, so it must already hold the tapped model when the search
            // screen opens.
            assertEquals(names[i], MainActivity.deviceName);
            // For example, "JETHEXA_ROS2_640_400" must open the ROS2 home page and "JETHEXAPRO_1"
            // the Pro one.
            assertEquals(homes[i].getName(), LegSteps.search(search, ids[i]).getComponent().getClassName());
        }
    }
}
