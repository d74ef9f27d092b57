package com.tellavan.wonder_ai.utils;

/**
 * Latest readings reported by the AiNova robot over BLE; -1 means no reading.
 */
public class CommandConstant {
    /** Battery in percent. */
    public static volatile int AiNova_BATTERY = -1;
    /** Ultrasonic distance. */
    public static volatile int AiNova_ULTRASONIC = -1;
}
