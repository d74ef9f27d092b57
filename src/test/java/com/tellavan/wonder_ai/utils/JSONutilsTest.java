/*
 * Parses the text each JSONutils builder returns with org.json and checks the message shape. Each
 * message carries op "call_service" or "publish", a service or topic name starting with "/", and
 * args or msg in the shape the app's reply handling expects. The call() and publish() helpers do
 * the shared op and name checks and hand back the part each test still inspects. One sendRunning
 * result is instead compared as exact text, which pins key order and the "\/" escaping of slashes.
 */
package com.tellavan.wonder_ai.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each builder must produce the message the screens' inline twins build, with the "/" service
 * names the reply parsers compare against.
 */
@RunWith(RobolectricTestRunner.class)
public class JSONutilsTest {

    /**
     * Checks op and service name and returns the whole object, so tests can inspect args or
     * confirm it is missing.
     */
    private static JSONObject call(String text, String service) throws Exception {
        JSONObject json = new JSONObject(text);
        assertEquals("call_service", json.getString("op"));
        assertEquals(service, json.getString("service"));
        return json;
    }

    /**
     * Checks op and topic and returns only the msg object.
     */
    private static JSONObject publish(String text, String topic) throws Exception {
        JSONObject json = new JSONObject(text);
        assertEquals("publish", json.getString("op"));
        assertEquals(topic, json.getString("topic"));
        return json.getJSONObject("msg");
    }

    @Test
    public void modeHelpersCallEnterExitHeartbeatAndSetRunning() throws Exception {
        // modeEnter("lidar_app") targets "/lidar_app/enter" with empty args; modeExit builds the
        // matching exit call the same way.
        assertEquals(0, call(JSONutils.modeEnter("lidar_app"), "/lidar_app/enter").getJSONObject("args").length());
        assertEquals(0, call(JSONutils.modeExit("lidar_app"), "/lidar_app/exit").getJSONObject("args").length());
        // The heartbeat sends data true.
        assertEquals(true, call(JSONutils.sendHeartBeat("ar_app"), "/ar_app/heartbeat").getJSONObject("args").get("data"));
        // Same text as the inline twin JetHexaProGestureActivity.sendRunningCmd builds.
        assertEquals("{\"op\":\"call_service\",\"service\":\"\\/hand_gesture\\/set_running\",\"args\":{\"data\":false}}",
                JSONutils.sendRunning("hand_gesture", false));
        // sendRunningMode uses the same set_running service as sendRunning but sends an int as
        // data.
        assertEquals(3, call(JSONutils.sendRunningMode("lidar_app", 3), "/lidar_app/set_running").getJSONObject("args").get("data"));
    }

    @Test
    public void genericBuildersPrefixTheServiceAndTypeTheirArgs() throws Exception {
        // The generic builders take the op and a service without its leading slash and add it, so
        // "palletizing/enter" becomes "/palletizing/enter".
        assertEquals(0, call(JSONutils.send("call_service", "palletizing/enter"), "/palletizing/enter").getJSONObject("args").length());
        // The string "true" or "false" becomes a JSON boolean, not a string.
        assertEquals(true, call(JSONutils.send_data("call_service", "palletizing/set_running", "true"), "/palletizing/set_running").getJSONObject("args").get("data"));
        assertEquals(false, call(JSONutils.send_data("call_service", "palletizing/set_running", "false"), "/palletizing/set_running").getJSONObject("args").get("data"));
        // send_data_no_arg leaves out the args key entirely.
        assertFalse(call(JSONutils.send_data_no_arg("call_service", "jetmax/go_home"), "/jetmax/go_home").has("args"));
        assertEquals(true, call(JSONutils.Heartbeat_data("call_service", "camera_cal/heartbeat", "true"), "/camera_cal/heartbeat").getJSONObject("args").get("data"));
        // The colour for tracking stays a string in data.
        assertEquals("green", call(JSONutils.send_color_track("call_service", "object_tracking/set_target", "green"), "/object_tracking/set_target").getJSONObject("args").get("data"));
        // Each colour sort builder fixes its colour in data_str by method (blue, red or green) and
        // passes the flag as data_bool.
        JSONObject sort = call(JSONutils.send_blue_color_sort("call_service", "color_sorting/set_target", true), "/color_sorting/set_target").getJSONObject("args");
        assertEquals("blue", sort.get("data_str"));
        assertEquals(true, sort.get("data_bool"));
        assertEquals("red", call(JSONutils.send_red_color_sort("call_service", "color_sorting/set_target", false), "/color_sorting/set_target").getJSONObject("args").get("data_str"));
        assertEquals("green", call(JSONutils.send_green_color_sort("call_service", "color_sorting/set_target", false), "/color_sorting/set_target").getJSONObject("args").get("data_str"));
        // sendTopic publishes an empty msg on the topic with a slash added in front.
        assertEquals(0, publish(JSONutils.sendTopic("restart_jethexa_bringup"), "/restart_jethexa_bringup").length());
        assertEquals(0, call(JSONutils.sendString("lm_app/check_api_key"), "/lm_app/check_api_key").getJSONObject("args").length());
        // sendStringKey puts one named key in args; sendStringKey2 puts two.
        assertEquals("k1", call(JSONutils.sendStringKey("lm_app/set_api_key", "llm_key", "k1"), "/lm_app/set_api_key").getJSONObject("args").get("llm_key"));
        JSONObject keys = call(JSONutils.sendStringKey2("lm_app/set_api_key", "llm_key", "k1", "vllm_key", "k2"), "/lm_app/set_api_key").getJSONObject("args");
        assertEquals("k1", keys.get("llm_key"));
        assertEquals("k2", keys.get("vllm_key"));
    }

