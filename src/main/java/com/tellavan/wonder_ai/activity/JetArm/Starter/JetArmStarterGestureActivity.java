package com.tellavan.wonder_ai.activity.JetArm.Starter;

import com.tellavan.wonder_ai.activity.JetRover.JetRoverGestureControlActivity;

/**
 * Gesture control of the JetArm: the same "hand_gesture" service, switch and video as the JetRover
 * gesture screen.
 */
public class JetArmStarterGestureActivity extends JetRoverGestureControlActivity {
}
