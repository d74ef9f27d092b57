package com.tellavan.wonder_ai.activity.JetAuto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tellavan.wonder_ai.ScreenHelper;
import com.tellavan.wonderai.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import robot.StandInRobot;

/**
 * Steps the car screen tests (JetAuto, JetAutoPro, JetAutoTank, JetAcker) share: opening a screen
 * from its home page the way the app does, a person's touches, and the flows the lidar, patrol,
 * colour-pick and AR screens have in common. Screens it starts are paused and destroyed by
 * {@link #closeAll()} (their sockets close, their timers stop).
 */
public final class CarSteps {
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private CarSteps() {
    }

    /** Starts the home page with deviceid/deviceip and taps tile i; returns the intent it started. */
    public static Intent tapTile(Class<? extends Activity> home, String deviceId, int tile) {
        Activity page = ScreenHelper.start(home, deviceId);
        ViewGroup tiles = page.findViewById(R.id.id_hsll);
        tiles.getChildAt(tile).findViewById(R.id.horizon_img).performClick();
        Intent intent = ScreenHelper.next(page);
        assertNotNull("tile " + tile + " opened nothing", intent);
        assertEquals(deviceId, intent.getStringExtra("deviceid"));
        assertEquals(ScreenHelper.IP, intent.getStringExtra("deviceip"));
        return intent;
    }

    /** Taps tile i of the home page, checks it opens cls and starts cls from that intent. */
    public static <T extends Activity> T open(Class<? extends Activity> home, String deviceId, int tile, Class<T> cls) {
        return start(cls, tapTile(home, deviceId, tile));
    }

    /** Starts the screen the given one started last, checking that it is cls. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent = ScreenHelper.next(from);
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        return start(cls, intent);
    }

    /** Starts a screen nothing opens, with the extras a home page passes. */
    public static <T extends Activity> T startDirectly(Class<T> cls, String deviceId) {
        ScreenHelper.robot.clear();
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("deviceid", deviceId).putExtra("deviceip", ScreenHelper.IP));
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        addTiltSensors();
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Pauses and destroys every screen started since the last call. */
    public static void closeAll() {
        for (ActivityController<?> c : opened) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        opened.clear();
    }

