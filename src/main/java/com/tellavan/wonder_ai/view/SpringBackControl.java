package com.tellavan.wonder_ai.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A control that follows the finger and springs back to its rest value when it is let go. The
 * value under the finger is reported on touch and move, the rest value on release; only changes
 * are reported, so callers repeat a held value with their own timer.
 */
abstract class SpringBackControl extends View {

    protected final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final RectF track = new RectF();
    protected float thumbRadius;

    private final int rest;
    protected int value;

    SpringBackControl(Context context, AttributeSet attrs, int rest) {
        super(context, attrs);
        this.rest = rest;
        this.value = rest;
        trackPaint.setColor(Color.parseColor("#55FFFFFF"));
        thumbPaint.setColor(Color.parseColor("#F99000"));
    }

    /**
     * The value for the finger at this event; subclasses may also move their thumb to it.
     */
    protected abstract int valueAt(MotionEvent event);

    /**
     * Puts the thumb back at rest; the default has nothing to do.
     */
    protected void release() {
    }

    protected abstract void onValueChange(int newValue);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through
            case MotionEvent.ACTION_MOVE:
                report(valueAt(event));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                report(rest);
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private void report(int newValue) {
        if (newValue == value) {
            return;
        }
        value = newValue;
        onValueChange(newValue);
    }
}