    @Test
    public void jetMaxTopicsPublishOnTheGivenTopic() throws Exception {
        // For the JetMax topics the topic already carries its slash and is used as given; data is
        // the int pulse and duration the double.
        JSONObject pwm = publish(JSONutils.pwm_data("/jetmax/end_effector/servo1/command", 92, 0.05), "/jetmax/end_effector/servo1/command");
        assertEquals(92, pwm.getInt("data"));
        assertEquals(0.05, pwm.getDouble("duration"), 1e-9);
        // A relative move carries x, y and z offsets plus a duration, here a step of -5 on y.
        JSONObject move = publish(JSONutils.arm_move_data("/jetmax/relative_command", 0, -5, 0, 0.05), "/jetmax/relative_command");
        assertEquals(0, move.getInt("x"));
        assertEquals(-5, move.getInt("y"));
        assertEquals(0, move.getInt("z"));
        assertEquals(0.05, move.getDouble("duration"), 1e-9);
        // absorb_data turns "true" or "false" into a boolean data field.
        assertEquals(true, publish(JSONutils.absorb_data("/jetmax/end_effector/sucker/command", "true"), "/jetmax/end_effector/sucker/command").get("data"));
        assertEquals(false, publish(JSONutils.absorb_data("/jetmax/end_effector/sucker/command", "false"), "/jetmax/end_effector/sucker/command").get("data"));
        // The mecanum values arrive as strings and come out as JSON integers, so "-80" becomes
        // angular_rate -80.
        JSONObject car = publish(JSONutils.jetmax_control_car_move("/jetmax/mecanum/command", "0", "0", "-80"), "/jetmax/mecanum/command");
        assertEquals(0, car.get("velocity"));
        assertEquals(0, car.get("direction"));
        assertEquals(-80, car.get("angular_rate"));
        car = publish(JSONutils.jetmax_control_car_move("/jetmax/mecanum/command", "240", "90", "0"), "/jetmax/mecanum/command");
        assertEquals(240, car.get("velocity"));
        assertEquals(90, car.get("direction"));
    }

    @Test
    public void labConfigManagerServicesMatchTheReplyConstants() throws Exception {
        // The threshold screens switch on these exact names.
        call(JSONutils.enter_color_threshold(), "/lab_config_manager/enter");
        // These no-argument builders must target the exact lab_config_manager service names.
        call(JSONutils.exit_color_threshold(), "/lab_config_manager/exit");
        call(JSONutils.get_color_list_data(), "/lab_config_manager/get_all_color_name");
        // get_range and stash_range both carry the colour under color_name.
        assertEquals("red", call(JSONutils.get_color_threshold_data("red"), "/lab_config_manager/get_range").getJSONObject("args").get("color_name"));
        assertEquals("blue", call(JSONutils.save1_color_threshold_data("blue"), "/lab_config_manager/stash_range").getJSONObject("args").get("color_name"));
        call(JSONutils.save2_color_threshold_data(), "/lab_config_manager/save_to_disk");
        // Same min/max [L,A,B] layout as the get_range reply.
        JSONObject range = call(JSONutils.change_color_value(1, 2, 3, 4, 5, 6), "/lab_config_manager/set_range").getJSONObject("args");
        assertEquals("[1,3,5]", range.getJSONArray("min").toString());
        assertEquals("[2,4,6]", range.getJSONArray("max").toString());
    }
}
