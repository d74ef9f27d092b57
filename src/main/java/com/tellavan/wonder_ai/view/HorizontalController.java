package com.tellavan.wonder_ai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Three-position lever that springs back to the centre. The thumb follows the finger along the
 * track; the finger in the left third reports 0, the middle third 1, the right third 2. Release
 * returns the thumb to the centre and reports 1. Only changes are reported, so callers repeat a
 * held direction with their own timer.
 */
public class HorizontalController extends SpringBackControl {

    private static final int LEFT = 0;
    private static final int CENTER = 1;
    private static final int RIGHT = 2;

    private HorizontalChangeListener listener;
    private float thumbX;

    public HorizontalController(Context context, AttributeSet attrs) {
        super(context, attrs, CENTER);
    }

    public void setHorizontalChangeListener(HorizontalChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        thumbRadius = Math.min(h / 2f, w / 6f);
        track.set(0, h / 2f - thumbRadius / 2f, w, h / 2f + thumbRadius / 2f);
        thumbX = w / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(track, track.height() / 2f, track.height() / 2f, trackPaint);
        canvas.drawCircle(thumbX, getHeight() / 2f, thumbRadius, thumbPaint);
    }

    @Override
    protected int valueAt(MotionEvent event) {
        thumbX = Math.max(thumbRadius, Math.min(getWidth() - thumbRadius, event.getX()));
        int third = getWidth() / 3;
        if (event.getX() < third) {
            return LEFT;
        } else if (event.getX() >= getWidth() - third) {
            return RIGHT;
        }
        return CENTER;
    }

    @Override
    protected void release() {
        thumbX = getWidth() / 2f;
    }

    @Override
    protected void onValueChange(int newValue) {
        if (listener != null) {
            listener.onHorizontalChange(this, newValue);
        }
    }

    public interface HorizontalChangeListener {
        /**
         * @param v     this controller, so one listener can serve several (by id or tag)
         * @param state 0 left, 1 centre (also on release), 2 right
         */
        void onHorizontalChange(View v, int state);
    }
}
