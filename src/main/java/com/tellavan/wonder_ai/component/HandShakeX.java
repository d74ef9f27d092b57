package com.tellavan.wonder_ai.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * On-screen joystick. A finger on the base circle pulls the knob, and the listener gets the
 * knob's direction as an angle in degrees, 0..359, counter-clockwise from the right: 0 right,
 * 90 up (forward), 180 left, 270 down (backward). A finger inside the dead zone around the centre,
 * and the release, report -1. -2 is the stopped state the stick starts in. Only changes are
 * reported, so holding the finger still sends nothing.
 */
public class HandShakeX extends View {

    /**
     * Fraction of the knob's travel around the centre that counts as no direction.
     */
    private static final float DEAD_ZONE = 0.2f;

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private DirectionListener listener;

    private float centerX;
    private float centerY;
    private float baseRadius;
    private float knobRadius;
    /**
     * How far the knob's centre may move from the base centre.
     */
    private float travel;
    private float knobX;
    private float knobY;

    /**
     * Id of the finger that holds the knob, -1 while none does.
     */
    private int pointerId = -1;
    private int lastDirection = -2;

    public HandShakeX(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint.setColor(Color.parseColor("#55FFFFFF"));
        knobPaint.setColor(Color.parseColor("#F99000"));
    }

    public void setDirectionListener(DirectionListener listener) {
        this.listener = listener;
    }

    /**
     * Shows a direction chosen elsewhere (tilt steering) by moving the knob, without reporting
     * it: 0 up, 1 right, 2 down, 3 left; -2 or any other value puts the knob back in the centre.
     * Safe to call from any thread.
     */
    public void setOriention(int oriention) {
        float x = centerX;
        float y = centerY;
        switch (oriention) {
            case 0:
                y -= travel;
                break;
            case 1:
                x += travel;
                break;
            case 2:
                y += travel;
                break;
            case 3:
                x -= travel;
                break;
            default:
                break;
        }
        knobX = x;
        knobY = y;
        postInvalidate();
    }

    /**
     * Turns an angle 0..359, or -1 for no direction, into the value reported. The angle itself
     * here; HandShake reports 4-way codes instead.
     */
    protected int toDirection(int angle) {
        return angle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        baseRadius = Math.min(w, h) / 2f;
        knobRadius = baseRadius / 3f;
        travel = baseRadius - knobRadius;
        knobX = centerX;
        knobY = centerY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, baseRadius, basePaint);
        canvas.drawCircle(knobX, knobY, knobRadius, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float dx = event.getX() - centerX;
                float dy = event.getY() - centerY;
                // A touch outside the base circle is left to the views below.
                if (dx * dx + dy * dy > baseRadius * baseRadius) {
                    return false;
                }
                pointerId = event.getPointerId(0);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveKnob(dx, dy);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(pointerId);
                if (index < 0) {
                    return false;
                }
                moveKnob(event.getX(index) - centerX, event.getY(index) - centerY);
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerId(event.getActionIndex()) == pointerId) {
                    release();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                return true;
            default:
                return pointerId != -1;
        }
    }

    private void moveKnob(float dx, float dy) {
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        if (distance > travel && distance > 0) {
            dx = dx * travel / distance;
            dy = dy * travel / distance;
        }
        knobX = centerX + dx;
        knobY = centerY + dy;
        invalidate();

        int angle = -1;
        if (distance > travel * DEAD_ZONE) {
            // Screen y grows downwards, so it is negated to count the angle counter-clockwise.
            angle = (int) Math.round(Math.toDegrees(Math.atan2(-dy, dx)));
            if (angle < 0) {
                angle += 360;
            }
            if (angle == 360) {
                angle = 0;
            }
        }
        report(toDirection(angle));
    }

    private void release() {
        pointerId = -1;
        knobX = centerX;
        knobY = centerY;
        invalidate();
        report(-1);
    }

    private void report(int direction) {
        if (direction == lastDirection) {
            return;
        }
        lastDirection = direction;
        if (listener != null) {
            listener.onDirection(direction);
        }
    }

    public interface DirectionListener {
        void onDirection(int direction);
    }
}