    /** Gives the phone a gyroscope and an orientation sensor, as a phone for tilt steering has. */
    private static void addTiltSensors() {
        SensorManager manager = sensorManager();
        if (manager.getDefaultSensor(Sensor.TYPE_ORIENTATION) == null) {
            shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
            shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        }
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Tilts the phone: pitch (values[1]) and roll (values[2]) in degrees. */
    public static void tilt(float pitch, float roll) {
        Sensor sensor = sensorManager().getDefaultSensor(Sensor.TYPE_ORIENTATION);
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[]{0f, pitch, roll}).build());
        ScreenHelper.idle();
    }

    // ------------------------------------------------------------------ touches

    /** A tap: finger down and up on the view's centre. */
    public static void press(View view) {
        down(view);
        up(view);
    }

    public static void down(View view) {
        ScreenHelper.touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    public static void up(View view) {
        ScreenHelper.touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** Taps a SwitchButton and lets its animation end (it reports the change then). */
    public static void flip(View switchButton) {
        press(switchButton);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Pushes the joystick's knob from the centre towards angle degrees (90 up) and keeps it there. */
    public static void stick(View joystick, double degrees) {
        float r = Math.min(joystick.getWidth(), joystick.getHeight()) * 0.4f;
        float x = joystick.getWidth() / 2f + (float) (r * Math.cos(Math.toRadians(degrees)));
        float y = joystick.getHeight() / 2f - (float) (r * Math.sin(Math.toRadians(degrees)));
        ScreenHelper.touch(joystick, MotionEvent.ACTION_DOWN, x, y);
    }

    /** Drags a seek bar (or slider view) to the given fraction of its width and lets go. */
    public static void slide(View bar, float fraction) {
        float x = bar.getWidth() * fraction;
        ScreenHelper.touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        ScreenHelper.touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
    }

    public static String loadedUrl(Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.video)).getLastLoadedUrl();
    }

    public static String stream(String topic) {
        return "http://" + ScreenHelper.IP + ":8080/stream?topic=" + topic;
    }

    public static void assertToast(Activity screen, int text) {
        assertEquals(screen.getString(text), ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ the robot's side

    /** Waits for a message to this service or topic whose data matches. */
    public static JsonObject await(String name, Predicate<JsonElement> data) {
        return ScreenHelper.waitFor(m -> m.name.equals(name) && data.test(m.data)).json;
    }

    /** Waits for a message to this service or topic; returns its args or msg. */
    public static JsonElement await(String name) {
        return ScreenHelper.waitFor(name).data;
    }

    /** args/msg {"data": value}: a number (compared as a number), a boolean or a string. */
    public static Predicate<JsonElement> data(Object value) {
        return d -> {
            JsonElement e = d.getAsJsonObject().get("data");
            if (e == null || !e.isJsonPrimitive()) {
                return false;
            }
            if (value instanceof Number) {
                return e.getAsJsonPrimitive().isNumber() && e.getAsDouble() == ((Number) value).doubleValue();
            }
            return e.getAsString().equals(value.toString());
        };
    }

    /** A Twist with this linear x, linear y and angular z. */
    public static Predicate<JsonElement> twist(double x, double y, double z) {
        return d -> {
            JsonObject o = d.getAsJsonObject();
            return o.getAsJsonObject("linear").get("x").getAsDouble() == x
                    && o.getAsJsonObject("linear").get("y").getAsDouble() == y
                    && o.getAsJsonObject("angular").get("z").getAsDouble() == z;
        };
    }

    /** A joint command: radians and duration. */
    public static Predicate<JsonElement> joint(double radians, double duration) {
        return d -> d.getAsJsonObject().get("data").getAsDouble() == radians
                && d.getAsJsonObject().get("duration").getAsDouble() == duration;
    }

    /** A /servo_controller command for one servo. */
    public static Predicate<JsonElement> servo(int id, int degrees, double duration) {
        return d -> {
            JsonObject o = d.getAsJsonObject();
            JsonObject p = o.getAsJsonArray("position").get(0).getAsJsonObject();
            return o.get("position_unit").getAsString().equals("deg") && p.get("id").getAsInt() == id
                    && p.get("position").getAsInt() == degrees && o.get("duration").getAsDouble() == duration;
        };
    }

    public static void assertNone(String name, Predicate<JsonElement> data) {
        StandInRobot.Message m = ScreenHelper.robot.find(x -> x.name.equals(name) && data.test(x.data));
        assertNull("unexpected " + m, m);
    }

    // ------------------------------------------------------------------ shared screen flows

    /**
     * A mecanum chassis at speed 80 on topic: the stick pushed up drives 0.36 m/s forward; the
     * left-turn button adds 2.17 rad/s to it; in tilt mode a phone tilted 25 deg left drives 0.36
     * m/s sideways.
     */
    public static void chassis(Activity screen, String topic) {
        View stick = screen.findViewById(R.id.hand_shakex);
        stick(stick, 90);
        await(topic, twist(0.36, 0, 0));
        View turnLeft = screen.findViewById(R.id.ibtn_left1);
        down(turnLeft);
        await(topic, twist(0.36, 0, 2.17));
        up(turnLeft);
        ScreenHelper.touch(stick, MotionEvent.ACTION_UP, stick.getWidth() / 2f, stick.getHeight() / 2f);
        flip(screen.findViewById(R.id.switch_button));
        tilt(25, 0);
        await(topic, twist(0, 0.36, 0));
    }

    /**
     * A lidar screen: enter, then the stored parameters [0.5 m, 90 deg, speed 50 -> 0.18] on
     * paramService; avoid (1) then follow (2) with no stop (0) between, follow off (0); the speed
     * bar at its low end resends [.., .., 0.05]; the back arrow exits.
     */
    public static void radar(Activity screen, String paramService) {
        await("/lidar_app/enter");
        await(paramService, d -> d.getAsJsonObject().get("data").toString().equals("[0.5,90,0.18]"));
        flip(screen.findViewById(R.id.avoid_switch_button));
        await("/lidar_app/set_running", data(1));
        flip(screen.findViewById(R.id.follow_switch_button));
        await("/lidar_app/set_running", data(2));
        assertNone("/lidar_app/set_running", data(0));
        flip(screen.findViewById(R.id.follow_switch_button));
        await("/lidar_app/set_running", data(0));
        slide(screen.findViewById(R.id.speed_seekbar), 0f);
        await(paramService, d -> d.getAsJsonObject().get("data").toString().equals("[0.5,90,0.05]"));
        ScreenHelper.tap(screen, R.id.left_button);
        await("/lidar_app/exit");
    }

    /**
     * A patrol screen: enter and mode 0, heartbeats; a shape while the switch is off only asks to
     * start; with the switch on the circle sends mode 3, switching off sends 0 again; the back key
     * exits.
     */
    public static void patrol(Activity screen) {
        await("/patrol_app/enter");
        await("/patrol_app/set_running", data(0));
        await("/patrol_app/heartbeat", data(true));
        ScreenHelper.tap(screen, R.id.square_btn);
        assertToast(screen, R.string.start_patrol_please);
        flip(screen.findViewById(R.id.switch_button));
        ScreenHelper.tap(screen, R.id.circle_btn);
        await("/patrol_app/set_running", data(3));
        assertNone("/patrol_app/set_running", data(1));
        ScreenHelper.robot.clear();
        flip(screen.findViewById(R.id.switch_button));
        await("/patrol_app/set_running", data(0));
        screen.onBackPressed();
        await("/patrol_app/exit");
    }

    /**
     * A colour-pick screen (line following or object tracking) on node: enter; the switch starts
     * it; the colour button, a touch on the red left edge of the video and the button again send
     * the point as fractions of the video, and the robot's "255,0,0" reply shows the success
     * toast; the threshold bar at its low end sends 0.05; the back arrow exits.
     */
    public static void colourPick(Activity screen, String node) {
        await(node + "/enter");
        flip(screen.findViewById(R.id.switch_button));
        await(node + "/set_running", data(true));
        View video = screen.findViewById(R.id.video);
        ScreenHelper.tap(screen, R.id.choose_color_btn);
        // Robolectric's WebView does not measure itself (it stays 0x0, and each layout pass puts it
        // back): give it the size a phone shows the 640x480 stream at and tap it at x 48 (the red
        // band) before the next pass.
        ScreenHelper.idle();
        video.setTop(0);
        video.setBottom(480);
        video.setLeft(0);
        video.setRight(640);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, 48, 240, 0);
            video.dispatchTouchEvent(event);
            event.recycle();
        }
        ScreenHelper.tap(screen, R.id.choose_color_btn);
        JsonObject point = await(node + "/set_target_color").getAsJsonObject().getAsJsonObject("data");
        assertTrue("x in the red band: " + point, point.get("x").getAsDouble() < 0.2);
        await(node + "/get_target_color");
        ScreenHelper.waitUntil(() -> screen.getString(R.string.getting_color_success).equals(ShadowToast.getTextOfLatestToast()));
        slide(screen.findViewById(R.id.color_seekbar), 0f);
        await(node + "/set_threshold", data(0.05));
        ScreenHelper.tap(screen, R.id.left_button);
        await(node + "/exit");
    }

    /**
     * An AR screen: enter; a model button sends its model and the robot's reply unlocks the
     * buttons (toast); the same button again stops it ("" and the stop toast); the back key exits.
     */
    public static void ar(Activity screen) {
        await("/ar_app/enter");
        ScreenHelper.tap(screen, R.id.action2);
        await("/ar_app/set_model", data("fox"));
        ScreenHelper.waitUntil(() -> screen.getString(R.string.change_ar_success).equals(ShadowToast.getTextOfLatestToast()));
        ScreenHelper.tap(screen, R.id.action2);
        await("/ar_app/set_model", data(""));
        assertToast(screen, R.string.stop_ar);
        screen.onBackPressed();
        await("/ar_app/exit");
    }

    /**
     * An AR screen whose robot refuses set_model: a second button while the reply is pending is
     * ignored, and the refusal frees the buttons again, so the next one is sent.
     */
    public static void arRefused(Activity screen) throws InterruptedException {
        await("/ar_app/enter");
        ScreenHelper.robot.setFailing("set_model");
        try {
            // No idle between the clicks, so the reply cannot have been handled yet.
            screen.findViewById(R.id.action0).performClick();
            screen.findViewById(R.id.action1).performClick();
            await("/ar_app/set_model", data("bicycle"));
            // Gives the refusal time to come back over the loopback, then lets the looper handle it.
            Thread.sleep(200);
            ScreenHelper.idle();
            assertNone("/ar_app/set_model", data("chair"));
            ScreenHelper.tap(screen, R.id.action1);
            await("/ar_app/set_model", data("chair"));
        } finally {
            ScreenHelper.robot.setFailing();
        }
    }
}
