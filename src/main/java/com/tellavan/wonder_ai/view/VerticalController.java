package com.tellavan.wonder_ai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Three-position vertical lever that springs back to the middle. The thumb follows the finger;
 * the finger in the bottom third reports 0 (low), the middle third 1 (mid), the top third 2
 * (high). Release returns the thumb to the middle and reports 1. Only changes are reported.
 */
public class VerticalController extends SpringBackControl {

    private static final int LOW = 0;
    private static final int MID = 1;
    private static final int HIGH = 2;

    private VerticalChangeListener listener;
    private float thumbY;

    public VerticalController(Context context, AttributeSet attrs) {
        super(context, attrs, MID);
    }

    public void setVerticalChangeListener(VerticalChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        thumbRadius = Math.min(w / 2f, h / 6f);
        track.set(w / 2f - thumbRadius / 2f, 0, w / 2f + thumbRadius / 2f, h);
        thumbY = h / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(track, track.width() / 2f, track.width() / 2f, trackPaint);
        canvas.drawCircle(getWidth() / 2f, thumbY, thumbRadius, thumbPaint);
    }

    @Override
    protected int valueAt(MotionEvent event) {
        thumbY = Math.max(thumbRadius, Math.min(getHeight() - thumbRadius, event.getY()));
        int third = getHeight() / 3;
        if (event.getY() < third) {
            return HIGH;
        } else if (event.getY() >= getHeight() - third) {
            return LOW;
        }
        return MID;
    }

    @Override
    protected void release() {
        thumbY = getHeight() / 2f;
    }

    @Override
    protected void onValueChange(int newValue) {
        if (listener != null) {
            listener.onVerticalChange(newValue);
        }
    }

    public interface VerticalChangeListener {
        /**
         * @param state 0 low, 1 mid (also on release), 2 high
         */
        void onVerticalChange(int state);
    }
}
