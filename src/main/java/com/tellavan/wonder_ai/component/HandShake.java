package com.tellavan.wonder_ai.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The HandShakeX joystick reporting 4-way codes instead of angles: 0 forward (up), 1 right,
 * 2 backward (down), 3 left, each covering the 90 degrees around its axis; -1 for no direction
 * and on release. setOriention takes the same codes.
 */
public class HandShake extends HandShakeX {

    public HandShake(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int toDirection(int angle) {
        if (angle < 0) {
            return angle;
        }
        if (angle >= 45 && angle < 135) {
            return 0;
        }
        if (angle >= 135 && angle < 225) {
            return 3;
        }
        if (angle >= 225 && angle < 315) {
            return 2;
        }
        return 1;
    }
}
