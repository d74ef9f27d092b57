package com.tellavan.wonder_ai.weight.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Colour wheel. The hue runs clockwise from the right (red, yellow, green, cyan, blue, magenta)
 * and the saturation grows from white in the centre to full at the rim, at full brightness. A
 * touch on the wheel, and every move of that finger, reports the colour under it to the
 * subscribers; a finger past the rim picks the rim colour in its direction. Before any touch,
 * the starting colour (white, at the centre) is reported once, not from the user, when the wheel
 * is first laid out.
 */
public class ColorPickerView extends View {

    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
            Color.MAGENTA, Color.RED};

    private final List<ColorObserver> observers = new ArrayList<>();
    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float centerX;
    private float centerY;
    private float radius;
    private float selectorX;
    private float selectorY;
    private boolean tracking = false;
    /**
     * The last colour reported. Picked colours are opaque, so the first pick always differs.
     */
    private int color = Color.TRANSPARENT;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectorPaint.setStyle(Paint.Style.STROKE);
        selectorPaint.setStrokeWidth(3);
        selectorPaint.setColor(Color.BLACK);
    }

    public void subscribe(ColorObserver observer) {
        observers.add(observer);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        radius = Math.min(w, h) / 2f;
        selectorX = centerX;
        selectorY = centerY;
        if (radius > 0) {
            Shader hue = new SweepGradient(centerX, centerY, HUES, null);
            Shader saturation = new RadialGradient(centerX, centerY, radius, Color.WHITE,
                    Color.TRANSPARENT, Shader.TileMode.CLAMP);
            wheelPaint.setShader(new ComposeShader(hue, saturation, PorterDuff.Mode.SRC_OVER));
            if (oldw == 0 && oldh == 0) {
                report(Color.WHITE, false);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, radius, wheelPaint);
        canvas.drawCircle(selectorX, selectorY, radius / 15f, selectorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - centerX;
        float dy = event.getY() - centerY;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (distance > radius) {
                    return false;
                }
                tracking = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                pick(dx, dy, distance);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    pick(dx, dy, distance);
                }
                return tracking;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                return true;
            default:
                return tracking;
        }
    }

    private void pick(float dx, float dy, float distance) {
        if (distance > radius) {
            dx = dx * radius / distance;
            dy = dy * radius / distance;
            distance = radius;
        }
        selectorX = centerX + dx;
        selectorY = centerY + dy;
        invalidate();

        // Screen y grows downwards, so atan2 already counts clockwise, as the sweep is drawn.
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (hue < 0) {
            hue += 360;
        }
        int picked = Color.HSVToColor(new float[]{hue, distance / radius, 1f});
        if (picked == color) {
            return;
        }
        color = picked;
        report(picked, true);
    }

    private void report(int reportedColor, boolean fromUser) {
        for (ColorObserver observer : observers) {
            observer.onColor(reportedColor, fromUser);
        }
    }
}
