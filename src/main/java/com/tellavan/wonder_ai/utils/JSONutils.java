package com.tellavan.wonder_ai.utils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the rosbridge JSON text sent to the robot on port 9090.
 * A service call is {"op":"call_service","service":"/<name>","args":{...}} and a topic message
 * is {"op":"publish","topic":"<topic>","msg":{...}}. Callers pass service names without the
 * leading "/"; it is added here because the robot's replies carry it and the reply parsers
 * compare against it.
 */
public class JSONutils {
    private static final String TAG = "JSONutils";
    private static final String CALL_SERVICE = "call_service";
    private static final String LAB_CONFIG = "lab_config_manager";

    /**
     * A JSON object from name/value pairs, in order. A value of null leaves the name out.
     */
    private static JSONObject obj(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad value", e);
        }
        return json;
    }

    private static String call(String op, String service, JSONObject args) {
        return obj("op", op, "service", "/" + service, "args", args).toString();
    }

    private static String publish(String topic, JSONObject msg) {
        return obj("op", "publish", "topic", topic, "msg", msg).toString();
    }

    // ---- mode helpers: service is a node name such as "lidar_app" ----

    public static String modeEnter(String service) {
        return call(CALL_SERVICE, service + "/enter", obj());
    }

    public static String modeExit(String service) {
        return call(CALL_SERVICE, service + "/exit", obj());
    }

    public static String sendHeartBeat(String service) {
        return call(CALL_SERVICE, service + "/heartbeat", obj("data", true));
    }

    public static String sendRunning(String service, boolean running) {
        return call(CALL_SERVICE, service + "/set_running", obj("data", running));
    }

    /**
     * The same set_running call with a mode number (lidar_app 0 stop, 1 avoid, 2 follow, 3 alert;
     * patrol_app 0 off, 1..4 the shapes).
     */
    public static String sendRunningMode(String service, int mode) {
        return call(CALL_SERVICE, service + "/set_running", obj("data", mode));
    }

    // ---- generic builders: service is "<node>/<verb>" ----

    public static String send(String op, String service) {
        return call(op, service, obj());
    }

    /**
     * arg is "true" or "false" and goes out as a JSON boolean.
     */
    public static String send_data(String op, String service, String arg) {
        return call(op, service, obj("data", Boolean.parseBoolean(arg)));
    }

    /**
     * A call that carries no args at all.
     */
    public static String send_data_no_arg(String op, String service) {
        return call(op, service, null);
    }

    public static String Heartbeat_data(String op, String service, String arg) {
        return call(op, service, obj("data", Boolean.parseBoolean(arg)));
    }

    public static String send_color_track(String op, String service, String color) {
        return call(op, service, obj("data", color));
    }

    public static String send_red_color_sort(String op, String service, boolean on) {
        return call(op, service, obj("data_str", "red", "data_bool", on));
    }

    public static String send_green_color_sort(String op, String service, boolean on) {
        return call(op, service, obj("data_str", "green", "data_bool", on));
    }

    public static String send_blue_color_sort(String op, String service, boolean on) {
        return call(op, service, obj("data_str", "blue", "data_bool", on));
    }

    /**
     * Publishes an empty message on "/<name>", e.g. "restart_jethexa_bringup".
     */
    public static String sendTopic(String name) {
        return publish("/" + name, obj());
    }

    public static String sendString(String service) {
        return call(CALL_SERVICE, service, obj());
    }

    public static String sendStringKey(String service, String key, String value) {
        return call(CALL_SERVICE, service, obj(key, value));
    }

    public static String sendStringKey2(String service, String key1, String value1, String key2, String value2) {
        return call(CALL_SERVICE, service, obj(key1, value1, key2, value2));
    }

    // ---- JetMax topics: topic is given with its leading "/" ----

    public static String pwm_data(String topic, int position, double duration) {
        return publish(topic, obj("data", position, "duration", duration));
    }

    public static String arm_move_data(String topic, int x, int y, int z, double duration) {
        return publish(topic, obj("x", x, "y", y, "z", z, "duration", duration));
    }

    /**
     * onOff is "true" or "false" and goes out as a JSON boolean.
     */
    public static String absorb_data(String topic, String onOff) {
        return publish(topic, obj("data", Boolean.parseBoolean(onOff)));
    }

    /**
     * velocity and direction drive the base; angular_rate turns it in place. All three are
     * decimal integers in text.
     */
    public static String jetmax_control_car_move(String topic, String velocity, String direction, String angularRate) {
        return publish(topic, obj("velocity", Integer.parseInt(velocity),
                "direction", Integer.parseInt(direction),
                "angular_rate", Integer.parseInt(angularRate)));
    }

    // ---- colour thresholds: services of lab_config_manager ----

    public static String enter_color_threshold() {
        return call(CALL_SERVICE, LAB_CONFIG + "/enter", obj());
    }

    public static String exit_color_threshold() {
        return call(CALL_SERVICE, LAB_CONFIG + "/exit", obj());
    }

    public static String get_color_list_data() {
        return call(CALL_SERVICE, LAB_CONFIG + "/get_all_color_name", obj());
    }

    public static String get_color_threshold_data(String color) {
        return call(CALL_SERVICE, LAB_CONFIG + "/get_range", obj("color_name", color));
    }

    /**
     * Sets the live range of the colour last read with get_range, in the same
     * {"min":[L,A,B],"max":[L,A,B]} form the get_range reply carries.
     */
    public static String change_color_value(int Lmin, int Lmax, int Amin, int Amax, int Bmin, int Bmax) {
        JSONArray min = new JSONArray().put(Lmin).put(Amin).put(Bmin);
        JSONArray max = new JSONArray().put(Lmax).put(Amax).put(Bmax);
        return call(CALL_SERVICE, LAB_CONFIG + "/set_range", obj("min", min, "max", max));
    }

    /**
     * Stashes the colour's current range; save2_color_threshold_data then writes it to disk.
     */
    public static String save1_color_threshold_data(String color) {
        return call(CALL_SERVICE, LAB_CONFIG + "/stash_range", obj("color_name", color));
    }

    public static String save2_color_threshold_data() {
        return call(CALL_SERVICE, LAB_CONFIG + "/save_to_disk", obj());
    }
}
