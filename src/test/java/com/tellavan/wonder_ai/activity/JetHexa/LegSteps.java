package com.tellavan.wonder_ai.activity.JetHexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tellavan.wonder_ai.ScreenHelper;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonderai.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import robot.StandInRobot;

/**
 * Steps the JetHexa and JetSpider screen tests share: the device search and the home pages as the
 * program joins them, a person's touches, and waits for what reaches the stand-in robot. Screens it
 * starts are paused and destroyed by {@link #closeAll()}, so their sockets close and timers stop.
 */
public final class LegSteps {
    /** The screens are laid out for a phone held sideways, as the app is used. */
    public static final String LANDSCAPE = "w731dp-h411dp-land";
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private LegSteps() {
    }

    /**
     * The search screen, started from this intent, finds the stand-in announcing deviceId; tapping
     * it opens the home page with deviceid and deviceip. Returns that intent.
     */
    public static Intent search(Intent searchIntent, String deviceId) {
        ScreenHelper.robot.setDeviceId(deviceId);
        return tapFound(start(SearchDeviceActivity.class, searchIntent), deviceId);
    }

    /** Taps the robot the search screen found; returns the home page intent it started. */
    public static Intent tapFound(Activity search, String deviceId) {
        AdapterView<?> list = search.findViewById(R.id.device_list);
        ScreenHelper.waitUntil(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent home = ScreenHelper.next(search);
        assertNotNull("the search opened no home page", home);
        assertEquals(deviceId, home.getStringExtra("deviceid"));
        assertEquals(ScreenHelper.IP, home.getStringExtra("deviceip"));
        return home;
    }

    /** Starts the home page with deviceid/deviceip, taps tile i and starts the screen it opens. */
    public static <T extends Activity> T open(Class<? extends Activity> home, String deviceId, int tile, Class<T> cls) {
        Activity page = ScreenHelper.start(home, deviceId);
        View item = ((ViewGroup) page.findViewById(R.id.id_hsll)).getChildAt(tile);
        View img = item.findViewById(R.id.horizon_img);
        (img.hasOnClickListeners() ? img : item).performClick();
        return openNext(page, cls);
    }

    /** Starts the screen the activity started last, after checking its class and extras. */
    public static <T extends Activity> T openNext(Activity from, Class<T> cls) {
        Intent intent = ScreenHelper.next(from);
        assertNotNull(from.getClass().getSimpleName() + " opened nothing", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        assertEquals(from.getIntent().getStringExtra("deviceid"), intent.getStringExtra("deviceid"));
        assertEquals(ScreenHelper.IP, intent.getStringExtra("deviceip"));
        return start(cls, intent);
    }

    /** Starts a screen nothing opens, with the extras a home page passes. */
    public static <T extends Activity> T startDirectly(Class<T> cls, String deviceId) {
        ScreenHelper.robot.clear();
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("deviceid", deviceId).putExtra("deviceip", ScreenHelper.IP));
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // A shown screen gets the window focus, as on a phone (some screens size their views then).
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
        opened.add(controller);
        return controller.get();
    }

    /** The controller of a screen started here, e.g. to pause and resume it. */
    public static ActivityController<?> controller(Activity screen) {
        for (ActivityController<?> c : opened) {
            if (c.get() == screen) {
                return c;
            }
        }
        throw new AssertionError(screen + " was not started by LegSteps");
    }

    /** Pauses and destroys every screen started here; the stand-in answers normally again. */
    public static void closeAll() {
        for (ActivityController<?> c : opened) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        opened.clear();
        ScreenHelper.robot.setFailing();
        ScreenHelper.robot.setDeviceId("JETAUTO_ROS2");
    }

    // ------------------------------------------------------------------ touches

    public static void touch(View view, int action) {
        ScreenHelper.touch(view, action, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A tap: finger down and up on the view's centre. */
    public static void press(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    public static void press(Activity screen, int id) {
        press(screen.findViewById(id));
    }

    /** Taps a SwitchButton and lets its animation end (it reports the change then). */
    public static void flip(Activity screen, int id) {
        press(screen, id);
        settle();
    }

    /** Runs the main looper for a second of its clock, so animations end. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Puts a finger on the joystick, pushed towards angle degrees (90 = forward). */
    public static void stick(Activity screen, double degrees) {
        View stick = screen.findViewById(R.id.hand_shakex);
        float r = Math.min(stick.getWidth(), stick.getHeight()) * 0.4f;
        ScreenHelper.touch(stick, MotionEvent.ACTION_DOWN,
                stick.getWidth() / 2f + (float) (r * Math.cos(Math.toRadians(degrees))),
                stick.getHeight() / 2f - (float) (r * Math.sin(Math.toRadians(degrees))));
    }

    public static void releaseStick(Activity screen) {
        touch(screen.findViewById(R.id.hand_shakex), MotionEvent.ACTION_UP);
    }

    /** The content of the popup window shown last. */
    public static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup", popup);
        return popup.getContentView();
    }

    /** Taps item i of the list in the popup shown last (the custom-action list). */
    public static void pickFromPopup(int i) {
        ListView list = popup().findViewById(R.id.dance_list);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        ScreenHelper.idle();
    }

    /**
     * A patrol screen (its socket open): the square drawn, play starts the walk and the path view
     * reports its first move as the display draws its first two frames (Robolectric draws nothing by
     * itself): a turn, gait 1 on traveling. Play again stops it (gait 0).
     */
    public static void patrol(Activity screen, String traveling) {
        ScreenHelper.tap(screen, R.id.ib1);
        screen.findViewById(R.id.iv_drawline_play).performClick();
        View path = screen.findViewById(R.id.drawPath);
        Bitmap frame = Bitmap.createBitmap(path.getWidth(), path.getHeight(),
                Bitmap.Config.ARGB_8888);
        path.draw(new Canvas(frame));
        path.draw(new Canvas(frame));
        JsonObject turn = sent(traveling, is("gait", 1));
        assertEquals(0.2, Math.abs(num(turn, "rotation")), 0);
        assertEquals(0.5, num(turn, "time"), 0);
        ScreenHelper.tap(screen, R.id.iv_drawline_play);
        sent(traveling, is("gait", 0));
    }

    /**
     * Picks a colour on a colour-pick screen: the colour button, a finger on the video at (x, y),
     * the button again. Returns the point the robot got, as fractions of the video.
     */
    public static JsonObject pickColour(Activity screen, String node, float x, float y) {
        View video = screen.findViewById(R.id.video);
        ScreenHelper.tap(screen, R.id.choose_color_btn);
        // Robolectric's WebView stays 0 x 0; a real one fills its frame (match_parent).
        View frame = (View) video.getParent();
        video.setRight(frame.getWidth());
        video.setBottom(frame.getHeight());
        ScreenHelper.touch(video, MotionEvent.ACTION_DOWN, x, y);
        ScreenHelper.touch(video, MotionEvent.ACTION_MOVE, x, y);
        ScreenHelper.touch(video, MotionEvent.ACTION_UP, x, y);
        ScreenHelper.tap(screen, R.id.choose_color_btn);
        return sent(node + "/set_target_color").getAsJsonObject("data");
    }

    /**
     * The colour-pick flow: a point 0.4 video heights from the left and half-way down (the picker
     * sits 80 px above the finger) goes out as fractions of the video, whose width the screen takes
     * as height * widthPerHeight; the robot answers with the colour of its frame there, which the
     * screen shows in its colour circle with the success toast.
     */
    public static void colourPick(Activity screen, String node, double widthPerHeight) {
        int h = ((View) screen.findViewById(R.id.video).getParent()).getHeight();
        JsonObject point = pickColour(screen, node, 0.4f * h, h / 2f + 80);
        double x = num(point, "x");
        assertEquals(0.4 * h / (int) (h * widthPerHeight), x, 0.0051);
        assertEquals(0.5, num(point, "y"), 0.0051);
        sent(node + "/get_target_color");
        waitForToast(screen, R.string.getting_color_success);
        int band = StandInRobot.BANDS[Math.min(StandInRobot.WIDTH - 1, (int) (x * StandInRobot.WIDTH))
                * StandInRobot.BANDS.length / StandInRobot.WIDTH];
        assertEquals(0xFF000000 | band, circleColour(screen));
    }

    /** The colour the colour circle is filled with. */
    public static int circleColour(Activity screen) {
        int[] fill = {0};
        screen.findViewById(R.id.color_circle).draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                if (paint.getStyle() == Paint.Style.FILL && fill[0] == 0) {
                    fill[0] = paint.getColor();
                }
            }
        });
        return fill[0];
    }

