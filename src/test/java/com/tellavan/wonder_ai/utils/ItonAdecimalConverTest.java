package com.tellavan.wonder_ai.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItonAdecimalConverTest {

    @Test
    public void mapsTheSpeedRangeLinearly() {
        // The JetArm chassis screens map speed 10..100 onto an angular rate of 10..30.
        assertEquals(10, ItonAdecimalConver.mapValue(10, 10, 100, 10, 30));
        assertEquals(20, ItonAdecimalConver.mapValue(55, 10, 100, 10, 30));
        assertEquals(30, ItonAdecimalConver.mapValue(100, 10, 100, 10, 30));
        assertEquals(14, ItonAdecimalConver.mapValue(30, 10, 100, 10, 30));
    }
}
