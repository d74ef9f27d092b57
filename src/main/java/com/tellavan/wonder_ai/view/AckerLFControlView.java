package com.tellavan.wonder_ai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Steering slider for the Ackermann cars. The thumb follows the finger along the track and the
 * listener gets its position as a percentage: 0 at the left end, 50 in the centre, 100 at the
 * right end. Release returns the thumb to the centre and reports 50. Only changes are reported.
 */
public class AckerLFControlView extends SpringBackControl {

    private static final int CENTER = 50;

    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private AckerLFControlChangeListener listener;

    public AckerLFControlView(Context context, AttributeSet attrs) {
        super(context, attrs, CENTER);
        markPaint.setColor(Color.WHITE);
    }

    /**
     * Named "Horizontal" as the callers call it; it takes the steering listener.
     */
    public void setHorizontalChangeListener(AckerLFControlChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        thumbRadius = Math.min(h / 2f, w / 8f);
        track.set(thumbRadius, h / 2f - thumbRadius / 3f, w - thumbRadius, h / 2f + thumbRadius / 3f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(track, track.height() / 2f, track.height() / 2f, trackPaint);
        canvas.drawRect(track.centerX() - 1, track.top, track.centerX() + 1, track.bottom, markPaint);
        float x = track.left + track.width() * value / 100f;
        canvas.drawCircle(x, getHeight() / 2f, thumbRadius, thumbPaint);
    }

    @Override
    protected int valueAt(MotionEvent event) {
        float position = (event.getX() - track.left) / track.width();
        return Math.round(Math.max(0f, Math.min(1f, position)) * 100);
    }

    @Override
    protected void onValueChange(int newPercent) {
        if (listener != null) {
            listener.onAckerLFControlChange(this, newPercent);
        }
    }

    public interface AckerLFControlChangeListener {
        /**
         * @param percent 0 left end, 50 centre (also on release), 100 right end
         */
        void onAckerLFControlChange(View v, int percent);
    }
}