    // ------------------------------------------------------------------ what the screen shows

    public static String url(Activity screen, int webViewId) {
        return shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadedUrl();
    }

    public static String stream(String topic) {
        return "http://" + ScreenHelper.IP + ":8080/stream?topic=" + topic;
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void waitForToast(Activity screen, int text) {
        ScreenHelper.waitUntil(() -> screen.getString(text).equals(toast()));
    }

    // ------------------------------------------------------------------ what the robot got

    /** Waits for a message to this service or topic whose args/msg match; returns them. */
    public static JsonObject sent(String name, Predicate<JsonObject> data) {
        return ScreenHelper.waitFor(m -> m.name.equals(name) && m.data.isJsonObject()
                && data.test(m.data.getAsJsonObject())).data.getAsJsonObject();
    }

    public static JsonObject sent(String name) {
        return sent(name, d -> true);
    }

    /** Args or msg whose key holds value: a number (compared as a number), a string or a boolean. */
    public static Predicate<JsonObject> is(String key, Object value) {
        return d -> d.has(key) && (value instanceof Number
                ? d.get(key).getAsDouble() == ((Number) value).doubleValue()
                : d.get(key).getAsString().equals(String.valueOf(value)));
    }

    /** Args or msg whose key prints as this JSON text, e.g. [0.5,90,0.08]. */
    public static Predicate<JsonObject> json(String key, String text) {
        return d -> d.has(key) && d.get(key).toString().equals(text);
    }

    public static Predicate<JsonObject> data(Object value) {
        return is("data", value);
    }

    public static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null ? Double.NaN : e.getAsDouble();
    }

    public static void assertNone(String name, Predicate<JsonObject> data) {
        StandInRobot.Message m = ScreenHelper.robot.find(x -> x.name.equals(name) && x.data.isJsonObject()
                && data.test(x.data.getAsJsonObject()));
        assertNull("unexpected " + m, m);
    }

    /** How many messages to this service or topic the robot got. */
    public static long count(String name) {
        return ScreenHelper.robot.messages().stream().filter(m -> m.name.equals(name)).count();
    }
}
