package com.tellavan.wonder_ai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress indicator: an arc filled clockwise from the top by the value (0..100) in the
 * given colour over a grey ring, with the text in the middle.
 */
public class BluetoothProgressView extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private String text = "";
    private int value;

    public BluetoothProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.BLUE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setColor(int color) {
        arcPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    /**
     * @param value progress from 0 to 100; the caller redraws with postInvalidate. Held to
     *              0..100, as the caller's counter can pass 100 by the time its message is handled.
     */
    public void setValue(int value) {
        this.value = Math.max(0, Math.min(100, value));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float size = Math.min(w, h);
        float stroke = size / 20f;
        ringPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        textPaint.setTextSize(size / 8f);
        float half = size / 2f - stroke;
        oval.set(w / 2f - half, h / 2f - half, w / 2f + half, h / 2f + half);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(oval, ringPaint);
        canvas.drawArc(oval, -90, value * 360f / 100f, false, arcPaint);
        float baseline = oval.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, oval.centerX(), baseline, textPaint);
    }
}
