package com.tellavan.wonder_ai.weight;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an animation once: the GIF given by the layout's android:src, fitted to the view, or,
 * without one, a plain dot going once round a circle. It starts playing when created; setPause
 * freezes it, setPlay resumes it and setRePlay starts it over. isComplete tells when it reached
 * its end.
 * With touch on, a finger drags the picture (drag) and two fingers zoom it (scale). In move mode
 * 1 (path) a dragged picture stays where the finger's path left it; in mode 0 it goes back to
 * the centre on release.
 */
public class VrGifView extends View {

    /**
     * Length of one play when there is no GIF.
     */
    private static final int DEFAULT_DURATION = 1200;
    private static final int MOVE_MODE_PATH = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private Movie movie;
    private final int duration;

    private boolean playing = true;
    private long startTime;
    /**
     * Milliseconds played before the last start or resume.
     */
    private long playedBefore = 0;

    private boolean touch = true;
    private boolean drag = true;
    private boolean scale = true;
    private int moveMode = 0;

    private float offsetX = 0;
    private float offsetY = 0;
    private float scaleFactor = 1f;
    private float lastX;
    private float lastY;

    public VrGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src});
        int src = a.getResourceId(0, 0);
        a.recycle();
        if (src != 0) {
            try (InputStream in = getResources().openRawResource(src)) {
                movie = Movie.decodeStream(in);
            } catch (IOException ignored) {
                // Closing failed; the movie is already decoded.
            }
        }
        duration = movie != null && movie.duration() > 0 ? movie.duration() : DEFAULT_DURATION;
        startTime = SystemClock.uptimeMillis();
        paint.setColor(Color.parseColor("#F99000"));
        paint.setStrokeWidth(3);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleFactor = Math.max(0.5f, Math.min(4f, scaleFactor * detector.getScaleFactor()));
                invalidate();
                return true;
            }
        });
    }

    public void setTouch(boolean touch) {
        this.touch = touch;
    }

    public void setDrag(boolean drag) {
        this.drag = drag;
    }

    public void setScale(boolean scale) {
        this.scale = scale;
    }

    public void setMoveMode(int moveMode) {
        this.moveMode = moveMode;
    }

    public void setPlay() {
        if (!playing) {
            startTime = SystemClock.uptimeMillis();
            playing = true;
            invalidate();
        }
    }

    public void setPause() {
        if (playing) {
            playedBefore = played();
            playing = false;
            invalidate();
        }
    }

    public void setRePlay() {
        playedBefore = 0;
        startTime = SystemClock.uptimeMillis();
        playing = true;
        invalidate();
    }

    public boolean isComplete() {
        return played() >= duration;
    }

    private long played() {
        long time = playedBefore + (playing ? SystemClock.uptimeMillis() - startTime : 0);
        return Math.min(time, duration);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long time = played();
        float w = getWidth();
        float h = getHeight();
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scaleFactor, scaleFactor, w / 2f, h / 2f);
        if (movie != null && movie.width() > 0 && movie.height() > 0) {
            movie.setTime((int) time);
            float fit = Math.min(w / movie.width(), h / movie.height());
            canvas.translate((w - movie.width() * fit) / 2f, (h - movie.height() * fit) / 2f);
            canvas.scale(fit, fit);
            movie.draw(canvas, 0, 0);
        } else {
            float radius = Math.min(w, h) / 3f;
            double angle = Math.toRadians(360.0 * time / duration - 90);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(w / 2f, h / 2f, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(w / 2f + (float) (radius * Math.cos(angle)),
                    h / 2f + (float) (radius * Math.sin(angle)), radius / 8f, paint);
        }
        canvas.restore();
        if (playing && time < duration) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touch) {
            return false;
        }
        if (scale) {
            scaleDetector.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (drag && event.getPointerCount() == 1) {
                    offsetX += event.getX() - lastX;
                    offsetY += event.getY() - lastY;
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // The drag goes on from the finger that stays.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (moveMode != MOVE_MODE_PATH) {
                    offsetX = 0;
                    offsetY = 0;
                    invalidate();
                }
                break;
            default:
                break;
        }
        return true;
    }
}
