package com.tellavan.wonder_ai.utils;

public class ItonAdecimalConver {

    /**
     * Maps value linearly from inMin..inMax onto outMin..outMax, rounded to the nearest int
     * (e.g. 55 in 10..100 onto 10..30 gives 20).
     */
    public static int mapValue(int value, int inMin, int inMax, int outMin, int outMax) {
        return Math.round((float) (value - inMin) * (outMax - outMin) / (inMax - inMin)) + outMin;
    }
}
