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
 * Three-position lever that springs back to the centre. The thumb follows the finger along the
 * track; the finger in the left third reports 0, the middle third 1, the right third 2. Release
 * returns the thumb to the centre and reports 1. Only changes are reported, so callers repeat a
 * held direction with their own timer.
 */
public class HorizontalController extends View {

    private static final int LEFT = 0;
    private static final int CENTER = 1;
    private static final int RIGHT = 2;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    private HorizontalChangeListener listener;
    private float thumbRadius;
    private float thumbX;
    private int state = CENTER;

    public HorizontalController(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.parseColor("#55FFFFFF"));
        thumbPaint.setColor(Color.parseColor("#F99000"));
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
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through
            case MotionEvent.ACTION_MOVE: {
                float x = Math.max(thumbRadius, Math.min(getWidth() - thumbRadius, event.getX()));
                thumbX = x;
                invalidate();
                int third = getWidth() / 3;
                if (event.getX() < third) {
                    report(LEFT);
                } else if (event.getX() >= getWidth() - third) {
                    report(RIGHT);
                } else {
                    report(CENTER);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                thumbX = getWidth() / 2f;
                invalidate();
                report(CENTER);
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
            listener.onHorizontalChange(this, newState);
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
