package com.tellavan.wonder_ai.activity.JetRover;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JetRover mecanum control screen for ROS2 robots: the chassis takes its Twist on
 * /controller/cmd_vel and the arm its joints on /servo_controller in degrees, as
 * JetRoverAckerROS2ControlActivity sends them.
 */
public class JetRoverMecanumROS2ControlActivity extends JetRoverMecanumControlActivity {

    @Override
    protected String cmdVelTopic() {
        return "/controller/cmd_vel";
    }

    @Override
    protected JSONObject armJointMessage(int index, int value, double speedTime) throws JSONException {
        return servoMessage(index, value, speedTime);
    }

    /**
     * Slider index 0..3 is servo 1..4, index 4 (the gripper) is servo 10 and index 5 (joint 5)
     * is servo 5.
     */
    static JSONObject servoMessage(int index, int value, double duration) throws JSONException {
        JSONObject servo = new JSONObject();
        servo.put("id", index == 4 ? 10 : index == 5 ? 5 : index + 1);
        servo.put("position", value);
        JSONObject msg = new JSONObject();
        msg.put("position_unit", "deg");
        msg.put("position", new JSONArray().put(servo));
        msg.put("duration", duration);
        JSONObject todo = new JSONObject();
        todo.put("op", "publish");
        todo.put("topic", "/servo_controller");
        todo.put("msg", msg);
        return todo;
    }
}
