package com.tellavan.wonder_ai.activity.JetRover;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JetRover tank control screen for ROS2 robots: /controller/cmd_vel and /servo_controller,
 * as in JetRoverMecanumROS2ControlActivity.
 */
public class JetRoverTankROS2ControlActivity extends JetRoverTankControlActivity {

    @Override
    protected String cmdVelTopic() {
        return "/controller/cmd_vel";
    }

    @Override
    protected JSONObject armJointMessage(int jointNum, int control_value, double duration) throws JSONException {
        return JetRoverMecanumROS2ControlActivity.servoMessage(jointNum, control_value, duration);
    }
}
