package com.tellavan.wonder_ai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import robot.StandInRobot;
import robot.UpdateServer;

/**
 * Shared by the screen tests: the stand-in robot and update server (started once per JVM), the
 * "settings" pointed at them, screens started the way SearchDeviceActivity starts them, and bounded
 * waits that run the main looper (Robolectric's PAUSED looper: replies posted to it need idling).
 */
public final class ScreenHelper {
    public static final String IP = StandInRobot.HOST;
    /** 500 steps of 20 ms: every wait gives up after about 10 s. */
    private static final int STEPS = 500;

    public static final StandInRobot robot = new StandInRobot("JETAUTO_ROS2");
    /** Announces the app's own version until a test sets a newer one. */
    public static final UpdateServer updates = new UpdateServer("1.4.2");

    static {
        try {
            robot.start();
            updates.start();
        } catch (Exception e) {
            throw new IllegalStateException("could not start the stand-in robot on " + IP
                    + " (ports taken by another run? give each run its own -Drobot.host=127.0.0.N)", e);
        }
    }

    private ScreenHelper() {
    }

    /**
     * Forgets the robot's earlier messages, points the settings at the stand-ins and starts the
     * screen with the extras deviceid and deviceip=127.0.0.1.
     */
    public static <T extends Activity> T start(Class<T> cls, String deviceId) {
        robot.clear();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("robot_ap_host", IP)
                .putString("search_host", IP)
                .putString("update_url", updates.url())
                .commit();
        Intent intent = new Intent(app, cls).putExtra("deviceid", deviceId).putExtra("deviceip", IP);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The intent the activity started last (null if none), taken off its list. */
    public static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the activity the given one started last, with that intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Activity activity) {
        Intent intent = next(activity);
        if (intent == null || intent.getComponent() == null) {
            throw new AssertionError(activity.getClass().getSimpleName() + " started no activity");
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the robot got a message matching p; fails after about 10 s. */
    public static StandInRobot.Message waitFor(Predicate<StandInRobot.Message> p) {
        for (int i = 0; i < STEPS; i++) {
            idle();
            StandInRobot.Message m = robot.find(p);
            if (m != null) {
                return m;
            }
            sleep();
        }
        throw new AssertionError("the robot got no such message; it got: " + robot.messages());
    }

    /** Waits for a message to this service or topic (leading '/'), or for this RPC method. */
    public static StandInRobot.Message waitFor(String name) {
        return waitFor(m -> m.name.equals(name));
    }

    /** Runs the main looper until the UI condition holds; fails after about 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < STEPS; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        }
        throw new AssertionError("the condition did not hold within 10 s");
    }

    /** Taps the view with this id. */
    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + id + " in " + activity.getClass().getSimpleName());
        }
        view.performClick();
        idle();
    }

    /** One touch event (MotionEvent.ACTION_DOWN / _MOVE / _UP) at x, y in the view, e.g. on a joystick. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
