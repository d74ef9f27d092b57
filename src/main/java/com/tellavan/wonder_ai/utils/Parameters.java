package com.tellavan.wonder_ai.utils;

/**
 * Settings shared between screens while the app runs.
 */
public class Parameters {
    /** AiNova obstacle mode: drive on while the ultrasonic distance is above this (seek bar 40 + progress). */
    public static int AiNova_Obstacle_Threshold = 60;

    /** Size of the action list popup in dp (landscape). */
    public static int Dialog_Action_Width = 533;
    public static int Dialog_Action_Height = 300;

    /** Filled from the lm_app/check_api_key reply; empty until then. */
    public static String llmKey = "";
    public static String vllmKey = "";
    public static String language = "";

    /** Keys the user typed in ApiKeySetDialogROS, sent with lm_app/set_api_key. */
    public static String input_llmKey = "";
    public static String input_vllmKey = "";
}
