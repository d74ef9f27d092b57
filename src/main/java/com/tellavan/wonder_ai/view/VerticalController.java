package com.tellavan.wonder_ai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Three-position vertical lever that springs back to the middle. The thumb follows the finger;
 * the finger in the bottom third reports 0 (low), the middle third 1 (mid), the top third 2
 * (high). Release returns the thumb to the middle and reports 1. Only changes are reported.
 */
public class VerticalController extends View {

    private static final int LOW = 0;
    private static final int MID = 1;
    private static final int HIGH = 2;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    private VerticalChangeListener listener;
    private float thumbRadius;
    private float thumbY;
    private int state = MID;

    public VerticalController(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.parseColor("#55FFFFFF"));
        thumbPaint.setColor(Color.parseColor("#F99000"));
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
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through
            case MotionEvent.ACTION_MOVE: {
                thumbY = Math.max(thumbRadius, Math.min(getHeight() - thumbRadius, event.getY()));
                invalidate();
                int third = getHeight() / 3;
                if (event.getY() < third) {
                    report(HIGH);
                } else if (event.getY() >= getHeight() - third) {
                    report(LOW);
                } else {
                    report(MID);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                thumbY = getHeight() / 2f;
                invalidate();
                report(MID);
                return true;
            default:
                return true;
        }
    }

    private void report(int newState) {
        if (newState == state) {
            return;
        }
        state = newState;
        if (listener != null) {
            listener.onVerticalChange(newState);
        }
    }

    public interface VerticalChangeListener {
        /**
         * @param state 0 low, 1 mid (also on release), 2 high
         */
        void onVerticalChange(int state);
    }
}
