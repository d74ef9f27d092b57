package com.tellavan.wonder_ai.activity.JetMax;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tellavan.wonder_ai.ScreenHelper;
import com.tellavan.wonderai.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import robot.StandInRobot;

/**
 * Shared by the arm screen tests (JetMax, JetMaxPro, JetArm, the threshold screens): home page tiles,
 * screens kept so each test can close them (their exits run, their timers and sockets stop), and
 * waits for a message by the fields it carries.
 */
public final class ArmScreens {
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private ArmScreens() {
    }

    /** Taps tile i of a home page: the image of the i-th item in its id_hsll row. */
    public static void tapTile(Activity home, int i) {
        LinearLayout tiles = home.findViewById(R.id.id_hsll);
        tiles.getChildAt(i).findViewById(R.id.horizon_img).performClick();
        ScreenHelper.idle();
    }

    /** Starts the screen the given one started last, from its intent; closeAll closes it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Activity from) {
        Intent intent = ScreenHelper.next(from);
        assertNotNull(from.getClass().getSimpleName() + " started no screen", intent);
        try {
            return keep(Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts a screen directly with deviceid and deviceip, for screens nothing opens. */
    public static <T extends Activity> T start(Class<T> cls, String deviceId) {
        ScreenHelper.robot.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("deviceid", deviceId).putExtra("deviceip", ScreenHelper.IP);
        return keep(Robolectric.buildActivity(cls, intent));
    }

    private static <T extends Activity> T keep(ActivityController<T> controller) {
        opened.add(controller);
        return controller.setup().get();
    }

    /** Pauses, stops and destroys the screens opened since the last call. */
    public static void closeAll() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        opened.clear();
        ScreenHelper.idle();
    }

    /** Taps a button of the dialog fragment shown with this tag. */
    public static void tapInDialog(Activity activity, String tag, int id) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, dialog);
        dialog.getView().findViewById(id).performClick();
        ScreenHelper.idle();
    }

    /** A finger put down and lifted on the view's centre (buttons that act on touch). */
    public static void press(Activity activity, int id) {
        View view = activity.findViewById(id);
        ScreenHelper.touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        ScreenHelper.touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** Taps a SwitchButton and lets its animation end, when it flips and tells its listener. */
    public static void tapSwitch(Activity activity, int id) {
        press(activity, id);
        settle();
    }

    /**
     * Runs the main looper one second on: SwitchButton animations (also those a screen starts with
     * setChecked) end and report their change.
     */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Puts a finger down on a round control (joystick, direction pad) at (dx, dy) from its centre,
     * in fractions of half its shorter side; up is negative dy.
     */
    public static void touchAt(View view, int action, float dx, float dy) {
        float r = Math.min(view.getWidth(), view.getHeight()) / 2f;
        ScreenHelper.touch(view, action, view.getWidth() / 2f + dx * r, view.getHeight() / 2f + dy * r);
    }

    /** What the screen's video WebView loaded last. */
    public static String video(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.video)).getLastLoadedUrl();
    }

    /** The stream URL of the stand-in for a topic. */
    public static String stream(String topic) {
        return "http://" + ScreenHelper.IP + ":8080/stream?topic=" + topic;
    }

    /**
     * Waits for a message to this service or topic whose args or msg hold every field of the JSON
     * object text (numbers compared by value).
     */
    public static StandInRobot.Message sent(String name, String fields) {
        final JsonObject want = JsonParser.parseString(fields).getAsJsonObject();
        return ScreenHelper.waitFor(m -> m.name.equals(name) && holds(m.data, want));
    }

    /** The messages to this name received so far, as their args or msg text, in order. */
    public static List<String> all(String name) {
        List<String> found = new ArrayList<>();
        for (StandInRobot.Message m : ScreenHelper.robot.messages()) {
            if (m.name.equals(name)) {
                found.add(m.data.toString());
            }
        }
        return found;
    }

    private static boolean holds(JsonElement data, JsonObject want) {
        if (!data.isJsonObject()) {
            return false;
        }
        for (Map.Entry<String, JsonElement> e : want.entrySet()) {
            if (!e.getValue().equals(data.getAsJsonObject().get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
