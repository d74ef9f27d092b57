/*
 * Turns touches into press and release reports for five pad parts and draws the held part
 * highlighted. onSizeChanged fixes the centre, outer radius and inner radius that both typeAt and
 * onDraw read, so a touch and its highlight use the same geometry. The selected field carries the
 * part from the down event to the up or cancel event, and each redraw reads it.
 */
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
 * Round direction pad. The ring is split into four quarters around the axes, clockwise from the
 * right: 1 right (+x), 2 down (-y), 3 left (-x), 4 up (+y); the inner circle is 5. Pressing a part
 * selects it and reports (type, true); the release reports (type, false) for the same part. A
 * press outside the pad is not taken.
 */
public class RemoteControlView extends View {

    /**
     * NONE means no part is held; typeAt also returns it for points beyond the outer circle.
     */
    private static final int NONE = 0;
    private static final int CENTER = 5;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private MenuListener listener;
    private float centerX;
    private float centerY;
    private float radius;
    private float innerRadius;
    /**
     * Set only by a press inside the pad and cleared on release, so moving the finger never
     * changes which part is reported.
     */
    private int selected = NONE;

    public RemoteControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2);
        selectedPaint.setColor(Color.parseColor("#80F99000"));
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        radius = Math.min(w, h) / 2f;
        // The inner circle is a third of the outer one: a 300 by 200 view gives centre (150, 100),
        // radius 100 and inner radius about 33.
        innerRadius = radius / 3f;
        // A square around the outer circle, which drawArc needs in order to fill one quarter
        // wedge.
        oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (selected == CENTER) {
            canvas.drawCircle(centerX, centerY, innerRadius, selectedPaint);
        } else if (selected != NONE) {
            // Screen angles run clockwise from the right, so part n spans 90 degrees from
            // (n - 1) * 90 - 45.
            canvas.drawArc(oval, (selected - 1) * 90 - 45, 90, true, selectedPaint);
            canvas.drawCircle(centerX, centerY, innerRadius, linePaint);
        }
        canvas.drawCircle(centerX, centerY, radius, linePaint);
        canvas.drawCircle(centerX, centerY, innerRadius, linePaint);
        // d and e are the x and y offsets of the 45 degree points on the outer and inner circles,
        // so the four lines mark the quarter borders between the two rings; radius 100 gives d
        // about 71.
        float d = (float) (radius / Math.sqrt(2));
        float e = (float) (innerRadius / Math.sqrt(2));
        canvas.drawLine(centerX - d, centerY - d, centerX - e, centerY - e, linePaint);
        canvas.drawLine(centerX + e, centerY + e, centerX + d, centerY + d, linePaint);
        canvas.drawLine(centerX - d, centerY + d, centerX - e, centerY + e, linePaint);
        canvas.drawLine(centerX + e, centerY - e, centerX + d, centerY - d, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                int type = typeAt(event.getX(), event.getY());
                if (type == NONE) {
                    // Not taking the down event leaves the rest of this gesture to other views, so
                    // no release is reported for it.
                    return false;
                }
                selected = type;
                invalidate();
                if (listener != null) {
                    listener.onMenuClicked(type, true);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Reports the part that was pressed, not the one under the finger now, so each
                // true report is matched by a false for the same type.
                int type = selected;
                if (type == NONE) {
                    return false;
                }
                selected = NONE;
                invalidate();
                if (listener != null) {
                    listener.onMenuClicked(type, false);
                }
                return true;
            }
            default:
                // Keeps taking move events while a part is held; they do not change the selection.
                return selected != NONE;
        }
    }

    private int typeAt(float x, float y) {
        float dx = x - centerX;
        // y is flipped so that up is positive and atan2 measures counterclockwise from the right.
        float dy = centerY - y;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        if (distance > radius) {
            return NONE;
        }
        if (distance <= innerRadius) {
            return CENTER;
        }
        double angle = Math.toDegrees(Math.atan2(dy, dx));
        if (angle < 0) {
            angle += 360;
        }
        // With the 300 by 200 view, a touch at (150, 20) gives dx 0, dy 80, distance 80 between
        // the two radii and angle 90, so 4 (up); an angle of exactly 45 also counts as up.
        if (angle >= 45 && angle < 135) {
            return 4;
        }
        if (angle >= 135 && angle < 225) {
            return 3;
        }
        if (angle >= 225 && angle < 315) {
            return 2;
        }
        // Angles from 315 up to 360 and below 45 fall through to right.
        return 1;
    }

    public interface MenuListener {
        /**
         * @param type       1 right, 2 down, 3 left, 4 up, 5 centre
         * @param isSelected true when pressed, false when released
         */
        void onMenuClicked(int type, boolean isSelected);
    }
}
